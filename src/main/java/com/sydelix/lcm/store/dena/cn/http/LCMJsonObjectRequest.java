/*
 * Volley JSON request that carries its own header map. getHeaders returns that map as it stands,
 * so the headers Volley takes from this request are exactly those added through setHeader. They
 * must be added before the request is queued, and setting a name twice keeps the last value.
 */
package com.sydelix.lcm.store.dena.cn.http;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * JSON request to the D-Store whose headers VolleyManager sets.
 */
public class LCMJsonObjectRequest extends JsonObjectRequest {

    private Map<String, String> headers = new HashMap<String, String>();

    public LCMJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }
}
