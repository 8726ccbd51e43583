package com.sydelix.lcm.sdk.user;

import com.sydelix.lcm.sdk.LCMLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One LCM user id (lid) of the store account, as listed by /auth/lid/list:
 * {"lid":123,"status":1}. Status 1 marks the lid currently logged in.
 */
public class IdBean {

    private static final String TAG = IdBean.class.getSimpleName();

    private long lid;
    private int status;

    /**
     * Returns an empty bean (lid 0) when the text is not a JSON object.
     */
    public static IdBean parseFromJson(String json) {
        IdBean bean = new IdBean();
        try {
            JSONObject jo = new JSONObject(json);
            bean.lid = jo.optLong("lid");
            bean.status = jo.optInt("status");
        } catch (JSONException e) {
            LCMLog.e(TAG, "parseFromJson error. json=" + json, e);
        }
        return bean;
    }

    public long getLid() {
        return lid;
    }

    public int getStatus() {
        return status;
    }
}
