/*
 * Routes the SDK's HTTP traffic and image loads through one shared Volley queue and image loader.
 * getInstance creates the instance on first use and keeps the context from that call. Each
 * onRunHttp overload stamps headers onto the request: a bearer token read fresh from the provider
 * and a Secret header built as the Base64 of an MD5 hash. It then logs the request with those two
 * headers masked, applies a 5 s timeout with one retry, and enqueues it. loadImage hands URLs to
 * the ImageLoader, which shares the same queue.
 */
package com.sydelix.lcm.store.dena.cn.http;

import android.content.Context;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.DenaStoreCnProvider;
import com.sydelix.lcm.store.dena.cn.util.Base64Algo;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class VolleyManager {
    private static final String TAG = VolleyManager.class.getSimpleName();
    private Context mContext;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    /**
     * Created by the first getInstance call and then reused for the life of the process.
     */
    private static VolleyManager instance = null;

    /**
     * 请求的tag
     */
    public static final String REQUEST_TAG = "request_tag";

    private static final int RATE = 8;
    private static final float BACKOFF_MULT = 1f;
    /**
     * Initial timeout in milliseconds; with BACKOFF_MULT 1 and MAX_RETRY 1, Volley's
     * DefaultRetryPolicy grows the timeout to 5000 + 5000 * 1 = 10000 ms for the single retry.
     */
    private static final int SOCKET_TIMEOUT = 5000;
    private static final int MAX_RETRY = 1;

    /** 请求的头部中的一些字段 */
    private static final String AUTHORIZATION = "Authorization";
    private static final String SECRET = "Secret";
    private static final String SECRET_STRING = "SECRET_STRING_PLACEHOLDER";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String Accept = "Accept";

    /**
     * The context from the first call is the one kept; contexts passed on later calls are ignored.
     */
    public static VolleyManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    private VolleyManager(Context context) {
        mContext = context;
        // Passing a null HTTP stack lets Volley pick its default stack; newRequestQueue also
        // starts the queue's dispatcher threads.
        mRequestQueue = Volley.newRequestQueue(context, null);
        // The loader issues its image requests on the same queue and looks up and stores bitmaps
        // through the ImageCache passed here.
        mImageLoader = new ImageLoader(mRequestQueue, new ImageCache());
        DenaStoreCnLog.i(TAG, "VolleyManager initialized");
    }

    public RequestQueue getRequestQueue() {
        return this.mRequestQueue;
    }

    /**
     * Shared across calls and created lazily by encode2Base64; it is only touched inside that
     * synchronized method.
     */
    private static MessageDigest digest = null;

    /**
     * Hashes the UTF-8 bytes of the input with MD5 and Base64-encodes the 16-byte digest; digest()
     * also resets the shared MessageDigest, so the next call starts from a clean state.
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
        return Base64Algo.encode(digest.digest());
    }

    /**
     * 得到访问令牌
     * 
     * @return String
     */
    private String getAccessToken() {
        // Read on every call, so a token updated on the provider is used by the next request
        // without rebuilding anything.
        return DenaStoreCnProvider.mAccessToken;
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
        // The input is a constant, so every request carries the same Secret value, recomputed each
        // time.
        request.setHeader(SECRET, encode2Base64(SECRET_STRING));
        DenaStoreCnLog.d(TAG,"================================================");
        try {
            DenaStoreCnLog.d(TAG, "request--doHttpRequest headers/Accept:" + request.getHeaders().get(Accept));
            DenaStoreCnLog.d(TAG, "request--doHttpRequest headers/Content-Type:" + request.getHeaders().get(CONTENT_TYPE));
            DenaStoreCnLog.d(TAG, "request--doHttpRequest headers/Authorization:***");
            DenaStoreCnLog.d(TAG, "request--doHttpRequest headers/Secret:***");
            // getMethod yields null for anything other than GET or POST, so such requests log
            // "method: null".
            DenaStoreCnLog.d(TAG, "request--doHttpRequest method: " + getMethod(request));
            DenaStoreCnLog.d(TAG, "request--doHttpRequest url: " + request.getUrl());
            // 超时5秒，最多重试一次
            request.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT, MAX_RETRY, BACKOFF_MULT));

            getRequestQueue().add(request);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while logging or enqueuing is printed and rethrown as this unchecked
            // exception, so callers never see the original exception type.
            throw new IllegalArgumentException("Unable to encode http parameters.");
        }
        DenaStoreCnLog.d(TAG,"================================================");
    }

    /**
     * 即时请求
     *
     * @param request
     */
    public void onRunHttp(LCMJsonObjectRequest request ) {
        request.setHeader(Accept, "application/json");
        request.setHeader(AUTHORIZATION, "Bearer " + getAccessToken());
        request.setHeader(SECRET, encode2Base64(SECRET_STRING));
        DenaStoreCnLog.d(TAG,"================================================");
        try {
            DenaStoreCnLog.d(TAG, "request--doHttpRequest headers/Accept:" + request.getHeaders().get(Accept));
            DenaStoreCnLog.d(TAG, "request--doHttpRequest headers/Content-Type:" + request.getBodyContentType());
            DenaStoreCnLog.d(TAG, "request--doHttpRequest headers/Authorization:***");
            DenaStoreCnLog.d(TAG, "request--doHttpRequest headers/Secret:***");
            String method = getMethod(request);
            DenaStoreCnLog.d(TAG, "request--doHttpRequest method: " + method);
            DenaStoreCnLog.d(TAG, "request--doHttpRequest url: " + request.getUrl());
            if("POST".equals(method)){
                // new String(byte[]) decodes with the platform default charset, so this line
                // affects only how the body appears in the log.
                DenaStoreCnLog.d(TAG, "request--doHttpRequest body: " + new String(request.getBody()));
            }
            // 超时5秒，最多重试一次
            request.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT, MAX_RETRY, BACKOFF_MULT));

            getRequestQueue().add(request);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Unable to encode http parameters.");
        }
        DenaStoreCnLog.d(TAG,"================================================");
    }

    /**
     * Zero for both placeholder ids tells Volley's listener to set no image while loading or on
     * error, so the ImageView keeps its current content until a bitmap arrives.
     */
    public void loadImage(String requestUrl, ImageView imageView) {
        if (mImageLoader != null)
            mImageLoader.get(requestUrl, ImageLoader.getImageListener(imageView, 0, 0));
    }

    /**
     * Maps Volley's method constants to their names; any other method, such as PUT or DELETE,
     * returns null.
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
