/*
 * Checks that a data message delivered to FirebasePluginMessagingService becomes exactly one
 * posted notification. Its id, text, badge count, large icon and tap intent must all come from the
 * message's data keys. The first test serves the large icon from a local HTTP server; the second
 * shows the defaults when id and badge are missing.
 */
package com.app.cellc;

import static com.app.cellc.AppLauncher.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirebasePluginMessagingServiceTest {

    /**
     * Creates a fresh service, delivers the message straight to onMessageReceived, and fails
     * unless exactly one notification is active; that one is returned.
     */
    private static StatusBarNotification receive(Map<String, String> data) {
        FirebasePluginMessagingService service = Robolectric.buildService(FirebasePluginMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").setData(data).build());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, manager.getActiveNotifications().length);
        return manager.getActiveNotifications()[0];
    }

    @Test
    public void pushMessageBecomesNotificationThatOpensTheApp() throws Exception {
        // Real PNG bytes from the app's resources, so the downloaded icon can be decoded; the path
        // is relative to the working directory.
        byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/notification_icon.png"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/offer.png", exchange -> {
            // A fixed length equal to the image size lets the client read the whole body.
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        Map<String, String> data = new HashMap<>();
        data.put("title", "Offer");
        data.put("body", "1 GB for R10");
        data.put("id", "12");
        data.put("badge", "3");
        data.put("largeicon", "http://127.0.0.1:" + server.getAddress().getPort() + "/offer.png");
        data.put("click_action", "offers");
        data.put("clickToNotif", "list");
        data.put("bundleSelect", "data");
        // The key has a capital S here, yet the tap intent is expected to carry it as lower-case
        // source.
        data.put("Source", "push");
        try {
            StatusBarNotification posted = receive(data);

            Notification notification = posted.getNotification();
            // The id string "12" must come back as the integer notification id.
            assertEquals(12, posted.getId());
            assertEquals("Offer", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("1 GB for R10", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(3, notification.number);
            assertNotNull(notification.getLargeIcon());
            // The badge is also kept in preferences, as the string "3".
            assertEquals("3", prefs().getString("badgeCount", null));

            // Robolectric's shadow returns the Intent the PendingIntent was built from, so its
            // target and extras can be checked.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals("Yes", tap.getStringExtra("notificationFlag"));
            assertEquals("12", tap.getStringExtra("notificationID"));
            assertEquals("offers", tap.getStringExtra("click_action"));
            assertEquals("list", tap.getStringExtra("clickToNotif"));
            assertEquals("data", tap.getStringExtra("bundleSelect"));
            assertEquals("push", tap.getStringExtra("source"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void messageWithoutIdOrBadgeGetsRandomIdAndNoBadge() {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Hello");
        data.put("body", "Welcome");

        StatusBarNotification posted = receive(data);

        // With no id in the data, the id must fall in 1 to 50 inclusive, so the exact value is not
        // asserted.
        assertTrue(posted.getId() >= 1 && posted.getId() <= 50);
        assertNull(posted.getNotification().getLargeIcon());
        // No badge key means nothing is written, not even a zero.
        assertFalse(prefs().contains("badgeCount"));
    }
}
