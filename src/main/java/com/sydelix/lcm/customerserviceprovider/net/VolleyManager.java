/*
 * Owns one Volley request queue for the process and prepares requests before queuing them. Each
 * onRunHttp overload first stamps a JSON Accept header, a Bearer Authorization value fetched by
 * reflection from the host Application, and a Secret header holding the Base64 MD5 of a fixed
 * string. It then logs the request with the credentials redacted, sets a retry policy and enqueues
 * it. getInstance must be called with a context before any use, and the first context passed is
 * the one kept.
 */
package com.sydelix.lcm.customerserviceprovider.net;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.sydelix.lcm.customerserviceprovider.CSLog;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class VolleyManager {

    private static final String TAG = VolleyManager.class.getSimpleName();

    /**
     * With Volley's DefaultRetryPolicy, each retry grows the timeout by itself times this
     * multiplier, so a 5000 ms first attempt is followed by a 10000 ms retry.
     */
    private static final float BACKOFF_MULT = 1.0f;
    private static final int SOCKET_TIMEOUT = 5000;

    /**
     * Divisor for the memory class read in the constructor; for example, a 256 MB class gives 32.
     */
    private static final int RATE = 8;
    private static final String CONTENT_TYPE = "Content-Type";
    public static final String REQUEST_TAG = "request_tag";

    private static final String Accept = "Accept";
    private static final String AUTHORIZATION = "Authorization";
    private static final String SECRET = "Secret";
    private static final String SECRET_STRING = "YOUR_SECRET";

    private Context mContext;
    private RequestQueue mRequestQueue;

    private static VolleyManager instance;
    private static final int MAX_RETRY = 1;

    /**
     * The application context is kept for the singleton's lifetime, so no Activity is held; later
     * arguments are ignored.
     */
    private VolleyManager(Context context) {
        mContext = context.getApplicationContext();
        mRequestQueue = Volley.newRequestQueue(context, null);
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int max =activityManager.getMemoryClass() /RATE;
        CSLog.i(TAG, "VolleyManager initialized");
    }


    public static VolleyManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * A single MessageDigest is reused across calls. encode2Base64 is synchronized because the
     * digest keeps state between update and digest.
     */
    private static MessageDigest digest = null;

    // MD5 of the input, Base64-encoded
    private static final synchronized String encode2Base64(String origin) {
        if (null == digest) {
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        try {
            digest.update(origin.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // digest() both returns the hash and resets the digest, so the next call starts from an
        // empty state.
        byte[] md5 = digest.digest();
        return Base64Algo.encode(md5);
    }


    // The host Application is expected to expose a public getAccessToken() method
    private String getAccessToken() {
        // Any reflection failure, including a missing method or a non-String return, is logged and
        // leaves the token null.
        String token = null;
        Application app = (Application) mContext;
        Class<?> appClass = app.getClass();
        Method method;
        try {
            method = appClass.getMethod("getAccessToken", new Class[]{});
            token = (String) method.invoke(app, new Object[]{});
        } catch (Exception e) {
            CSLog.e(TAG, "getAccessToken error.", e);
        }

        return token;
    }


    /**
     * String-request path. Content-Type is set as an explicit header here, whereas the JSON
     * overload only logs it from getBodyContentType.
     */
    public void onRunHttp(LCMStringRequest request) {

        request.setHeader(Accept, "application/json");
        request.setHeader(CONTENT_TYPE, "application/json; charset=UTF-8");
        // The token is read by reflection on every request, so a token refreshed in the
        // Application is picked up by the next request.
        request.setHeader(AUTHORIZATION, "Bearer " + getAccessToken());
        request.setHeader(SECRET, encode2Base64(SECRET_STRING));

        CSLog.d(TAG, "================================================");

        try {
            CSLog.d(TAG, "request--doHttpRequest headers/" + Accept + ":" + request.getHeaders().get(Accept));
            CSLog.d(TAG, "request--doHttpRequest headers/" + CONTENT_TYPE + ":" + request.getHeaders().get(CONTENT_TYPE));
            CSLog.d(TAG, "request--doHttpRequest headers/" + AUTHORIZATION + ":<redacted>");

            CSLog.d(TAG, "request--doHttpRequest headers/" + SECRET + ":<redacted>");
            CSLog.d(TAG, "request--doHttpRequest method: " + getMethod(request));
            CSLog.d(TAG, "request--doHttpRequest url: " + request.getUrl());
            // Headers and the retry policy are set before add, because the queue may dispatch the
            // request on its worker threads as soon as it is added.
            request.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT, MAX_RETRY, BACKOFF_MULT));
            getRequestQueue().add(request);
        } catch (Exception e) {
            // Any exception while logging or enqueuing reaches the caller as
            // IllegalArgumentException; the original is only printed.
            e.printStackTrace();
            throw new IllegalArgumentException("Unable to encode http parameters.");
        }

        CSLog.d(TAG, "================================================");

    }

    public void onRunHttp(CsJsonObjectRequest request) {

        request.setHeader(Accept, "application/json");
        request.setHeader(AUTHORIZATION, "Bearer " + getAccessToken());
        request.setHeader(SECRET, encode2Base64(SECRET_STRING));

        CSLog.d(TAG, "================================================");

        try {
            CSLog.d(TAG, "request--doHttpRequest headers/" + Accept + ":" + request.getHeaders().get(Accept));
            CSLog.d(TAG, "request--doHttpRequest headers/" + CONTENT_TYPE + ":" + request.getBodyContentType());
            CSLog.d(TAG, "request--doHttpRequest headers/" + AUTHORIZATION + ":<redacted>");

            CSLog.d(TAG, "request--doHttpRequest headers/" + SECRET + ":<redacted>");
            CSLog.d(TAG, "request--doHttpRequest method: " + getMethod(request));
            CSLog.d(TAG, "request--doHttpRequest url: " + request.getUrl());
            // getBody is decoded with the platform default charset, only for this log line.
            CSLog.d(TAG, "request--doHttpRequest body: " + new String(request.getBody()));
            request.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT, MAX_RETRY, BACKOFF_MULT));
            getRequestQueue().add(request);
        
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Unable to encode http parameters.");
        }

        CSLog.d(TAG, "================================================");

    }

    /**
     * Returns null for any method other than GET or POST, which the callers then log as the text
     * null.
     */
    private String getMethod(Request<?> request) {
        String methodName = null;

        if (request.getMethod() == Request.Method.GET) {
            methodName = "GET";

        } else if (request.getMethod() == Request.Method.POST) {
            methodName = "POST";
        }
        return methodName;
    }
}
