package com.sydelix.lcm.store.dena.cn.util;

import android.app.Activity;

import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.sdk.HostConfig;
import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;

/**
 * Base of the D-Store API constants. The D-Store shares the LCM host's domain.
 */
public class BaseApiConst {

    private static final String TAG = BaseApiConst.class.getSimpleName();

    protected static String getDomain(Activity activity) {
        String domain = null;
        try {
            domain = HostConfig.getInstance().getDomain();
        } catch (LCMException e) {
            DenaStoreCnLog.e(TAG, "Get domain error", e);
        }
        return domain;
    }
}
