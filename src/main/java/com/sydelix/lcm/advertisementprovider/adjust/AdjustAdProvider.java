/*
 * Adapter that AdvertisementProvider loads for the adjust type. The constructor records the
 * sandbox flag, init reads appToken from the JSON's advParams object and starts the Adjust SDK,
 * and onResume and onPause forward to it. Sandbox selects the sandbox environment with debug
 * logging; otherwise production with info logging.
 */
package com.sydelix.lcm.advertisementprovider.adjust;

import android.app.Activity;
import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;

import org.json.JSONObject;

public class AdjustAdProvider {

    private final static String TAG = AdjustAdProvider.class.getSimpleName();
    private boolean mSandbox;

    public AdjustAdProvider(Activity activity, boolean sandbox) {
        AdjustAPLog.init(activity);
        AdjustAPLog.i(TAG, "Instantiate " + TAG + ". sandbox=" + sandbox);
        mSandbox = sandbox;
    }

    public void init(Activity activity, final JSONObject params) {
        AdjustAPLog.i(TAG, "init(). json=" + params.toString());
        if (activity == null || params == null) {
            throw new IllegalArgumentException("activity & json can not be null");
        }
        // optString gives an empty token when appToken is missing, but advParams must be present,
        // since optJSONObject returns null otherwise.
        String appToken = params.optJSONObject("advParams").optString("appToken");
        adjustInit(activity, appToken);
        AdjustAPLog.i(TAG, "AdjustAdProvider initiate done.");
    }

    public void onResume(Activity activity) {
        AdjustAPLog.i(TAG, "onResume");
        Adjust.onResume();
    }

    public void onPause(Activity activity) {
        AdjustAPLog.i(TAG, "onPause");
        Adjust.onPause();
    }

    /**
     * Does nothing beyond logging, so a reflective call from AdvertisementProvider returns without
     * effect.
     */
    public void trackingPurchase(Activity activity, final JSONObject params) {
        AdjustAPLog.i(TAG, "trackingPurchase. Not implemented for this adProvider.");
    }

    private void adjustInit(Context context, String appToken) {
        AdjustAPLog.d(TAG, "adjustInit(). appToken=" + appToken);
        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        if (mSandbox) {
            environment = AdjustConfig.ENVIRONMENT_SANDBOX;
        }

        AdjustConfig config = new AdjustConfig(context, appToken, environment);

        // INFO is set first, then replaced with DEBUG in sandbox.
        config.setLogLevel(LogLevel.INFO);
        if (mSandbox) {
            config.setLogLevel(LogLevel.DEBUG);
        }
        Adjust.onCreate(config);
    }

}
