package com.sydelix.lcm.store.dena.cn.auth.oneclick;

import android.app.Activity;

import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.OnGetCredential;
import com.sydelix.lcm.store.dena.cn.auth.AuthTask;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide utility method to generate authorization credential, authorization to
 * obtain token according to it.
 */
@Deprecated
public class OneClickUtil {

    private Activity mActivity;

    private static final String TAG = OneClickUtil.class.getSimpleName();
    private static final int COUNT = 5;

    private OneClickUtil(Activity activity) {
        mActivity = activity;
    }

    /**
     * Initializes a new OneClickUtil object, should be instantiate before
     * calling the others APIs.
     * 
     * @param activity android.app.Activity
     * @return OneClickUtil object
     */
    public static OneClickUtil getInstance(Activity activity) {
        DenaStoreCnLog.d(TAG, "Instantiate " + TAG);
        return new OneClickUtil(activity);
    }

    /**
     * Generate authorization credential, obtain authorization token based
     * credential. OnGetCredential callback functions will be called after
     * getting result.
     * 
     * @param onGetCredential
     *            Callback and notify result to caller
     */
    public void authorization(OnGetCredential onGetCredential) {
        DenaStoreCnLog.d(TAG, "authorization");
        String credential = genCredential();
        if (!"".equals(credential) && credential != null) {
            try {
                String loginMethod = "oneClick";
                JSONObject oneclickcredentialLogin = new JSONObject();
                oneclickcredentialLogin.put("loginMethod", loginMethod);
                oneclickcredentialLogin.put("credential", credential);
                AuthTask.getInstance(mActivity).loginAndCallbackToLSDK(
                        "oneClick",
                        oneclickcredentialLogin.toString(), onGetCredential);
            } catch (JSONException e) {
                String errMsg = "Error generating credential for login API.";
                DenaStoreCnLog.e(TAG, errMsg, e);
                onGetCredential.onError(503, e.getMessage());

            }
        } else {
            String errMsg = "Generate store credential error";
            DenaStoreCnLog.e(TAG, errMsg);
            onGetCredential.onError(503, errMsg);
        }
    }

    /**
     * Generate the local one click credential
     * 
     * @return oneclick credential
     */
    private String genCredential() {

        String keyChain = "";

        String strIMSI = DenaStoreCnUtil.getImsi(mActivity);
        String strIMEI = DenaStoreCnUtil.getImei(mActivity);
        String strMAC = DenaStoreCnUtil.getMacAddress(mActivity);
        String strAndroidId = DenaStoreCnUtil.getAndroidId(mActivity);

        /* key chain (IMSI + IMEI + MAC + AndroidId) */
        keyChain = strIMSI + "." + strIMEI + "." + strMAC + "."
                + strAndroidId;

        keyChain = OneClickUtil.encode(keyChain);
        
        return keyChain;
    }

    /* Splits the key chain into 4-character parts; every complete part gets
     * the last decimal digit of its third character's code appended. */
    private static String encode(String keyChain) {

        StringBuffer result = new StringBuffer();

        if (null == keyChain || "".equals(keyChain)) {
            DenaStoreCnLog.e(TAG, "keyChain format error.");
            return result.toString();
        }

        String[] parts;

        int size = keyChain.length();
        DenaStoreCnLog.d(TAG, "size: " + size);

        if (size > 0) {
            int n = size / 4;
            int rest = size % 4;
            DenaStoreCnLog.d(TAG, "n: " + n);

            if (rest == 0) {
                parts = new String[n];
            } else {
                parts = new String[n + 1];
            }
            int partLength = 4;
            for (int i = 0; i < parts.length; i++) {
                int start = partLength * i;
                int end = start + partLength;
                if(rest!=0 && i== parts.length-1) {
                    end=size;
                }
                parts[i] = keyChain.substring(start, end);
                if (parts[i].length() == partLength) {
                    char ch = parts[i].charAt(2);
                    int lastDigit = ch % 10;
                    parts[i] = parts[i] + lastDigit;
                }
                result.append(parts[i]);
            }
        } else {
            DenaStoreCnLog.e(TAG, "keyChain format error.");
        }
        return result.toString();
    }

}
