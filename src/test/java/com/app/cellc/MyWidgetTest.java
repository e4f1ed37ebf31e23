/*
 * Drives the balance widget end to end against the local balance service, with a fresh widget and
 * service for each test. Each test stores a login in preferences, then presses Refresh, sends a
 * pending intent or calls the receiver directly. It then checks the texts, visibility and progress
 * shown. The account figures come from the service's data file, which each expected string must
 * match.
 */
package com.app.cellc;

import static com.app.cellc.AppLauncher.awaitLoaded;
import static com.app.cellc.AppLauncher.placeWidget;
import static com.app.cellc.AppLauncher.prefs;
import static com.app.cellc.AppLauncher.press;
import static com.app.cellc.AppLauncher.startBalanceService;
import static com.app.cellc.AppLauncher.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyWidgetTest {
    /**
     * Both messages contain a line break, and the shown text must match them exactly.
     */
    private static final String LOGIN_PROMPT = "Please login or refresh to \nview your account balances.";
    private static final String NO_INTERNET = "There is no internet connection at \nthe moment. Please try again later.";

    private HttpServer service;
    private int widgetId;

    @Before
    public void placeWidgetAndStartService() throws Exception {
        widgetId = placeWidget();
        service = startBalanceService();
    }

    @After
    public void stopService() {
        service.stop(0);
    }

    private static void login(String number, String appKey) {
        // Writes the three login keys the web app keeps; only the number and app key vary between
        // tests.
        prefs().edit().putString("namekey", number).putString("appkey", appKey).putString("subscriberId", "1001").commit();
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void refreshWithoutLoginShowsThePromptAndMovesTheBaseline() throws Exception {
        // A baseline of 1 second: after the press, difference must equal the newly stored
        // secondsValue minus 1, so a stored 500 would need a difference of 499.
        prefs().edit().putInt("secondsValue", 1).commit();

        View widget = press(widgetId, R.id.imageButton1);

        List<Intent> sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast sent is the one the Refresh press fired.
        Intent refresh = sent.get(sent.size() - 1);
        assertEquals("changeProgressBar", refresh.getAction());
        assertEquals(widgetId, refresh.getIntExtra("appWidgetId", -1));
        assertEquals(LOGIN_PROMPT, text(widget, R.id.MSISDN));
        assertEquals(prefs().getInt("secondsValue", 0) - 1, prefs().getInt("difference", 0));
    }

    @Test
    public void refreshWithLoginShowsTheAccountFigures() throws Exception {
        login("27820000001", "key-0001");

        View widget = press(widgetId, R.id.imageButton1);

        assertEquals(View.VISIBLE, widget.findViewById(R.id.layoutProgressbarData).getVisibility());
        assertEquals("47.45/60.25", text(widget, R.id.firstSlash));
        assertEquals("1.5/2", text(widget, R.id.secondSlash));
        assertEquals("GB REMAINING", text(widget, R.id.airtimeText));
        assertEquals("80/100", text(widget, R.id.thirdSlash));
        assertEquals("Airtime : R 115", text(widget, R.id.airtimeBill));
        assertEquals(1537, ((ProgressBar) widget.findViewById(R.id.dataProgressbar)).getProgress());
    }

    @Test
    public void linkedNumberShowsItsBillAndTheNameCutTo15() throws Exception {
        login("27820000001", "key-0001");

        // Sending the pending intent directly stands for choosing a linked number. The name
        // "Twenty characters xx" has 20 characters and is cut to its first 15, "Twenty characte",
        // plus three dots.
        MyWidget.buildButtonPendingIntent(RuntimeEnvironment.getApplication(), "27820000002", "Twenty characters xx", widgetId).send();
        // No click happened, so the helper that only waits is used instead of press.
        View widget = awaitLoaded(widgetId);

        assertEquals("27820000002", text(widget, R.id.MSISDN));
        assertEquals("Twenty characte...", text(widget, R.id.deviceName));
        assertEquals("300/500", text(widget, R.id.secondSlash));
        assertEquals("MB REMAINING", text(widget, R.id.airtimeText));
        // The linked number's line reads "Bill so far", while the login's own number in the
        // previous test reads "Airtime".
        assertEquals("Bill so far : R 245.5", text(widget, R.id.airtimeBill));
    }

    @Test
    public void wrongAppKeyShowsSessionExpired() throws Exception {
        // The service answers responseCode 2 for an app key that differs from the stored one.
        login("27820000001", "stale-key");

        View widget = press(widgetId, R.id.imageButton1);

        assertTrue(text(widget, R.id.MSISDN).startsWith("Session has expired."));
        assertEquals(View.GONE, widget.findViewById(R.id.layoutProgressbarData).getVisibility());
    }

    @Test
    public void unreachableServiceShowsNoInternet() throws Exception {
        login("27820000001", "key-0001");
        // Stopping the service first makes the request fail to connect.
        service.stop(0);

        View widget = press(widgetId, R.id.imageButton1);

        assertEquals(NO_INTERNET, text(widget, R.id.MSISDN));
        assertEquals(View.GONE, widget.findViewById(R.id.rechargeBtn).getVisibility());
    }

    @Test
    public void dataAmountWithoutUnitShowsNoInternet() throws Exception {
        // This account's entry in the data file holds a data amount with no unit, which the widget
        // treats like a failed request.
        login("27820000003", "key-0003");

        assertEquals(NO_INTERNET, text(press(widgetId, R.id.imageButton1), R.id.MSISDN));
    }

    @Test
    public void rechargeOpensTheAppWithTheNumber() throws Exception {
        MyWidget.buildRechargeButtonPendingIntent(RuntimeEnvironment.getApplication(), widgetId, "27820000001").send();
        // Running the main looper delivers the broadcast, whose receiver starts the activity.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("27820000001", started.getStringExtra("selMsisdn"));
    }

    @Test
    public void parseJsonFeedFillsTheWidgetItIsGiven() throws Exception {
        // org.json accepts unquoted keys and single quotes, so this compact form parses. Each
        // figure shows the free amount over free plus used: minutes 20 over 20+10 gives 20/30,
        // data 100 over 100+50 MB gives 100/150, and SMS 9 over 9+1 gives 9/10.
        JSONObject response = new JSONObject("{GetSummaryResponse:{responseCode:'1',OS_SUB_TYPE:'stHybrid',OS_PROD_DESC:'Flexi',"
                + "return:{balance:{accounts:{summaryUsedFreeMinutes:'10',summaryFreeMinutes:'20',summaryUsedSMSMMS:'1',"
                + "summarySMSMMS:'9',summaryData:'100 MB',summaryUsedData:'50 MB',summaryAirtime:'0',billSoFar:'99.9'}}}}}");

        // The feed goes straight into parseJsonFeed, with no request, and is drawn on the widget
        // whose id is passed.
        new MyWidgetIntentReceiver().parseJsonFeed(response, RuntimeEnvironment.getApplication(), "27820000003", widgetId, "Home");

        View widget = widget(widgetId);
        assertEquals("27820000003", text(widget, R.id.MSISDN));
        assertEquals("Home", text(widget, R.id.deviceName));
        assertEquals("20/30", text(widget, R.id.firstSlash));
        assertEquals("100/150", text(widget, R.id.secondSlash));
        assertEquals("9/10", text(widget, R.id.thirdSlash));
        assertEquals("Bill so far : R 99.9", text(widget, R.id.airtimeBill));
    }

    @Test
    public void loginPromptAndNoInternetShowOnTheirWidgets() {
        int otherWidgetId = placeWidget();
        MyWidgetIntentReceiver receiver = new MyWidgetIntentReceiver();
        // validateLogin takes no widget id, so the target widget is set on the receiver
        // beforehand.
        receiver.setWidgetId(widgetId);

        receiver.validateLogin(RuntimeEnvironment.getApplication());
        receiver.internetConnectionErrorOnUPD(RuntimeEnvironment.getApplication(), otherWidgetId, "27820000001", "Home");

        assertEquals(LOGIN_PROMPT, text(widget(widgetId), R.id.MSISDN));
        assertEquals(NO_INTERNET, text(widget(otherWidgetId), R.id.MSISDN));
    }
}
