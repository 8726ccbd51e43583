package com.sydelix.lcm.customerserviceprovider.net;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * A GET StringRequest whose headers are set one by one through setHeader (VolleyManager adds the
 * common ones) and sent as they are.
 */
public class LCMStringRequest extends StringRequest {
    private Map<String, String> headers = new HashMap<String, String>();

    public LCMStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }
}
