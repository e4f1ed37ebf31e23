/*
 * Test helpers shared by the other Robolectric tests: placing a widget, starting the local balance
 * service and pointing the app at it, and pressing a widget button and waiting for the result.
 * They also read the app's preferences and its shown WebView. launch strings these together to
 * print what a user would see.
 */
package com.app.cellc;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import balanceservice.BalanceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

/**
 * The app's start under Robolectric: `mvn test -Dtest=AppLauncher`. Launches MainActivity as
 * Android's launcher does and prints the page that Cordova loaded; then places the widget on the
 * home screen, points it at the stand-in balance service, stores the login that the web app
 * keeps (-Dnamekey, -Dappkey, -DsubscriberId), presses Refresh and prints the widget.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // setup() drives the activity through create, start and resume, so Cordova has loaded its
        // start page before the URL is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Loaded page: " + shadowOf(shownWebView(activity)).getLastLoadedUrl());

        int widgetId = placeWidget();
        HttpServer service = startBalanceService();
        try {
            SharedPreferences.Editor login = prefs().edit();
            // Only properties passed on the command line are stored; the rest stay unset.
            for (String key : new String[] {"namekey", "appkey", "subscriberId"}) {
                if (System.getProperty(key) != null) {
                    login.putString(key, System.getProperty(key));
                }
            }
            // commit writes synchronously, so the login is in place before Refresh fires.
            login.commit();
            System.out.println("Widget after Refresh:");
            printShown(press(widgetId, R.id.imageButton1));
        } finally {
            // Stopping in finally frees the port even when the press or the printing throws.
            service.stop(0);
        }
    }

    static WebView shownWebView(MainActivity activity) {
        // Takes the first child of the content view as the WebView; a different first child would
        // make the cast fail.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("LocalFile", Context.MODE_PRIVATE);
    }

    static int placeWidget() {
        // Robolectric inflates R.layout.main for the new widget and runs MyWidget.onUpdate, so the
        // buttons already hold their pending intents.
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(MyWidget.class, R.layout.main);
    }

    /** Starts the stand-in balance service on a free loopback port and points "balanceUrl" at it. */
    static HttpServer startBalanceService() throws Exception {
        // Port 0 asks the OS for any free port; the accounts path is relative to the working
        // directory.
        HttpServer service = BalanceService.start(0, Paths.get("stubs/balance-service/accounts.json"));
        prefs().edit().putString("balanceUrl", "http://127.0.0.1:" + service.getAddress().getPort() + BalanceService.PATH).commit();
        return service;
    }

    /** Clicks a button of the placed widget, then waits for it as awaitLoaded does. */
    static View press(int widgetId, int buttonId) throws InterruptedException {
        widget(widgetId).findViewById(buttonId).performClick();
        return awaitLoaded(widgetId);
    }

    static View widget(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId);
    }

    /** Runs what was sent to the main thread, then waits, ten seconds at most, until the widget is no longer loading. */
    static View awaitLoaded(int widgetId) throws InterruptedException {
        View widget = widget(widgetId);
        shadowOf(Looper.getMainLooper()).idle();
        long end = System.currentTimeMillis() + 10000;
        // On timeout the loop just ends and the widget comes back still loading, so a caller's
        // assertions see that state instead of an error.
        while (widget.findViewById(R.id.layoutLoading).getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return widget;
    }

    private static void printShown(View view) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printShown(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
