/*
 * Runs MainActivity under Robolectric through its lifecycle and checks what it leaves behind. That
 * covers the page loaded into the WebView, the notification extras copied to preferences, and the
 * foreground marker after coming back from the background. It also covers the SMS-retrieved
 * broadcast reaching one receiver, the dialogs plugin's dialogs closed on pause, and the badge
 * call into the page.
 */
package com.app.cellc;

import static com.app.cellc.AppLauncher.prefs;
import static com.app.cellc.AppLauncher.shownWebView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.apache.cordova.dialogs.Notification;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The plugin's dialog fields are static, so they are reset after every test to keep one test's
     * dialog out of the next.
     */
    @After
    public void clearDialogs() {
        Notification.isDialogrunning = false;
        Notification.dialog = null;
    }

    @Test
    public void launchLoadsTheStartPageInPortrait() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("file:///android_asset/www/index.html", shadowOf(shownWebView(activity)).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void tappedNotificationStoresItsExtras() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("notificationFlag", "Yes").putExtra("notificationID", "7")
                .putExtra("click_action", "offers").putExtra("source", "push").putExtra("bundleSelect", "data");
        Robolectric.buildActivity(MainActivity.class, intent).setup();

        // Two keys are renamed on the way in: notificationFlag is stored as notificationFlag1 and
        // bundleSelect as bundleSelection.
        assertEquals("Yes", prefs().getString("notificationFlag1", null));
        assertEquals("7", prefs().getString("notificationID", null));
        assertEquals("offers", prefs().getString("click_action", null));
        assertEquals("push", prefs().getString("source", null));
        assertEquals("data", prefs().getString("bundleSelection", null));
    }

    @Test
    public void usedIntentStoresNothing() {
        // intentUsed set to "Yes" marks an intent as already handled, so its notificationID must
        // not reach the preferences.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("notificationID", "7").putExtra("intentUsed", "Yes");
        Robolectric.buildActivity(MainActivity.class, intent).setup();

        assertFalse(prefs().contains("notificationID"));
    }

    @Test
    public void comingBackToTheForegroundIsStored() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause().stop();
        // The test sends the UI-hidden trim level itself, in place of Android reporting that the
        // UI is hidden.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertTrue(AppStatusApplication.wasInBackground);

        controller.restart();

        assertEquals("SUCCESS", prefs().getString("foreground", null));
        assertFalse(AppStatusApplication.wasInBackground);
    }

    @Test
    public void retrievedSmsReachesTheRegisteredReceiverOnceAfterARestart() {
        // The activity goes through stop, restart and resume before the broadcast, and the
        // assertion demands a single delivery. Any receiver registered again on the way back must
        // therefore not add a second one.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().restart().resume();
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer so the receiver's printed lines can be counted; the
        // finally puts the real stream back even when sending fails.
        System.setOut(new PrintStream(printed, true));
        try {
            RuntimeEnvironment.getApplication().sendBroadcast(sms, SmsRetriever.SEND_PERMISSION);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setOut(out);
        }
        // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // is the number of matches: one "Received OnSuccess" gives two pieces, hence 1.
        assertEquals(1, printed.toString().split("Received OnSuccess", -1).length - 1);
    }

    @Test
    public void openDialogIsDismissedOnPauseOnlyWhenFlagged() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Notification.dialog = new AlertDialog.Builder(controller.get()).create();
        Notification.dialog.show();

        controller.pause();
        // With isDialogrunning false, the pause leaves the dialog open.
        assertTrue(Notification.dialog.isShowing());

        controller.resume();
        Notification.isDialogrunning = true;
        controller.pause();
        assertFalse(Notification.dialog.isShowing());
    }

    @Test
    public void updateBadgeCountCallsThePageFunction() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView page = shownWebView(activity);

        activity.updateBadgeCount(3);

        // The same WebView must still be shown, so the badge update runs JavaScript in the
        // existing page instead of replacing it.
        assertSame(page, shownWebView(activity));
        assertEquals("javascript:updateCount()", shadowOf(page).getLastLoadedUrl());
    }
}
