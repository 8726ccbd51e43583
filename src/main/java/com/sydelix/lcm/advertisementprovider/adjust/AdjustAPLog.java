/*
 * Keeps a separate pair of debug and info flags for the Adjust provider, with its own tag in
 * init's error output. init sets debug from the manifest's boolean meta-data debugLog, and d and i
 * print only after that.
 */
package com.sydelix.lcm.advertisementprovider.adjust;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Static gate over android.util.Log for the Adjust advertisement provider. Debug and
 * info stay off until init turns them on.
 */
public class AdjustAPLog {
    private static boolean debug = false;
    private static boolean info = false;

    public static void init(Activity activity) {
        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                debug = appInfo.metaData.getBoolean("debugLog");
            } else {
                Log.e("AdjustAPLog", "no meta-data 'debugLog' set, please check your AndroidManifest.xml");
                debug = false;
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AdjustAPLog", "no debug log");
            debug = false;
        }

        // Info follows debug, so one manifest flag enables both; calls to d or i made before init
        // print nothing.
        info = debug;
    }

    public static void d(String tag, String message) {
        if (debug) {
            Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (info) {
            Log.i(tag, message);
        }
    }
}
