/*
 * Hosts the Cordova web app and passes native events to it. At launch it copies notification data
 * from its starting intent into the "LocalFile" shared preferences, and marks the intent with an
 * "intentUsed" extra so the same intent is not copied twice. While the activity is started, it
 * holds three broadcast receivers, registered in onStart and removed in onStop, and it runs the
 * SMS Retriever. onStart also reads and clears a static flag on AppStatusApplication to record a
 * return to the foreground. Pausing, stopping or destroying the activity dismisses any open
 * Cordova dialog.
 */
package com.app.cellc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.dialogs.Notification;

public class MainActivity extends CordovaActivity {
     /**
      * Application context captured in onStart; onStop must unregister the widget receivers
      * through this same context, because they were registered on it.
      */
     Context context;
     /**
      * A new instance is created and registered on every onStart and unregistered on every onStop,
      * so the two calls must stay paired.
      */
     BroadcastReceiver receiver;
     BroadcastReceiver widgetIntentReceiver;
     BroadcastReceiver widgetRechargeRedirect;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // getIntent() returns the same Intent object in later callbacks, so the "intentUsed" extra
        // put here is seen by the matching blocks in onStart, and they skip their writes.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String notificationFlag = extras.getString("notificationFlag");
                String notificationId = extras.getString("notificationID");
                String intentUsed = extras.getString("intentUsed");
                String clickAction = extras.getString("click_action");
                String bundleSelect = extras.getString("bundleSelect");
                String source = extras.getString("source");
                intent.putExtra("intentUsed", "Yes");
                Log.d("Firebase Click", TAG + clickAction);
                // Two extras are saved under different keys: "notificationFlag" goes to
                // "notificationFlag1" and "bundleSelect" goes to "bundleSelection". Absent extras
                // read as null, and putString with null removes the key, so an extra the intent
                // lacks clears any older stored value.
                if (!"Yes".equals(intentUsed)) {
                    SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("LocalFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("notificationFlag1", notificationFlag);
                    editor.putString("notificationID", notificationId);
                    editor.putString("click_action", clickAction);
                    editor.putString("source", source);
                    editor.putString("bundleSelection", bundleSelect);

                    editor.commit();
                }
            }
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // launchUrl is the Cordova start page; portrait orientation is requested before loading
        // begins.
        loadUrl(launchUrl);
    }
    public void updateBadgeCount(int num){
        // Turns on JavaScript for the Cordova WebView and runs the page's global updateCount()
        // function through a javascript: URL.
        WebView webView = (WebView) appView.getView();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("javascript:updateCount()");

    }

    @Override
    protected void onStart() {
        super.onStart();

        context = getApplicationContext();

        // The SMS receiver is registered before startSmsListener runs, so a receiver already
        // exists when the retriever's broadcast arrives. SEND_PERMISSION limits delivery to
        // broadcasters holding that permission.
        receiver = new MySMSBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
        registerReceiver(receiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);
        startSmsListener();



        // Two separate instances of the same receiver class, one for each action, so onStop can
        // unregister each one on its own.
        widgetIntentReceiver = new MyWidgetIntentReceiver();

        widgetRechargeRedirect = new MyWidgetIntentReceiver();
        IntentFilter widgetFilter = new IntentFilter("changeProgressBar");
        context.registerReceiver(widgetIntentReceiver , widgetFilter);

        IntentFilter rechargeFilter = new IntentFilter(MyWidgetIntentReceiver.WIDGET_RECHARGE);
        context.registerReceiver(widgetRechargeRedirect , rechargeFilter);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String notificationFlag = extras.getString("notificationFlag");
                String notificationId = extras.getString("notificationID");
                String intentUsed = extras.getString("intentUsed");
                String clickAction = extras.getString("click_action");
                String bundleSelect = extras.getString("bundleSelect");
                String source = extras.getString("source");
                intent.putExtra("intentUsed", "Yes");
                Log.d("Firebase Click", TAG + clickAction);
                // Same marker check as in onCreate, so an intent already marked there, or in an
                // earlier onStart after a stop, leaves the stored values unchanged.
                if (!"Yes".equals(intentUsed)) {
                    SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("LocalFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("notificationFlag1", notificationFlag);
                    editor.putString("notificationID", notificationId);
                    editor.putString("click_action", clickAction);
                    editor.putString("source", source);
                    editor.putString("bundleSelection", bundleSelect);

                    editor.commit();
                }
            }
        }
        // The static flag is cleared as soon as it is read, so one return to the foreground writes
        // "foreground" = "SUCCESS" once; nothing in this class sets the flag back to true.
        if (AppStatusApplication.wasInBackground) {
            Log.d("Firebase123>>>>>>>>>>>>", "Application came to foreground");
            AppStatusApplication.wasInBackground = false;
            SharedPreferences sharedPreferences = getSharedPreferences("LocalFile", Context.MODE_PRIVATE);
            sharedPreferences.edit().putString("foreground", "SUCCESS").commit();

            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String notificationFlag = extras.getString("notificationFlag");
                    String notificationId = extras.getString("notificationID");
                    String intentUsed = extras.getString("intentUsed");
                    String clickAction = extras.getString("click_action");
                    String bundleSelect = extras.getString("bundleSelect");
                    String source = extras.getString("source");
                    intent.putExtra("intentUsed", "Yes");
                    Log.d("Firebase Click", TAG + clickAction);
                    if (!"Yes".equals(intentUsed)) {
                        SharedPreferences sharedPreferences1 = getApplicationContext().getSharedPreferences("LocalFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences1.edit();
                        editor.putString("notificationFlag1", notificationFlag);
                        editor.putString("notificationID", notificationId);
                        editor.putString("click_action", clickAction);
                        editor.putString("source", source);
                        editor.putString("bundleSelection", bundleSelect);

                        editor.commit();
                    }

                }
            }
        }
        else{
                Log.d("Firebase123>>>>>>>>>>>>", "Application came to background");

        }
    }
    /**
     * Starts the Google Play services SMS Retriever; a matching message is later delivered as
     * SMS_RETRIEVED_ACTION to the receiver registered in onStart.
     */
    public void startSmsListener() {
        SmsRetrieverClient client = SmsRetriever.getClient(this);
        Task<Void> task = client.startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
            }
        });
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Notification here is the Cordova dialogs plugin class, not android.app.Notification;
        // each of its static dialog fields may be null on its own. Closing them before the
        // activity's window goes away avoids leaked-window errors.
        if(Notification.isDialogrunning){
                if(Notification.progressDialog!=null){
                    Notification.progressDialog.dismiss();
                }
                if(Notification.spinnerDialog!=null){
                    Notification.spinnerDialog.dismiss();
                }
                if(Notification.dialog!=null){
                    Notification.dialog.dismiss();
                }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Resume Called..", "The Application is in foreground");
    }

    @Override
    protected void onStop() {
        Log.v(getClass().getName(), "onStop() called...........");

        super.onStop();
        Log.d("Firebase>>>>>>>>>>>>", "onStop");
        // Each call assumes onStart registered that receiver on the matching context;
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(receiver);
        context.unregisterReceiver(widgetIntentReceiver);
        context.unregisterReceiver(widgetRechargeRedirect);
        // Repeats the dismissal from onPause; dismissing a dialog that is already closed has no
        // effect.
        if(Notification.isDialogrunning){
            if(Notification.progressDialog!=null){
                Notification.progressDialog.dismiss();
            }
            if(Notification.spinnerDialog!=null){

                Notification.spinnerDialog.dismiss();
            }
            if(Notification.dialog!=null){
                Notification.dialog.dismiss();
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.v(getClass().getName(), "onDestroy() called...........");
        super.onDestroy();
        Log.d("Firebase>>>>>>>>>>>>", "onDestroy");
        if(Notification.isDialogrunning){
            if(Notification.progressDialog!=null){
                Notification.progressDialog.dismiss();
            }
            if(Notification.spinnerDialog!=null){
                Notification.spinnerDialog.dismiss();
            }
            if(Notification.dialog!=null){
                Notification.dialog.dismiss();
            }
        }

    }
}
