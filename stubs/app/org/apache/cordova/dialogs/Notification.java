/*
 * Stand-in for the dialogs plugin's Notification class (cordova-plugin-dialogs), which the app's
 * build would take from the plugin. MainActivity reads only these four static fields: the
 * dialogs that the plugin has open, and whether one is running, so that it can dismiss them.
 */
package org.apache.cordova.dialogs;

import android.app.AlertDialog;
import android.app.ProgressDialog;

/**
 * Unlike the plugin's class, which opens the dialogs itself, this stub has no methods, so these
 * fields change only when other code, such as a test, assigns them.
 */
public class Notification {
    public static boolean isDialogrunning;
    public static ProgressDialog progressDialog;
    public static ProgressDialog spinnerDialog;
    public static AlertDialog dialog;
}
