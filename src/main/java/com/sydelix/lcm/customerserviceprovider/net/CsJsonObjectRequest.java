package com.sydelix.lcm.customerserviceprovider.net;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A JsonObjectRequest whose headers are set one by one through setHeader (VolleyManager adds the
 * common ones) and sent as they are.
 */
public class CsJsonObjectRequest extends JsonObjectRequest {
    private Map<String, String> headers = new HashMap<String, String>();

    public CsJsonObjectRequest(int method, String url, JSONObject jsonRequest,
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
