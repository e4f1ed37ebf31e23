/*
 * Sets up the balance widget's view and makes its two buttons send broadcasts to
 * MyWidgetIntentReceiver. Each broadcast carries the widget id and an optional chosen number, so
 * the receiver knows which widget to redraw. onUpdate gives each new widget buttons with no number
 * chosen. The static builders can be called again with a number, and pushWidgetUpdate replaces a
 * widget's whole view.
 */
package com.app.cellc;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * The home-screen balance widget. Its Refresh and Recharge buttons send broadcasts to
 * MyWidgetIntentReceiver, which fetches and shows the balances or opens the app.
 */
public class MyWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int widgetId : appWidgetIds) {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.main);
			remoteViews.setOnClickPendingIntent(R.id.imageButton1, buildButtonPendingIntent(context, null, null, widgetId));
			remoteViews.setOnClickPendingIntent(R.id.rechargeBtn, buildRechargeButtonPendingIntent(context, widgetId, null));
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
	}

	public static void pushWidgetUpdate(Context context, int widgetId, RemoteViews remoteViews) {
		AppWidgetManager.getInstance(context).updateAppWidget(widgetId, remoteViews);
	}

	public static PendingIntent buildButtonPendingIntent(Context context, String selNumber, String selName, int widgetId) {
		Intent intent = new Intent(context, MyWidgetIntentReceiver.class);
		intent.setAction("changeProgressBar");
		intent.putExtra("selMsisdn", selNumber);
		intent.putExtra("selMsisdnName", selName);
		intent.putExtra("appWidgetId", widgetId);
		// Using the widget id as the request code keeps one PendingIntent per widget, and
		// FLAG_UPDATE_CURRENT swaps in the newest number and name. The Refresh and Recharge
		// intents share that code but differ in action, so neither replaces the other.
		return PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static PendingIntent buildRechargeButtonPendingIntent(Context context, int widgetId, String selNumber) {
		Intent intent = new Intent(context, MyWidgetIntentReceiver.class);
		intent.setAction(MyWidgetIntentReceiver.WIDGET_RECHARGE);
		intent.putExtra("selMsisdn", selNumber);
		intent.putExtra("appWidgetId", widgetId);
		return PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public void openApp(String selNumber, Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		// A receiver's context is not an activity, so the new-task flag is needed to start
		// MainActivity from it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("selMsisdn", selNumber);
		context.startActivity(intent);
	}
}
