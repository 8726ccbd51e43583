/*
 * Volley string request that carries its own header map. getHeaders returns the map as it stands,
 * so the request carries only headers added through setHeader before queueing. A repeated name
 * keeps its last value.
 */
package com.sydelix.lcm.store.dena.cn.http;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * String request to the D-Store whose headers VolleyManager sets.
 */
public class LCMStringRequest extends StringRequest {

    private Map<String, String> headers = new HashMap<String, String>();

    public LCMStringRequest(int method, String url, Response.Listener<String> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }
}
