/*
 * Stand-in for the Adjust Android SDK 4.x (com.adjust.sdk.Adjust), with the members the Adjust
 * advertisement provider calls. It starts for a valid config (non-empty app token and environment)
 * and keeps the session state in memory; nothing is sent anywhere.
 */
package com.adjust.sdk;

import android.util.Log;

public class Adjust {

    private static final String TAG = "Adjust";

    private static AdjustConfig config;
    private static boolean resumed;

    public static void onCreate(AdjustConfig adjustConfig) {
        if (adjustConfig == null || adjustConfig.appToken == null || adjustConfig.appToken.isEmpty()
                || adjustConfig.environment == null) {
            Log.e(TAG, "AdjustConfig not initialized correctly");
            return;
        }
        config = adjustConfig;
        Log.i(TAG, "Adjust started. appToken=" + adjustConfig.appToken + ", environment=" + adjustConfig.environment);
    }

    public static void onResume() {
        if (config == null) {
            Log.e(TAG, "Adjust not initialized, onResume ignored");
            return;
        }
        if (!resumed) {
            resumed = true;
            Log.i(TAG, "session started");
        }
    }

    public static void onPause() {
        resumed = false;
    }

    /**
     * True once onCreate got a valid config.
     */
    public static boolean isEnabled() {
        return config != null;
    }
}
