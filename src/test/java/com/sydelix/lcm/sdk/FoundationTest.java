/*
 * Checks two things under Robolectric: the appinfo map the application loads from its own package,
 * and how LCMError turns a Volley failure into a code, a message and a type. The first test reads
 * region, sandbox, env and appVersion as strings. The second wraps a 409 JSON response in a
 * ServerError, and an IOException in a NoConnectionError that has no response, then compares what
 * each error reports.
 */
package com.sydelix.lcm.sdk;

import static org.junit.Assert.assertEquals;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.sydelix.lcm.LCMApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/** What the SDK rests on: the app's raw appinfo and the error it makes of a failed request. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

	@Test
	public void appinfoOfTheApk() {
		// The Robolectric application is cast to LCMApplication, so the test configuration must
		// make that the app's class, or this line throws ClassCastException.
		LCMApplication app = (LCMApplication) RuntimeEnvironment.getApplication();
		Map<String, String> info = app.loadAppInfo(app);
		assertEquals("AP", info.get("region"));
		assertEquals("false", info.get("sandbox"));
		assertEquals("live", info.get("env"));
		assertEquals("1.0", info.get("appVersion"));
	}

	@Test
	public void errorOfAFailedRequest() {
		// The body's message field is expected back from getErrorMsg, so a UTF-8 JSON body with
		// non-ASCII text also checks that the charset in Content-Type is honoured.
		byte[] body = "{\"message\":\"冻结\"}".getBytes(StandardCharsets.UTF_8);
		NetworkResponse response = new NetworkResponse(409, body,
				Collections.singletonMap("Content-Type", "application/json; charset=utf-8"), false);
		LCMError e = new LCMError(new ServerError(response), LCMError.ErrorType.AUTH_SESSION_ERROR);
		assertEquals(409, e.getErrorCode());
		assertEquals("冻结", e.getErrorMsg());
		assertEquals(LCMError.ErrorType.AUTH_SESSION_ERROR, e.getErrorType());

		// With no response to read, the code is expected to be 903 and the message the cause's
		// toString, which for an IOException is its class name, a colon and its text.
		LCMError offline = new LCMError(new NoConnectionError(new IOException("unreachable")),
				LCMError.ErrorType.AUTH_STORE_TYPE_ERROR);
		assertEquals(903, offline.getErrorCode());
		assertEquals("java.io.IOException: unreachable", offline.getErrorMsg());
	}
}
