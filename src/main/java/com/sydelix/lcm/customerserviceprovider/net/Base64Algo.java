package com.sydelix.lcm.customerserviceprovider.net;

import android.util.Base64;

/**
 * Standard Base64 (with padding, no line breaks), used for the Secret header.
 */
public class Base64Algo {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
