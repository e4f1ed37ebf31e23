/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification, using only the
 * message's data payload. Title, body, id, badge and a large-icon URL are read from the data map.
 * The icon is downloaded before the notification is built, and tapping the notification reopens
 * MainActivity with the payload copied into intent extras. When a badge count is present, it is
 * also shown on the launcher icon and saved in the "LocalFile" preferences, the same store
 * MainActivity copies notification extras into.
 */
package com.app.cellc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;
import java.util.concurrent.ExecutionException;

import me.leolin.shortcutbadger.ShortcutBadger;

public class FirebasePluginMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FirebasePlugin";


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        System.out.println("inside message onRecieve"+remoteMessage);


        Bitmap largeIcon = null;
        // These defaults are overwritten by Map.get below, which yields null for absent keys, so
        // the later checks test for null.
        String messageTitle = "",messageID="",largeIconImg="",messageBody="",clickAction="",source="",
                badgeCount="",bundleSelection="",clickToNotif="";
        if(remoteMessage.getData()!=null){

            Log.d(TAG, "GetDataBase"+remoteMessage.getData());
            messageTitle = remoteMessage.getData().get("title");
            messageBody = remoteMessage.getData().get("body");
            messageID = remoteMessage.getData().get("id");
            badgeCount = remoteMessage.getData().get("badge");
            largeIconImg = remoteMessage.getData().get("largeicon");
            clickAction = remoteMessage.getData().get("click_action");
            clickToNotif = remoteMessage.getData().get("clickToNotif");
            bundleSelection = remoteMessage.getData().get("bundleSelect");
            source = remoteMessage.getData().get("Source");
        }

        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "Notification Message id: " + messageID);
        Log.d(TAG, "Notification Message Title: " + messageTitle);
        Log.d(TAG, "Notification Message Body/Text: " + messageBody);
        Log.d(TAG, "Notification Message badge: " + badgeCount);
        Log.d(TAG, "Notification Message image: " + largeIconImg);
        Log.d(TAG, "Notification Message click: " + clickAction);
        Log.d(TAG, "Notification Message click NotfPage: " + clickToNotif);
        Log.d(TAG, "Notification Message bundle select: " + bundleSelection);
        Log.d(TAG, "Notification Message source: " + source);

        if (largeIconImg != null) {
            try {
                // get() blocks this thread until the download task returns; if it throws, the
                // exception is only printed and largeIcon stays null, so the notification is
                // posted without a picture.
                largeIcon = new AsyncGettingBitmapFromUrl().execute(largeIconImg).get();
                Log.d(TAG, "Notification taskBMP: " + largeIcon);
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "Notification task: " + largeIcon);

        // A missing or empty id becomes a random number from 1 to 50, since nextInt(50) yields 0
        // to 49 and 1 is added (a draw of 0 gives "1"); this id is then both the notification id
        // and the PendingIntent request code.
        if (TextUtils.isEmpty(messageID)) {
            int randomNumber = new Random().nextInt(50) + 1;
            messageID = Integer.toString(randomNumber);
        }
        float density =this.getResources().getDisplayMetrics().density;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; creating a channel whose id is already
        // registered does not add a second one, so this can run for every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "Foreground");

                NotificationChannel channel = new NotificationChannel("", "Default channel", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "");

        notificationBuilder.setSmallIcon(R.drawable.notification_icon);
        notificationBuilder.setContentTitle(messageTitle);
        notificationBuilder.setContentText(messageBody);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        if (largeIcon != null) {
            Log.d(TAG, "Notification bmp enter: " + largeIcon);
            notificationBuilder.setLargeIcon(largeIcon);
            // BigPictureStyle shows the downloaded image when the notification is expanded;
            // bigLargeIcon(null) drops the large icon from that expanded view, so the image does
            // not appear twice.
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(largeIcon).bigLargeIcon(null));
        }
        if (badgeCount != null) {
            notificationBuilder.setNumber(Integer.parseInt(badgeCount));
        }
        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);

        Log.d(TAG, "Notification Message density: " + density);
        Log.d(TAG, "Notification Message: " + messageBody);
        // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, so its onCreate and
        // onStart receive these extras through getIntent().
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("notificationFlag", "Yes");
        intent.putExtra("notificationID", messageID);
        intent.putExtra("click_action", clickAction);
        intent.putExtra("clickToNotif", clickToNotif);
        intent.putExtra("bundleSelect", bundleSelection);
        intent.putExtra("source",source);

        // The badge string is parsed as a decimal integer, so "3" puts 3 on the launcher icon and
        // is stored as "3"; commit() writes synchronously, before the notification is posted.
        if (badgeCount != null) {
            ShortcutBadger.applyCount(getApplicationContext(),Integer.parseInt(badgeCount) );

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("LocalFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("badgeCount", badgeCount);
            editor.commit();
        }

        // Using the message id as the request code keeps the PendingIntents of different messages
        // apart, while FLAG_UPDATE_CURRENT lets a repeated id replace the stored extras with this
        // message's.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), Integer.parseInt(messageID), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(contentIntent);
        Notification notification = notificationBuilder.build();
        // Notifying with an id that is already showing replaces that notification, so two messages
        // with the same id, including the same random fallback, show as one.
        notificationManager.notify(Integer.parseInt(messageID), notification);

    }


}
