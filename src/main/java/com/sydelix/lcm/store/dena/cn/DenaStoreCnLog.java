/*
 * Forwards each call unchanged to the android.util.Log method of the same level with the same tag;
 * the three-argument e also passes the Throwable so its stack trace is logged.
 */
package com.sydelix.lcm.store.dena.cn;

import android.util.Log;

/**
 * Logger of the D-Store CN provider, over android.util.Log.
 */
public class DenaStoreCnLog {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
