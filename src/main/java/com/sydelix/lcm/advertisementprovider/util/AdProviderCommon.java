package com.sydelix.lcm.advertisementprovider.util;

import android.app.Activity;

import com.sydelix.lcm.LCMApplication;

/**
 * Settings shared by the advertisement providers.
 */
public class AdProviderCommon {

    /**
     * The appinfo sandbox flag as LCMSDK.init stored it in the application.
     */
    public static boolean isSandbox(Activity activity) {
        return ((LCMApplication) activity.getApplication()).getSandbox();
    }
}
