/*
 * Sends the SDK's HTTP calls through one Volley request queue, built on the first getInstance call
 * with that call's context; contexts passed later are ignored. Each onRunHttp overload adds a JSON
 * Accept header, a Bearer token fetched from LCMSDK at send time and a Secret header from
 * encode2Base64. It then logs the request at debug level with both credentials masked, sets a
 * fixed retry policy and tag, and queues it. Results reach the listeners the caller gave the
 * request itself.
 */
package com.sydelix.lcm.http;

import android.content.Context;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.LCMSDK;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Holds one Volley request queue per process; every request sent through onRunHttp gets the same
 * auth headers, the same retry policy and the tag REQUEST_TAG.
 */
public class VolleyManager {
    private static final String TAG = VolleyManager.class.getSimpleName();
    private Context mContext;
    private RequestQueue mRequestQueue;
    private static VolleyManager instance = null;

    /**
     * 请求的tag
     */
    public static final String REQUEST_TAG = "request_tag";

    private static final float BACKOFF_MULT = 1f;
    /**
     * Used together in DefaultRetryPolicy: with a multiplier of 1 the timeout grows by its own
     * size on retry, so the first try waits 5000 ms and the single retry 10000 ms.
     */
    private static final int SOCKET_TIMEOUT = 5000;
    private static final int MAX_RETRY = 1;

    /** 请求的头部中的一些字段 */
    private static final String AUTHORIZATION = "Authorization";
    private static final String SECRET = "Secret";
    private static final String SECRET_STRING = "SECRET_STRING_PLACEHOLDER";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String Accept = "Accept";

    public static VolleyManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    private VolleyManager(Context context) {
        mContext = context;
        mRequestQueue = Volley.newRequestQueue(context, null);
        LCMLog.i(TAG, "VolleyManager initialized");
    }

    public RequestQueue getRequestQueue() {
        return this.mRequestQueue;
    }

    private static MessageDigest digest = null;

    /**
     * Synchronized because the static digest holds state between update and digest, so two threads
     * interleaving here would mix their inputs into one hash.
     */
    private final static synchronized String encode2Base64(String original) {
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
        // digest() also resets the MessageDigest, so each call hashes only its own input; the
        // result is the Base64 encoding of the 16-byte MD5 value.
        return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
    }

    /**
     * 得到访问令牌: the LCM access token of the current login.
     * 
     * @return String
     */
    private String getAccessToken() {
        // Read on every request, so a token that changes after login is picked up by the next call
        // with no rebuilding of the manager.
        String accessToken = LCMSDK.getAccessToken();
        return accessToken;
    }

    /**
     * 即时请求
     * 
     * @param request
     */
    public void onRunHttp(LCMStringRequest request ) {
        request.setHeader(Accept, "application/json");//响应的格式是json
        request.setHeader(CONTENT_TYPE, "application/json; charset=UTF-8");//下面一并回发送字符集为utf-8
        request.setHeader(AUTHORIZATION, "Bearer " + getAccessToken());
        // The Secret value depends only on the constant SECRET_STRING, so every request carries
        // the same header even though it is rehashed on each call.
        request.setHeader(SECRET, encode2Base64(SECRET_STRING));
        LCMLog.d(TAG,"================================================");
        try {
            // getHeaders is declared to throw AuthFailureError, hence the try around logging and
            // queueing. Any exception here becomes an IllegalArgumentException, and the request is
            // then never added to the queue.
            LCMLog.d(TAG, "request--doHttpRequest headers/Accept:" + request.getHeaders().get(Accept));
            LCMLog.d(TAG, "request--doHttpRequest headers/Content-Type:" + request.getHeaders().get(CONTENT_TYPE));
            LCMLog.d(TAG, "request--doHttpRequest headers/Authorization:***");
            LCMLog.d(TAG, "request--doHttpRequest headers/Secret:***");
            LCMLog.d(TAG, "request--doHttpRequest method: " + getMethod(request));
            LCMLog.d(TAG, "request--doHttpRequest url: " + request.getUrl());
            // 超时5秒，最多重试一次
            request.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT, MAX_RETRY, BACKOFF_MULT));
            // The shared tag lets a caller drop every pending SDK request at once with
            // RequestQueue.cancelAll(REQUEST_TAG).
            request.setTag(REQUEST_TAG);

            getRequestQueue().add(request);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Unable to encode http parameters.");
        }
        LCMLog.d(TAG,"================================================");
    }

    /**
     * 即时请求
     *
     * @param request
     */
    public void onRunHttp(LCMJsonObjectRequest request ) {
        // Unlike the string overload, no Content-Type header is set here; the content type comes
        // with the body, and the log below prints what getBodyContentType reports.
        request.setHeader(Accept, "application/json");
        request.setHeader(AUTHORIZATION, "Bearer " + getAccessToken());
        request.setHeader(SECRET, encode2Base64(SECRET_STRING));
        LCMLog.d(TAG,"================================================");
        try {
            LCMLog.d(TAG, "request--doHttpRequest headers/Accept:" + request.getHeaders().get(Accept));
            LCMLog.d(TAG, "request--doHttpRequest headers/Content-Type:" + request.getBodyContentType());
            LCMLog.d(TAG, "request--doHttpRequest headers/Authorization:***");
            LCMLog.d(TAG, "request--doHttpRequest headers/Secret:***");
            String method = getMethod(request);
            LCMLog.d(TAG, "request--doHttpRequest method: " + method);
            LCMLog.d(TAG, "request--doHttpRequest url: " + request.getUrl());
            // Only POST bodies are logged. getMethod returns null for any method other than GET
            // and POST, so such requests log null as their method and no body.
            if("POST".equals(method)){
                LCMLog.d(TAG, "request--doHttpRequest body: " + new String(request.getBody()));
            }
            // 超时5秒，最多重试一次
            request.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT, MAX_RETRY, BACKOFF_MULT));
            request.setTag(REQUEST_TAG);

            getRequestQueue().add(request);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Unable to encode http parameters.");
        }
        LCMLog.d(TAG,"================================================");
    }

    /**
     * Turns Volley's method constant into a name for the log lines only; it has no effect on what
     * is sent.
     */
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
