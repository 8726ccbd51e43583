/*
 * Sends the device push token to the server as a JSON POST and reports the outcome through an
 * OnUploadToken callback. The single instance resolves the host domain once, in its constructor.
 * uploadDeviceToken appends the token path to that domain, wraps the token in a one-field JSON
 * body and hands the request to VolleyManager; the request's listeners forward the response, or
 * the error message, to the callback. A failure while building the body goes to onError at once,
 * before any request exists.
 */
package com.sydelix.lcm.sdk.push;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.http.LCMJsonObjectRequest;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.sdk.HostConfig;
import com.sydelix.lcm.sdk.LCMLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传Device Token
 */
public class UploadTokenTask {
    private static String TAG = UploadTokenTask.class.getSimpleName();
    private static UploadTokenTask mInstance;
    private Application mApplication;
    private String domain;

    private final static String API_UPLOAD_DEVICE_TOKEN_API = "/notification/token";

    private UploadTokenTask(Application application) {
        this.mApplication = application;
        // If HostConfig throws, the error is only logged and domain stays null, so construction
        // still completes.
        try {
            domain = HostConfig.getInstance().getDomain();
        } catch (LCMException e) {
            e.printStackTrace();
            LCMLog.e(TAG, e.getMessage(), e);
        }
    }

    public static UploadTokenTask getInstance(Application application) {
        // The Application passed on the first call is the one kept; later arguments are ignored
        // while the instance exists.
        if (null == mInstance) {
            mInstance = new UploadTokenTask(application);
        }
        return mInstance;
    }


    /**
     * 上传设备token到服务器
     */
    public void uploadDeviceToken(String deviceToken, final OnUploadToken callback) {
        try {
            // The URL is domain followed by "/notification/token", and the body is {"deviceToken":
            // deviceToken}.
            String url = domain + API_UPLOAD_DEVICE_TOKEN_API;
            JSONObject requestBody = new JSONObject();
            requestBody.put("deviceToken", deviceToken);
            LCMLog.d(TAG, "uploadDeviceToken. \nurl: " + url + "\nrequestBody: " + requestBody);

            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, url, requestBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LCMLog.d(TAG, "uploadDeviceToken success. response: " + response);
                            callback.onSuccess(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LCMLog.e(TAG, "uploadDeviceToken error", error);
                    // Only the error's message text reaches the caller; the full VolleyError is
                    // logged here.
                    callback.onError(error.getMessage());
                }
            });

            VolleyManager.getInstance(mApplication).onRunHttp(request);

        } catch (JSONException e) {
            String msg = "uploadDeviceToken error. errorMsg=" + e.getMessage();
            LCMLog.e(TAG, msg, e);
            callback.onError(e.getMessage());
        }
    }

    public interface OnUploadToken {
        public void onSuccess(JSONObject response);

        public void onError(String msg);
    }


}
