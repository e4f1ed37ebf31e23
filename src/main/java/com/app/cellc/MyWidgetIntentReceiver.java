/*
 * Handles widget broadcasts: a "changeProgressBar" action fetches the account summary for the
 * selected number and redraws the home-screen widget, and the WIDGETRECHARGE action opens the app
 * for that number. onReceive copies the number, name and widget id from the intent extras and the
 * login keys from the "LocalFile" preferences into instance fields. It also keeps a seconds-of-day
 * baseline in those preferences, shows the loading layout and posts a Volley JSON request. The
 * response listener hands the JSON to parseJsonFeed, which turns the minutes, SMS, data and
 * airtime or bill values into progress bars and labels; a request error or a parse failure ends in
 * internetConnectionError. Both of those read the fields onReceive set, so it must run first on
 * the same instance, while the overloads taking a context and widget id work from their arguments.
 */
package com.app.cellc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWidgetIntentReceiver extends BroadcastReceiver  {
	private static final String SHOW_DIALOG_ACTION =null;
	public final static String WIDGET_REFRESH = "WIDGETREFRESH";
	/**
	 * Action that makes onReceive open the app for the selected number instead of refreshing the
	 * balances.
	 */
	public final static String WIDGET_RECHARGE = "WIDGETRECHARGE";
	/**
	 * Set by onReceive just before the request; the asynchronous listeners, parseJsonFeed and
	 * internetConnectionError read it afterwards, so it must be non-null by then.
	 */
	Context localContext = null;
	/**
	 * Login keys are read from "LocalFile" only when "namekey" is stored; otherwise they keep
	 * their earlier values, null on a new instance, and onReceive shows the login prompt instead
	 * of sending a request.
	 */
	String nameKeyStr  = null;
	String appKeyStr  = null;
	String subscriberId  = null;
	/**
	 * Raw "refreshIntval" text from preferences, parsed into a local refresh interval in
	 * onReceive.
	 */
	String refreshStringval = null;
	
	/**
	 * Number and display name of the selected line, from the "selMsisdn" and "selMsisdnName"
	 * extras; they fill the MSISDN and deviceName labels and the click and recharge intents.
	 */
	String selNumber = null;
	String selName = null;

	int refreshIntVal = 0;
	/**
	 * Widget to update, from the "appWidgetId" extra; Bundle.getInt gives 0 when that extra is
	 * missing, and every push without an explicit target id uses this value.
	 */
	int widgetId = 0;
	int difference =0;
	String dialogText = null;
	

	public String getSelNumber() {
		return selNumber;
	}

	public void setSelNumber(String selNumber) {
		this.selNumber = selNumber;
	}

	public String getSelName() {
		return selName;
	}

	public void setSelName(String selName) {
		this.selName = selName;
	}

	public int getRefreshIntVal() {
		return refreshIntVal;
	}

	public void setRefreshIntVal(int refreshIntVal) {
		this.refreshIntVal = refreshIntVal;
	}

	public String getRefreshStringval() {
		return refreshStringval;
	}

	public void setRefreshStringval(String refreshStringval) {
		this.refreshStringval = refreshStringval;
	}

	public String getsubscriberId() {
		return this.subscriberId;
	}

	public void setsubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}
	public String getNameKeyStr() {
		return nameKeyStr;
	}

	public void setNameKeyStr(String nameKeyStr) {
		this.nameKeyStr = nameKeyStr;
	}
	public Context getLocalContext() {
		return localContext;
	}
	public void setLocalContext(Context localContext) {
		this.localContext = localContext;
	}

	public int getWidgetId() {
		return widgetId;
	}


	public void setWidgetId(int id) {
		this.widgetId = id;
	}
	public String getAppKeyStr() {
		return appKeyStr;
	}
	public void setAppKeyStr(String appKeyStr) {
		this.appKeyStr = appKeyStr;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.v("MyWidgetIntentreceiver","++++++++++++++ On Receive ++++++++++++++");
		// Extras are read only when present; without them the selection fields keep whatever
		// values they already held.
		if(intent != null){
			Bundle localBundle = intent.getExtras();
			if(localBundle!=null)
			{
				String  number =localBundle.getString("selMsisdn");
				String  name  =localBundle.getString("selMsisdnName");
				// A name longer than 15 characters is cut to its first 15 plus "...", so a
				// 20-character name becomes 18 characters.
				if(name!=null && name.length()>15)
					name = name.substring(0, 15)+"...";
				
				selNumber = number;
				selName =   name ;
				widgetId=localBundle.getInt("appWidgetId");
			}
		}
		
		Calendar rightNow = Calendar.getInstance();
		// Seconds since the start of the current 12-hour half of the day, because Calendar.HOUR
		// runs 0 to 11: 1:00:00 in the morning and in the afternoon both give 3600, and values
		// range from 0 to 43199.
		int secs =  (rightNow.get(Calendar.SECOND) + (rightNow.get(Calendar.MINUTE)*60) + (rightNow.get(Calendar.HOUR) * 3600) );
		SharedPreferences   accountManagerPreferences = context.getSharedPreferences("LocalFile", Context.MODE_PRIVATE);
		// The other three keys are read only when "namekey" exists, so a logged-out state leaves
		// all four fields untouched.
		if(accountManagerPreferences != null && accountManagerPreferences.getString("namekey", null) != null){
			nameKeyStr =   accountManagerPreferences.getString("namekey", null);
			appKeyStr =   accountManagerPreferences.getString("appkey", null);
			refreshStringval=   accountManagerPreferences.getString("refreshIntval", null);
			subscriberId=   accountManagerPreferences.getString("subscriberId", null);
		}

		int refreshInterval =0;
		// A missing or non-numeric interval leaves refreshInterval at 0, so the check below always
		// moves the baseline. The balance request further down is sent whatever the elapsed time is.
		try{
			refreshInterval =Integer.parseInt(refreshStringval);
		}catch (Exception e){}

		// Only this action refreshes the balances; any other action except WIDGETRECHARGE does
		// nothing beyond loading the preferences.
		if(intent != null && intent.getAction()!=null && intent.getAction().equals("changeProgressBar")){
			int currentTime = 0;
			int elapsed = 0;

			// A stored 0 means there is no baseline yet, so a baseline taken at exactly 12:00:00
			// reads as unset on the next pass. On this first pass elapsed and currentTime stay 0.
			if(accountManagerPreferences != null && accountManagerPreferences.getInt("secondsValue", 0) == 0){
				SharedPreferences.Editor edit = context.getSharedPreferences("LocalFile", Context.MODE_PRIVATE).edit();
				edit.putInt("secondsValue", secs);
				edit.commit();
			}
			else if(accountManagerPreferences != null && accountManagerPreferences.getInt("secondsValue", 0) != 0){
				int previousTime = accountManagerPreferences.getInt("secondsValue", 0);
				currentTime = (rightNow.get(Calendar.SECOND) + (rightNow.get(Calendar.MINUTE)*60) + (rightNow.get(Calendar.HOUR) * 3600) );
				elapsed =   currentTime - previousTime;

				SharedPreferences.Editor edit = context.getSharedPreferences("LocalFile", Context.MODE_PRIVATE).edit();
				edit.putInt("difference", elapsed);
				edit.commit();

			}

			// Elapsed goes negative when the 12-hour clock wraps: baseline 43100 (11:58:20) and
			// current 60 (12:01:00) give -43040, so the baseline restarts at 60 and elapsed counts
			// as 0.
			if(elapsed < 0){
				SharedPreferences.Editor edit = context.getSharedPreferences("LocalFile", Context.MODE_PRIVATE).edit();
				edit.putInt("secondsValue", currentTime);
				edit.commit();
				elapsed =0;
			}


			// Once the interval has passed, the baseline moves to now: with an interval of 300,
			// elapsed 300 moves it and 299 keeps it. On a first pass currentTime is still 0, so an
			// interval of 0 or less writes 0 and the baseline reads as unset again next time.
			if(elapsed >= refreshInterval){

				SharedPreferences.Editor edit = context.getSharedPreferences("LocalFile", Context.MODE_PRIVATE).edit();
				edit.putInt("secondsValue", currentTime);
				edit.commit();
			}
			// Stored in the field so the Volley listeners below, which run after onReceive has
			// returned, can still reach a context.
			localContext = context;



			// The loading layout is pushed at once, before any network work; parseJsonFeed hides
			// it again for response codes 1 and 2, and the error path and the login branch below
			// hide it too.
			RemoteViews localRemoteViews = new RemoteViews(localContext.getPackageName(), R.layout.main);
			localRemoteViews.setViewVisibility(R.id.layoutLoading, View.VISIBLE);
			MyWidget.pushWidgetUpdate(context, getWidgetId(),localRemoteViews);

			// A request needs both login keys; linkedNumber and subscriber_id go into the map as
			// they are, and either may be null.
			if(nameKeyStr != null && appKeyStr !=null){
				// POST parameters
				Map<String, String> params = new HashMap<String, String>();
				params.put("activity", "GetSummaryData");
				params.put("appKey", appKeyStr);
				params.put("MSISDN", nameKeyStr);
				params.put("linkedNumber", selNumber);
				params.put("subscriber_id", subscriberId);

				// A new queue is made for each refresh, and each listener stops it once the single
				// request has completed.
				RequestQueue queue = Volley.newRequestQueue(localContext);

				// The endpoint comes from the "balanceUrl" preference, with the built-in URL as
				// fallback, and the parameter map becomes the JSON POST body.
				JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, accountManagerPreferences.getString("balanceUrl", "https://balance-service.example/RetrieveBalanceDetailsMobileApp_PS_1.1"), new JSONObject(params),new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// the response is already constructed as a JSONObject!
						Log.v("WidgetExample", "Response => " + response.toString());
						// Rendering relies on the fields this onReceive set: localContext,
						// selNumber, selName and widgetId.
						parseJsonFeed(response);
						queue.stop();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Any Volley failure, including the timeout set below, shows the
						// no-internet message.
						internetConnectionError(localContext);
						queue.stop();
					}
				});
				// A 50000 ms timeout and 0 retries give a single attempt; the backoff multiplier
				// has no effect without retries.
				jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				queue.add(jsObjRequest);
			}
			else if(nameKeyStr == null || appKeyStr ==null){
				localRemoteViews.setViewVisibility(R.id.layoutLoading, View.GONE);
				localRemoteViews.setViewVisibility(R.id.layoutProgressbarData, View.GONE);
				localRemoteViews.setViewVisibility(R.id.idLogRight, View.GONE);
				localRemoteViews.setViewVisibility(R.id.idTime, View.GONE);
				localRemoteViews.setViewVisibility(R.id.idDate, View.GONE);
				localRemoteViews.setTextViewText(R.id.MSISDN,"Please login or refresh to \nview your account balances.");
				localRemoteViews.setViewVisibility(R.id.MSISDN, View.VISIBLE);
				localRemoteViews.setOnClickPendingIntent(R.id.imageButton1, MyWidget.buildButtonPendingIntent(context ,selNumber,selName,getWidgetId()));
				MyWidget.pushWidgetUpdate(context, widgetId, localRemoteViews);
			}
		}
		else if(intent != null && WIDGET_RECHARGE.equals(intent.getAction())){
			// Recharge opens the app for selNumber, taken from this broadcast's extras, through a
			// new MyWidget instance.
			MyWidget widget = new MyWidget();
			widget.openApp(selNumber, context);
		}


	}

	/**
	 * Renders a response for the number and widget held in the fields. responseCode "1" fills in
	 * the balances and "2" shows the session-expired text. Every code, including any other, gets
	 * the click handlers pushed. A missing JSON key or a malformed number is caught and printed, and
	 * the widget shows the no-internet message.
	 */
	private void parseJsonFeed(JSONObject response) {
		try {
			// getJSONObject and getString throw JSONException for a missing key, which lands in
			// the catch and shows the no-internet message.
			JSONObject respObj = response.getJSONObject("GetSummaryResponse");
			String responseCode = respObj.getString("responseCode");
			// Built on localContext, which onReceive must have set; this one views object gathers
			// every change for the first push.
			RemoteViews localRemoteViews = new RemoteViews(this.localContext.getPackageName(), R.layout.main);
			if(responseCode != null && responseCode.equals("1")) {
				JSONObject accountsObj = respObj.getJSONObject("return").getJSONObject("balance").getJSONObject("accounts");

				double summaryUsedFreeMinutes = Double.parseDouble(accountsObj.getString("summaryUsedFreeMinutes"));
				double summaryFreeMinutes     = Double.parseDouble(accountsObj.getString("summaryFreeMinutes"));

				// The airtime bar's progress is the free minutes rounded, while its maximum comes
				// from the seconds-adjusted total below.
				int freeMinutesInt   = (int) Math.round(summaryFreeMinutes);
				int totalSummaryFreeMinutes = (int) summaryUsedFreeMinutes + (int)summaryFreeMinutes;

				// the fractional parts of the minute values are counted as seconds
				int usedSeconds  = (int) Math.round(summaryUsedFreeMinutes % 1 * 100);
				int freeSeconds = (int) Math.round(summaryFreeMinutes % 1 * 100);

				// Example: used 10.30 and free 20.45 give whole minutes 10 + 20 = 30 and seconds
				// 30 + 45 = 75. The exact total is then 30 + 75/60 = 31.25, the bar maximum is 31
				// and the progress is round(20.45) = 20, labelled "20.45/31.25".
				double exactTotalFreeMinutes = totalSummaryFreeMinutes + (usedSeconds + freeSeconds) / 60.0;
				int totalFreeMinutes = (int) Math.round(exactTotalFreeMinutes);

				// SMS counts must be integer strings, and a decimal such as "5.0" throws
				// NumberFormatException. Used 20 and left 80 give a bar maximum of 100, progress
				// 80 and the label "80/100".
				int smsProgressUsed = Integer.parseInt(accountsObj.getString("summaryUsedSMSMMS"));
				int freesmsProgress = Integer.parseInt(accountsObj.getString("summarySMSMMS"));
				int maxsmsProgress  = smsProgressUsed + freesmsProgress;

				String remainingDataStr  = accountsObj.getString("summaryData");
				String dataUsedStr = accountsObj.getString("summaryUsedData");

				// summaryData and summaryUsedData are expected as a number, a space and a unit,
				// such as "1536.5 MB". Only the text before the first space is parsed, and it is
				// treated as megabytes. A value with no space makes substring throw
				// StringIndexOutOfBoundsException, which is caught with JSONException, as is
				// NumberFormatException from the parse calls.
				String remainingDataNumberStr = remainingDataStr.substring(0, remainingDataStr.indexOf(" "));
				String usedDataNumberStr = dataUsedStr.substring(0, dataUsedStr.indexOf(" "));

				double remainingDataMb =Double.parseDouble(remainingDataNumberStr);
				double usedDataMb      =Double.parseDouble(usedDataNumberStr);

				// Example: "1536.5 MB" left and "512 MB" used give 1537 rounded, a total of 2048.5
				// and a bar maximum of 2049. The bar stays in megabytes even when the label
				// switches to gigabytes.
				int remainingDataRounded = (int) Math.round(remainingDataMb);
				double totalDataMb = remainingDataMb + usedDataMb;
				int maxProgress = (int) Math.round(totalDataMb);

				String totalDataStr = null;
				// The unit is chosen on the rounded remaining amount, as the label below is, so
				// both numbers share it. 1023.6 MB rounds to 1024, so it is shown in GB as "1".
				if(remainingDataRounded >= 1024){
					// With 1537 at or above 1024, 2048.5 / 1024 formats as "2" and, below, 1536.5
					// / 1024 as "1.5", giving "1.5/2" under "GB REMAINING".
					double totalDataInGb = totalDataMb / 1024.0;
					DecimalFormat gbFormat = new DecimalFormat("###.##");
					totalDataStr = gbFormat.format(totalDataInGb);
					localRemoteViews.setTextViewText(R.id.airtimeText, "GB REMAINING");
				}
				else if(remainingDataRounded < 1024.0){
					totalDataStr = new DecimalFormat("###.##").format(totalDataMb);
					localRemoteViews.setTextViewText(R.id.airtimeText, "MB REMAINING");
				}

				// The pattern prints at most two decimals, drops trailing zeros and uses no
				// grouping, so 20.45 prints as "20.45" and 2.0 as "2".
				DecimalFormat df = new DecimalFormat("###.##");
				String dataValStr = null;
				// This label replaces the one set for the total with the same unit: 500 MB left
				// of 2548 gives "500/2548" under "MB REMAINING".
				if(remainingDataRounded >= 1024.0){
					double remainingInGb = remainingDataMb / 1024.0;
					dataValStr = df.format(remainingInGb);
					localRemoteViews.setTextViewText(R.id.airtimeText, "GB REMAINING");
				}
				else if(remainingDataRounded < 1024.0){
					dataValStr = df.format(remainingDataMb);
					localRemoteViews.setTextViewText(R.id.airtimeText, "MB REMAINING");
				}

				Calendar today = Calendar.getInstance();
				// Date and time are taken from the device clock when the response is rendered; the
				// date label gets a trailing comma.
				String dateStr = new SimpleDateFormat("dd MMM yyyy").format(today.getTime());
				String timeStr = new SimpleDateFormat("HH:mm").format(today.getTime());

				String strFreeMinutes = df.format(summaryFreeMinutes);
				String totalMns = df.format(exactTotalFreeMinutes);

				String strSmsLeft= String.valueOf(freesmsProgress);
				String strTotalSms= String.valueOf(maxsmsProgress);

				String subscriberType = respObj.getString("OS_SUB_TYPE");
				// The plan counts as EPIC when the product description contains "EPIC" in any
				// letter case, such as "Epic 200".
				String planName = (respObj.getString("OS_PROD_DESC").toUpperCase().indexOf("EPIC") != -1)? "EPIC":"OTHERS";

				double billBal = 0.0;
				String billPaymentSymbol;
				// Example: a summaryAirtime of 100 on an EPIC prepaid plan is shown as "Airtime :
				// R 115".
				if(subscriberType.equals("stPre") && planName.equals("EPIC")){
					// EPIC prepaid airtime is shown with 15% added
					billBal = Double.parseDouble( accountsObj.getString("summaryAirtime")) * 1.15;
					billPaymentSymbol = "Airtime : R ";
				}
				else if(subscriberType.equals("stPre")){
					billBal = Double.parseDouble( accountsObj.getString("summaryAirtime"));
					billPaymentSymbol    = "Airtime : R ";
				}
				else if(subscriberType.equals("stPost")){
					billBal = Double.parseDouble(accountsObj.getString("billSoFar"));
					billPaymentSymbol    = "Bill so far : R ";
				}
				else if(!subscriberType.equals("stHybrid")){
					billPaymentSymbol = "";
				}
				else{
					double billPaymentAmount = Double.parseDouble( accountsObj.getString("summaryAirtime"));
					// A hybrid account with no airtime shows its bill instead.
					if(billPaymentAmount == 0){
						billBal = Double.parseDouble(accountsObj.getString("billSoFar"));
						billPaymentSymbol = "Bill so far : R ";
					}
					else{
						billBal = Double.parseDouble( accountsObj.getString("summaryAirtime"));
						billPaymentSymbol = "Airtime : R ";
					}
				}

				// Hides the loading layout and shows the balance layouts, the reverse of what the
				// code 2 and error screens do.
				localRemoteViews.setViewVisibility(R.id.layoutLoading, View.GONE);
				localRemoteViews.setViewVisibility(R.id.layoutProgressbarData, View.VISIBLE);
				localRemoteViews.setViewVisibility(R.id.idLogRight, View.VISIBLE);
				localRemoteViews.setViewVisibility(R.id.idTime, View.VISIBLE);
				localRemoteViews.setViewVisibility(R.id.idDate, View.VISIBLE);
				localRemoteViews.setViewVisibility(R.id.MSISDN, View.VISIBLE);
				localRemoteViews.setViewVisibility(R.id.deviceName, View.VISIBLE);

				localRemoteViews.setTextViewText(R.id.MSISDN, selNumber);
				localRemoteViews.setTextViewText(R.id.deviceName, selName);
				localRemoteViews.setTextViewText(R.id.idTime, timeStr);
				localRemoteViews.setTextViewText(R.id.idDate, dateStr+",");

				// For each bar the last setProgressBar call sets the maximum and progress it
				// shows; the zero calls before it are replaced.
				localRemoteViews.setProgressBar(R.id.dataProgressbar,0, 0,false);
				localRemoteViews.setProgressBar(R.id.dataProgressbar,0, 0,false);
				localRemoteViews.setProgressBar(R.id.dataProgressbar,maxProgress, remainingDataRounded,false);
				localRemoteViews.setProgressBar(R.id.airtimeProgressbar,0, 0,false);
				localRemoteViews.setProgressBar(R.id.airtimeProgressbar,0, 0,false);
				localRemoteViews.setProgressBar(R.id.airtimeProgressbar,totalFreeMinutes, freeMinutesInt,false);
				localRemoteViews.setProgressBar(R.id.smsProgressbar,0, 0,false);
				localRemoteViews.setProgressBar(R.id.smsProgressbar,0, 0,false);
				localRemoteViews.setProgressBar(R.id.smsProgressbar,maxsmsProgress, freesmsProgress,false);
				localRemoteViews.setTextViewText(R.id.secondSlash, dataValStr+"/"+totalDataStr);

				localRemoteViews.setTextViewText(R.id.thirdSlash, strSmsLeft+"/"+strTotalSms);
				localRemoteViews.setTextViewText(R.id.firstSlash, strFreeMinutes+"/"+totalMns);

				localRemoteViews.setViewVisibility(R.id.rechargeBtn, View.VISIBLE);
				localRemoteViews.setTextViewText(R.id.airtimeBill, billPaymentSymbol+df.format(billBal));
				localRemoteViews.setViewVisibility(R.id.airtimeBill, View.VISIBLE);
			}

			// Code 2 hides the balance layouts and the bill label and shows the session-expired
			// text in the MSISDN label; the recharge button's visibility is not changed.
			if(responseCode != null && responseCode.equals("2")){
				localRemoteViews.setViewVisibility(R.id.layoutLoading, View.GONE);
				localRemoteViews.setViewVisibility(R.id.layoutProgressbarData, View.GONE);
				localRemoteViews.setViewVisibility(R.id.idLogRight, View.GONE);
				localRemoteViews.setViewVisibility(R.id.idTime, View.GONE);
				localRemoteViews.setViewVisibility(R.id.idDate, View.GONE);
				localRemoteViews.setViewVisibility(R.id.airtimeBill, View.GONE);
				localRemoteViews.setTextViewText(R.id.MSISDN,"Session has expired. Please login to\n Acme App to view your balances.\nPlease relaunch widget if you have logged in with different number on Acme App.");
				localRemoteViews.setViewVisibility(R.id.MSISDN, View.VISIBLE);
			}
			// Pushed for every response code, including codes other than 1 and 2, with
			// imageButton1 wired to the intent built from the selected number, name and widget id.
			localRemoteViews.setOnClickPendingIntent(R.id.imageButton1, MyWidget.buildButtonPendingIntent(this.getLocalContext() ,selNumber,selName,this.getWidgetId()));
			MyWidget.pushWidgetUpdate(this.getLocalContext().getApplicationContext(), this.getWidgetId(), localRemoteViews);
			
			// A second views object carries only the recharge button's click intent and is pushed
			// to the same widget as a separate update.
			localRemoteViews = new RemoteViews(this.getLocalContext().getApplicationContext().getPackageName(), R.layout.main);
			localRemoteViews.setOnClickPendingIntent(R.id.rechargeBtn, MyWidget.buildRechargeButtonPendingIntent(this.getLocalContext().getApplicationContext(), widgetId, selNumber));
			MyWidget.pushWidgetUpdate(this.getLocalContext().getApplicationContext(), this.getWidgetId(), localRemoteViews);
		}catch (JSONException | NumberFormatException | StringIndexOutOfBoundsException e) { e.printStackTrace(); 
			internetConnectionError(localContext);
		}


	}

	/**
	 * Variant for callers that pass the context, number, name and widget id instead of using the
	 * fields. It sets nameKeyStr to devNumber when "namekey" exists and pushes one update to
	 * targetWidgetId. It sets no click handlers and does not change the recharge button's visibility.
	 */
	public  void parseJsonFeed(JSONObject response,Context local,String devNumber,int targetWidgetId,String devName) 
	{
		try {
			// Only the appkey is read from preferences here; nameKeyStr takes devNumber rather
			// than the stored namekey.
			SharedPreferences   accountManagerPreferences = local.getSharedPreferences("LocalFile", Context.MODE_PRIVATE);
			if(accountManagerPreferences != null && accountManagerPreferences.getString("namekey", null) != null){
				nameKeyStr = devNumber;
				appKeyStr =   accountManagerPreferences.getString("appkey", null);
			}
			JSONObject respObj = response.getJSONObject("GetSummaryResponse");
			String responseCode = respObj.getString("responseCode");
			// Built on the given context instead of localContext, so this overload does not need
			// onReceive to have run.
			RemoteViews localRemoteViews = new RemoteViews(local.getPackageName(), R.layout.main);
			if(responseCode != null && responseCode.equals("1")) {
				JSONObject accountsObj = respObj.getJSONObject("return").getJSONObject("balance").getJSONObject("accounts");

				double summaryUsedFreeMinutes = Double.parseDouble(accountsObj.getString("summaryUsedFreeMinutes"));
				double summaryFreeMinutes     = Double.parseDouble(accountsObj.getString("summaryFreeMinutes"));


				int totalSummaryFreeMinutes = (int) summaryUsedFreeMinutes + (int)summaryFreeMinutes;

				// the fractional parts of the minute values are counted as seconds
				int usedSeconds  = (int) Math.round(summaryUsedFreeMinutes % 1 * 100);
				int freeSeconds = (int) Math.round(summaryFreeMinutes % 1 * 100);

				double exactTotalFreeMinutes = totalSummaryFreeMinutes + (usedSeconds + freeSeconds) / 60.0;

				int summaryFreeMinutesInInt = (int) Math.round(summaryFreeMinutes);
				int totalFreeMinutes = (int) Math.round(exactTotalFreeMinutes);

				int smsProgressUsed = Integer.parseInt(accountsObj.getString("summaryUsedSMSMMS"));
				int freesmsProgress = Integer.parseInt(accountsObj.getString("summarySMSMMS"));
				int maxsmsProgress  = smsProgressUsed + freesmsProgress;

				String remainingDataStr  = accountsObj.getString("summaryData");
				String dataUsedStr = accountsObj.getString("summaryUsedData");

				String remainingDataNumberStr = remainingDataStr.substring(0, remainingDataStr.indexOf(" "));
				String usedDataNumberStr = dataUsedStr.substring(0, dataUsedStr.indexOf(" "));

				double remainingDataMb =Double.parseDouble(remainingDataNumberStr);
				double usedDataMb      =Double.parseDouble(usedDataNumberStr);

				int remainingDataRounded = (int) Math.round(remainingDataMb);
				double totalDataMb = remainingDataMb + usedDataMb;
				int maxProgress = (int) Math.round(totalDataMb);
				// Set here and again below with the same values; the call after the zero resets is
				// the one that stands.
				localRemoteViews.setProgressBar(R.id.dataProgressbar,maxProgress, remainingDataRounded,false);

				String totalDataStr = null;
				if(remainingDataRounded >= 1024){
					double totalDataInGb = totalDataMb / 1024.0;
					DecimalFormat gbFormat = new DecimalFormat("###.##");
					totalDataStr = gbFormat.format(totalDataInGb);
					localRemoteViews.setTextViewText(R.id.airtimeText, "GB REMAINING");
				}
				else if(remainingDataRounded < 1024.0){
					totalDataStr = new DecimalFormat("###.##").format(totalDataMb);
					localRemoteViews.setTextViewText(R.id.airtimeText, "MB REMAINING");
				}

				DecimalFormat df = new DecimalFormat("###.##");
				String dataValStr = null;
				if(remainingDataRounded >= 1024.0){
					double remainingInGb = remainingDataMb / 1024.0;
					dataValStr = df.format(remainingInGb);
					localRemoteViews.setTextViewText(R.id.airtimeText, "GB REMAINING");
				}
				else if(remainingDataRounded < 1024.0){
					dataValStr = df.format(remainingDataMb);
					localRemoteViews.setTextViewText(R.id.airtimeText, "MB REMAINING");
				}

				Calendar today = Calendar.getInstance();
				String dateStr = new SimpleDateFormat("dd MMM yyyy").format(today.getTime());
				String timeStr = new SimpleDateFormat("HH:mm").format(today.getTime());

				String strFreeMinutes = df.format(summaryFreeMinutes);
				String totalMns = df.format(exactTotalFreeMinutes);

				String strSmsLeft= String.valueOf(freesmsProgress);
				String strTotalSms= String.valueOf(maxsmsProgress);

				String subscriberType = respObj.getString("OS_SUB_TYPE");
				String planName = (respObj.getString("OS_PROD_DESC").toUpperCase().indexOf("EPIC") != -1)? "EPIC":"OTHERS";

				double billBal = 0.0;
				String billPaymentSymbol;
				if(subscriberType.equals("stPre") && planName.equals("EPIC")){
					// EPIC prepaid airtime is shown with 15% added
					billBal = Double.parseDouble( accountsObj.getString("summaryAirtime")) * 1.15;
					billPaymentSymbol = "Airtime : R ";
				}
				else if(subscriberType.equals("stPre")){
					billBal = Double.parseDouble( accountsObj.getString("summaryAirtime"));
					billPaymentSymbol    = "Airtime : R ";
				}
				else if(subscriberType.equals("stPost")){
					billBal = Double.parseDouble(accountsObj.getString("billSoFar"));
					billPaymentSymbol    = "Bill so far : R ";
				}
				else if(!subscriberType.equals("stHybrid")){
					billPaymentSymbol = "";
				}
				else{
					double billPaymentAmount = Double.parseDouble( accountsObj.getString("summaryAirtime"));
					if(billPaymentAmount == 0){
						billBal = Double.parseDouble(accountsObj.getString("billSoFar"));
						billPaymentSymbol = "Bill so far : R ";
					}
					else{
						billBal = Double.parseDouble( accountsObj.getString("summaryAirtime"));
						billPaymentSymbol = "Airtime : R ";
					}
				}

				localRemoteViews.setViewVisibility(R.id.layoutLoading, View.GONE);
				localRemoteViews.setViewVisibility(R.id.layoutProgressbarData, View.VISIBLE);
				localRemoteViews.setViewVisibility(R.id.idLogRight, View.VISIBLE);
				localRemoteViews.setViewVisibility(R.id.idTime, View.VISIBLE);
				localRemoteViews.setViewVisibility(R.id.idDate, View.VISIBLE);
				localRemoteViews.setViewVisibility(R.id.MSISDN, View.VISIBLE);
				localRemoteViews.setViewVisibility(R.id.deviceName, View.VISIBLE);

				localRemoteViews.setTextViewText(R.id.MSISDN, devNumber);
				// A null devName leaves the deviceName text alone, whereas the single-argument
				// version always writes selName.
				if(devName != null){
					localRemoteViews.setTextViewText(R.id.deviceName, devName);
				}


				localRemoteViews.setTextViewText(R.id.idTime, timeStr);
				localRemoteViews.setTextViewText(R.id.idDate, dateStr+",");

				localRemoteViews.setProgressBar(R.id.dataProgressbar,0, 0,false);
				localRemoteViews.setProgressBar(R.id.dataProgressbar,0, 0,false);
				localRemoteViews.setProgressBar(R.id.dataProgressbar,maxProgress, remainingDataRounded,false);

				localRemoteViews.setProgressBar(R.id.airtimeProgressbar,0, 0,false);
				localRemoteViews.setProgressBar(R.id.airtimeProgressbar,0, 0,false);
				localRemoteViews.setProgressBar(R.id.airtimeProgressbar,totalFreeMinutes, summaryFreeMinutesInInt,false);

				localRemoteViews.setProgressBar(R.id.smsProgressbar,0, 0,false);
				localRemoteViews.setProgressBar(R.id.smsProgressbar,0, 0,false);
				localRemoteViews.setProgressBar(R.id.smsProgressbar,maxsmsProgress, freesmsProgress,false);

				localRemoteViews.setTextViewText(R.id.secondSlash, dataValStr+"/"+totalDataStr);

				localRemoteViews.setTextViewText(R.id.thirdSlash, strSmsLeft+"/"+strTotalSms);
				localRemoteViews.setTextViewText(R.id.firstSlash, strFreeMinutes+"/"+totalMns);
				
				// Unlike the single-argument version, the recharge button's visibility is not
				// changed here.
				localRemoteViews.setTextViewText(R.id.airtimeBill, billPaymentSymbol+df.format(billBal));
				localRemoteViews.setViewVisibility(R.id.airtimeBill, View.VISIBLE);
			}

			if(responseCode != null && responseCode.equals("2")){
				localRemoteViews.setViewVisibility(R.id.layoutLoading, View.GONE);
				localRemoteViews.setViewVisibility(R.id.layoutProgressbarData, View.GONE);
				localRemoteViews.setViewVisibility(R.id.idLogRight, View.GONE);
				localRemoteViews.setViewVisibility(R.id.idTime, View.GONE);
				localRemoteViews.setViewVisibility(R.id.idDate, View.GONE);
				localRemoteViews.setViewVisibility(R.id.airtimeBill, View.GONE);
				localRemoteViews.setTextViewText(R.id.MSISDN,"Session has expired. Please login to Acme App to\n view your balances.\nPlease relaunch widget if you have logged in with different number on Acme App.");
				localRemoteViews.setViewVisibility(R.id.MSISDN, View.VISIBLE);
				
			}
			// One push to targetWidgetId with no click intents; on a parse failure the catch only
			// prints the stack trace, so no error layout is pushed.
			MyWidget.pushWidgetUpdate(local, targetWidgetId, localRemoteViews);
		}catch (JSONException | NumberFormatException | StringIndexOutOfBoundsException e) { e.printStackTrace(); 

		}


	}



	/**
	 * Error screen for the widget in widgetId: hides the balance layouts, recharge button, device
	 * name and bill label and shows the no-internet text. As in parseJsonFeed, it then pushes the
	 * imageButton1 intent and, in a second update, the recharge intent, both built from the
	 * selection fields.
	 */
	public  void internetConnectionError(Context local){

		RemoteViews localRemoteViews = new RemoteViews(local.getPackageName(), R.layout.main);
		localRemoteViews.setViewVisibility(R.id.layoutLoading, View.GONE);
		localRemoteViews.setViewVisibility(R.id.layoutProgressbarData, View.GONE);
		localRemoteViews.setViewVisibility(R.id.idLogRight, View.GONE);
		localRemoteViews.setViewVisibility(R.id.idTime, View.GONE);
		localRemoteViews.setViewVisibility(R.id.idDate, View.GONE);
		localRemoteViews.setViewVisibility(R.id.rechargeBtn, View.GONE);
		localRemoteViews.setViewVisibility(R.id.deviceName, View.GONE);
		localRemoteViews.setViewVisibility(R.id.airtimeBill, View.GONE);
		localRemoteViews.setTextViewText(R.id.MSISDN,"There is no internet connection at \nthe moment. Please try again later.");
		
		localRemoteViews.setOnClickPendingIntent(R.id.imageButton1, MyWidget.buildButtonPendingIntent(local ,selNumber,selName,this.getWidgetId()));
		MyWidget.pushWidgetUpdate(local, this.getWidgetId(), localRemoteViews);
		
		localRemoteViews = new RemoteViews(local.getPackageName(), R.layout.main);
		localRemoteViews.setOnClickPendingIntent(R.id.rechargeBtn, MyWidget.buildRechargeButtonPendingIntent(local, widgetId, selNumber));
		MyWidget.pushWidgetUpdate(local, this.getWidgetId(), localRemoteViews);
	}

	
	/**
	 * Login prompt for the widget in widgetId. Unlike the login branch in onReceive, it sets no
	 * imageButton1 intent and does not hide deviceName or the bill label, and it sends the
	 * recharge intent as a separate update.
	 */
	public  void validateLogin(Context local){

		RemoteViews localRemoteViews = new RemoteViews(local.getPackageName(), R.layout.main);
		localRemoteViews.setViewVisibility(R.id.layoutLoading, View.GONE);
		localRemoteViews.setViewVisibility(R.id.layoutProgressbarData, View.GONE);
		localRemoteViews.setViewVisibility(R.id.idLogRight, View.GONE);
		localRemoteViews.setViewVisibility(R.id.idTime, View.GONE);
		localRemoteViews.setViewVisibility(R.id.idDate, View.GONE);
		localRemoteViews.setViewVisibility(R.id.rechargeBtn, View.GONE);
		localRemoteViews.setTextViewText(R.id.MSISDN,"Please login or refresh to \nview your account balances.");
		MyWidget.pushWidgetUpdate(local, this.getWidgetId(), localRemoteViews);
		
		localRemoteViews = new RemoteViews(local.getPackageName(), R.layout.main);
		localRemoteViews.setOnClickPendingIntent(R.id.rechargeBtn, MyWidget.buildRechargeButtonPendingIntent(local, widgetId, selNumber));
		MyWidget.pushWidgetUpdate(local, this.getWidgetId(), localRemoteViews);
	}
	
	
	/**
	 * Same no-internet screen as internetConnectionError, but for the given widget id and as a
	 * single update with no click intents.
	 */
	public  void internetConnectionErrorOnUPD(Context local,int targetWidgetId,String dev,String devname){

		RemoteViews localRemoteViews = new RemoteViews(local.getPackageName(), R.layout.main);
		localRemoteViews.setViewVisibility(R.id.layoutLoading, View.GONE);
		localRemoteViews.setViewVisibility(R.id.layoutProgressbarData, View.GONE);
		localRemoteViews.setViewVisibility(R.id.idLogRight, View.GONE);
		localRemoteViews.setViewVisibility(R.id.idTime, View.GONE);
		localRemoteViews.setViewVisibility(R.id.idDate, View.GONE);
		localRemoteViews.setViewVisibility(R.id.rechargeBtn, View.GONE);
		localRemoteViews.setViewVisibility(R.id.deviceName, View.GONE);
		localRemoteViews.setViewVisibility(R.id.airtimeBill, View.GONE);
		localRemoteViews.setTextViewText(R.id.MSISDN,"There is no internet connection at \nthe moment. Please try again later.");
		MyWidget.pushWidgetUpdate(local, targetWidgetId, localRemoteViews);
	}

}
