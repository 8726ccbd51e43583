/*
 * Sends JSON requests through one Volley queue built on the application context. onRunHttp stamps
 * each request with Accept, a Bearer token read by reflection from the host Application and a
 * Secret header hashed from a fixed string, then logs it, applies the retry policy and enqueues
 * it. The static MessageDigest is shared by all calls and guarded by the class lock.
 */
package com.sydelix.lcm.socialprovider.cellphone.http;

import android.app.Application;
import android.content.Context;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.sydelix.lcm.socialprovider.cellphone.SPLog;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Holds one Volley request queue per process; every request sent through onRunHttp gets the same
 * auth headers and the same retry policy.
 */
public class VolleyManager {
    private static final String TAG = VolleyManager.class.getSimpleName();
    private Context mContext;
    private RequestQueue mRequestQueue;
    private static VolleyManager instance = null;

    private static final float BACKOFF_MULT = 1f;
    private static final int SOCKET_TIMEOUT = 5000;
    private static final int MAX_RETRY = 1;

    /** 请求的头部中的一些字段 */
    private static final String AUTHORIZATION = "Authorization";
    private static final String SECRET = "Secret";
    private static final String SECRET_STRING = "YOUR_SECRET";
    private static final String Accept = "Accept";

    public static VolleyManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    private VolleyManager(Context context) {
        // The application context keeps the singleton from holding the Activity given to the first
        // getInstance call; later calls ignore their argument.
        mContext = context.getApplicationContext();
        // A null stack lets Volley choose its default HTTP stack.
        mRequestQueue = Volley.newRequestQueue(mContext, null);
        SPLog.i(TAG, "VolleyManager initialized");
    }

    public RequestQueue getRequestQueue() {
        return this.mRequestQueue;
    }

    private static MessageDigest digest = null;

    // MD5 of the input, Base64-encoded
    private final static synchronized String encode2Base64(String original) {
        // The digest is created once and reused; digest() resets it after hashing, so each call
        // hashes only its own input, and the method is synchronized because the digest is shared.
        if (null == digest) {
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        try {
            digest.update(original.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The 16 MD5 bytes become 24 Base64 characters; NO_WRAP keeps them on one line, as a
        // header value needs.
        return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
    }

    /**
     * 得到访问令牌: the host Application's public getAccessToken(), or null.
     */
    private String getAccessToken() {
        String token = null;
        // mContext is the application context, so this casts to the host's Application class.
        Application app = (Application) mContext;
        try {
            // Looks up a public no-argument getAccessToken on the concrete Application class; if
            // it is absent or throws, the error is logged and null is returned.
            Method method = app.getClass().getMethod("getAccessToken");
            token = (String) method.invoke(app);
        } catch (Exception e) {
            SPLog.e(TAG, "getAccessToken error.", e);
        }
        return token;
    }

    /**
     * 即时请求
     *
     * @param request
     */
    public void onRunHttp(SPJsonObjectRequest request) {
        request.setHeader(Accept, "application/json");
        // A null token gives the header value "Bearer null".
        request.setHeader(AUTHORIZATION, "Bearer " + getAccessToken());
        request.setHeader(SECRET, encode2Base64(SECRET_STRING));
        SPLog.d(TAG, "================================================");
        try {
            // getHeaders returns the map filled above, so this logs the Accept value just set; the
            // Authorization and Secret values are never logged.
            SPLog.d(TAG, "request--doHttpRequest headers/Accept:" + request.getHeaders().get(Accept));
            SPLog.d(TAG, "request--doHttpRequest headers/Content-Type:" + request.getBodyContentType());
            SPLog.d(TAG, "request--doHttpRequest headers/Authorization:***");
            SPLog.d(TAG, "request--doHttpRequest headers/Secret:***");
            // null for any method other than GET and POST, so only POST bodies are logged.
            String method = getMethod(request);
            SPLog.d(TAG, "request--doHttpRequest method: " + method);
            SPLog.d(TAG, "request--doHttpRequest url: " + request.getUrl());
            if ("POST".equals(method)) {
                SPLog.d(TAG, "request--doHttpRequest body: " + new String(request.getBody()));
            }
            // 超时5秒，最多重试一次
            request.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT, MAX_RETRY, BACKOFF_MULT));

            // The policy above gives the first try 5000 ms and allows one retry; with multiplier 1
            // Volley adds the current timeout again, so the retry waits 10000 ms. add returns at
            // once and the response arrives later through the request's listeners.
            getRequestQueue().add(request);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while logging or queuing, including AuthFailureError from getHeaders,
            // surfaces as this unchecked exception; if it happens before add, the request is not
            // queued.
            throw new IllegalArgumentException("Unable to encode http parameters.");
        }
        SPLog.d(TAG, "================================================");
    }

    private String getMethod(Request<?> request) {
        String method = null;
        switch (request.getMethod()) {
            case Request.Method.GET:
                method = "GET";
                break;
            case Request.Method.POST:
                method = "POST";
                break;
        }
        return method;
    }
}
