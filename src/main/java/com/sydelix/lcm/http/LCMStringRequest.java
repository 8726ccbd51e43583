/*
 * Volley StringRequest fixed to GET that returns its own header map, so only headers added through
 * setHeader are sent.
 */
package com.sydelix.lcm.http;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * GET request of the LCM SDK; VolleyManager sets its headers
 * before queueing it.
 */
public class LCMStringRequest extends StringRequest {

    private Map<String, String> mHeaders = new HashMap<String, String>();

    public LCMStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The method is always GET; this class has no way to choose another.
        super(Method.GET, url, listener, errorListener);
    }

    public void setHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }

}
