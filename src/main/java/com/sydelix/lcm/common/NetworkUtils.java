/*
 * Reports whether the device currently has a connected active network.
 */
package com.sydelix.lcm.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state helpers.
 */
public class NetworkUtils {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A null result means no active network, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}
