package com.sydelix.lcm.store.dena.cn.util;

import android.util.Base64;

/**
 * Standard Base64 (no line breaks) of the D-Store's hashes.
 */
public class Base64Algo {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
