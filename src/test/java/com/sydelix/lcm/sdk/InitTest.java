/*
 * Drives LCMSDK.init against the test server and checks what it keeps. It checks the store info
 * map and product id left on the application, the error handed to the listener when /auth/init
 * fails, and the host HostConfig picks from appinfo's sandbox and env. Each test begins in a fresh
 * process through Sdk.activity. The After hook clears the server's failure switch so one test's
 * 503 cannot reach the next.
 */
package com.sydelix.lcm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.sdk.authorize.LCMAuthorizationTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import support.App;

/** Start-up as the SDK does it: LCMSDK.init asks the platform's /auth/init and keeps its answer. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {

	@After
	public void clear() {
		App.admin("lcm_init_fail", null);
	}

	@Test
	public void initKeepsTheStoreThePlatformNames() {
		Events ev = new Events();
		Activity a = Sdk.activity();
		// The count is taken before init so the check holds however many /auth/init requests
		// earlier setup made; exactly one more is expected.
		int asked = Sdk.count("GET /auth/init");
		LCMSDK.init(a, ev);
		LCMApplication app = (LCMApplication) a.getApplication();
		// init answers asynchronously, so the test waits for the store map before reading it.
		App.until(() -> app.getStoreInfoMap() != null);
		assertEquals(asked + 1, Sdk.count("GET /auth/init"));
		assertEquals("dena_store_cn", app.getStoreInfoMap().get("apiProvider"));
		assertEquals("denacn", app.getStoreInfoMap().get("storeType"));
		assertEquals("g10000003", app.getProductId());
		assertNull(ev.initError);
	}

	@Test
	public void initErrorCarriesTheHttpStatus() {
		// Makes the server answer /auth/init with HTTP 503; that status must reach the listener as
		// the error's code.
		App.admin("lcm_init_fail", "503");
		Events ev = new Events();
		LCMSDK.init(Sdk.activity(), ev);
		App.until(() -> ev.initError != null);
		assertEquals(503, ev.initError.getErrorCode());
		assertEquals(LCMError.ErrorType.AUTH_STORE_TYPE_ERROR, ev.initError.getErrorType());
	}

	@Test
	public void hostFollowsAppinfoSandboxAndEnv() throws Exception {
		Activity a = Sdk.activity();
		LCMApplication app = (LCMApplication) a.getApplication();
		// The test relies on loadAppInfo handing back the map init reads, so these puts steer the
		// host chosen by the next init.
		app.loadAppInfo(a).put("sandbox", "true");
		app.loadAppInfo(a).put("env", "stage");
		LCMSDK.init(a, new Events());
		assertEquals("https://sandbox-ap-stage.example", HostConfig.getInstance().getDomain());
		assertTrue(LCMSDK.isSandbox());

		app.loadAppInfo(a).put("sandbox", "false");
		app.loadAppInfo(a).put("env", "Stage");
		LCMSDK.init(a, new Events());
		// only the exact names dev/live/stage are kept; anything else is live
		assertEquals("https://product-ap-live.example", HostConfig.getInstance().getDomain());
	}

	/** The platform's task keeps the application, not the activity it was first given. */
	@Test
	public void authorizationTaskKeepsNoActivity() {
		Activity a = Sdk.activity();
		// Reads the private field mContext by reflection, so renaming that field breaks this test
		// even if the behaviour is unchanged.
		assertFalse(ReflectionHelpers.getField(LCMAuthorizationTask.getInstance(a), "mContext") instanceof Activity);
	}
}
