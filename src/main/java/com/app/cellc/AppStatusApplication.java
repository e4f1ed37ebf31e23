/*
 * Records in one static flag, shared by the whole process, that the app's UI went out of sight.
 */
package com.app.cellc;

import android.app.Application;

/**
 * The app's Application. wasInBackground is set when Android reports that the app's UI is
 * hidden; MainActivity.onStart reads and clears it when the app comes back to the foreground.
 */
public class AppStatusApplication extends Application {
    public static boolean wasInBackground;

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Any other trim level leaves the flag unchanged.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            wasInBackground = true;
        }
    }
}
