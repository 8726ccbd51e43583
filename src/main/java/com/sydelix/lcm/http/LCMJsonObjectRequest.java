/*
 * Volley JsonObjectRequest whose getHeaders returns its own header map, so the request carries
 * exactly the headers given through setHeader and no others.
 */
package com.sydelix.lcm.http;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * JSON request of the LCM SDK; VolleyManager sets its headers before queueing it.
 */
public class LCMJsonObjectRequest extends JsonObjectRequest {

    private Map<String, String> mHeaders = new HashMap<String, String>();

    public LCMJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    /**
     * A second call with the same name replaces the earlier value.
     */
    public void setHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }
}
