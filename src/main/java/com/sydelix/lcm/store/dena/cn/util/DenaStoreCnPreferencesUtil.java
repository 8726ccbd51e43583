/*
 * Wraps the private preferences file "dena_store_cn" with string get, set and remove by key.
 */
package com.sydelix.lcm.store.dena.cn.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The D-Store provider's shared preferences (the saved sso token).
 */
public class DenaStoreCnPreferencesUtil {

    private static final String PREFERENCES_NAME = "dena_store_cn";

    private SharedPreferences mPreferences;

    private DenaStoreCnPreferencesUtil(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static DenaStoreCnPreferencesUtil getInstance(Context context) {
        // Each call builds a new wrapper, but all of them open the same named file.
        return new DenaStoreCnPreferencesUtil(context);
    }

    public String getCommonString(String key) {
        // Returns null when the key is absent.
        return mPreferences.getString(key, null);
    }

    public void setCommonString(String key, String value) {
        // commit writes synchronously; its success flag is ignored.
        mPreferences.edit().putString(key, value).commit();
    }

    public void removeCommon(String key) {
        mPreferences.edit().remove(key).commit();
    }
}
