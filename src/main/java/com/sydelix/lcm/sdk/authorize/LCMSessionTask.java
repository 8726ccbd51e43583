/*
 * Sends session lifecycle requests to the server as JSON POSTs queued through VolleyManager, from
 * one process-wide instance. updateSession reports whole seconds elapsed since a static start time
 * along with an action string, and restarts that clock only when the server answers successfully.
 * createSession posts a credential and a capability object and leaves the clock alone. Every
 * outcome reaches the caller's OnSessionListener: server replies and Volley errors arrive
 * asynchronously, while an LCMException thrown before the request is queued is wrapped in a
 * VolleyError and reported at once.
 */
package com.sydelix.lcm.sdk.authorize;

import android.content.Context;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.http.LCMJsonObjectRequest;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.sdk.LCMLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LCMSessionTask {

    /**
     * Action values a caller can pass to updateSession, which sends whatever string it is given
     * unchanged.
     */
    public static final String ACTION_PAUSE = "pause";
    public static final String ACTION_UPDATE = "update";

    public static final String ACTION_RESUME = "resume";

    private static final String TAG = LCMSessionTask.class.getSimpleName();
    private Context mContext;
    private static LCMSessionTask mInstance;

    /**
     * Set when the class is initialized and reset only by a successful updateSession response. It
     * is static, so every call shares the same clock.
     */
    private static long durationStartTime = System.currentTimeMillis();

    public interface OnSessionListener {
        /**
         * Gets called when the session request succeeded
         *
         * @param response The parsed HTTP response
         */
        public void onSuccess(JSONObject response);

        /**
         * Gets called when the session request failed
         *
         * @param error An object of VolleyError, represent the error that HTTP request failed.
         */
        public void onError(VolleyError error);
    }

    /**
     * Only the application Context is kept, so the long-lived singleton never holds on to the
     * caller's Activity.
     */
    private LCMSessionTask(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Return an instance of LCMSessionTask
     *
     * @param context Context This is the instance to Application or Activity context.
     * @return Instance of the LCMSessionTask.
     */
    public static LCMSessionTask getInstance(Context context) {
        // Only the first caller's application Context is kept. Later calls return the same instance.
        if (mInstance == null) {
            mInstance = new LCMSessionTask(context);
        }
        return mInstance;
    }


    public void updateSession(String action, final OnSessionListener onSessionListener) {
        try {
            String baseUrl = AuthApiConst.getUpdateSessionApi();
            Map<String, Object> params = new HashMap<String, Object>();
            // The duration is taken when the request is built, not when it is sent or answered.
            params.put("duration", getSessionDuration());
            params.put("action", action);
            JSONObject jsonParams = new JSONObject(params);
            LCMLog.i(TAG, "updateSession url: " + baseUrl);
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(
                    Method.POST,
                    baseUrl,
                    jsonParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LCMLog.i(TAG, "updateSession response:" + response);
                            // A failed update keeps the old start time, so the next report also
                            // covers the failed interval. For example, a start at 0 s, a failure
                            // at 30 s and a success at 50 s sends 50.
                            durationStartTime = System.currentTimeMillis();
                            onSessionListener.onSuccess(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(TAG, "updateSession error", error);
                            onSessionListener.onError(error);
                        }
                    });
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (LCMException e) {
            LCMLog.e(TAG, "updateSession failed", e);
            onSessionListener.onError(new VolleyError(e));
        }
    }


    /**
     * Posts the credential and capability as one JSON body. Unlike updateSession, it does not
     * restart the duration clock.
     */
    public void createSession(String credential, JSONObject capability, final OnSessionListener onSessionListener) {
        try {
            String baseUrl = AuthApiConst.getCreateSessionApi();
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("credential", credential);
            params.put("capability", capability);
            JSONObject jsonParams = new JSONObject(params);
            LCMLog.i(TAG, "createSession url: " + baseUrl);
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(
                    Method.POST,
                    baseUrl,
                    jsonParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LCMLog.i(TAG, "createSession response:" + response);
                            onSessionListener.onSuccess(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(TAG, "createSession error", error);
                            onSessionListener.onError(error);
                        }
                    });
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (LCMException e) {
            LCMLog.e(TAG, "createSession failed", e);
            onSessionListener.onError(new VolleyError(e));
        }

    }

    /**
     * get session duration
     * duration=(currentTimestamp-durationStartTime)/1000
     *
     * @return session duration
     */
    private long getSessionDuration() {
        // Integer division drops the remainder, so 12,999 ms elapsed is reported as 12.
        return (System.currentTimeMillis() - durationStartTime) / 1000;
    }
}
