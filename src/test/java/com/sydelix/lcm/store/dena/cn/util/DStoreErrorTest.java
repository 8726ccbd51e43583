/*
 * Checks how DStoreError derives its code and message from a Volley error. With a network response
 * it takes the HTTP status and the JSON body's message field. With no response, as for a
 * NoConnectionError, it falls back to code 903 and an empty message.
 */
package com.sydelix.lcm.store.dena.cn.util;

import static org.junit.Assert.assertEquals;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** A D-Store error carries the HTTP status and the body's message, or 903 without a response. */
@RunWith(RobolectricTestRunner.class)
public class DStoreErrorTest {

	@Test
	public void codes() {
		byte[] body = "{\"message\":\"credential failed\"}".getBytes(StandardCharsets.UTF_8);
		// The response has empty headers and notModified false, so only the status and the body
		// bear on the result.
		DStoreError refused = new DStoreError(new VolleyError(new NetworkResponse(403, body,
				Collections.<String, String>emptyMap(), false)), DStoreError.DErrorType.AUTH_LOGIN_ERROR);
		assertEquals(403, refused.getErrorCode());
		assertEquals("credential failed", refused.getErrorMsg());

		// A NoConnectionError built with no arguments carries no NetworkResponse, which is what
		// selects the 903 branch.
		DStoreError offline = new DStoreError(new NoConnectionError(), DStoreError.DErrorType.AUTH_LOGIN_ERROR);
		assertEquals(903, offline.getErrorCode());
		assertEquals("", offline.getErrorMsg());
	}
}
