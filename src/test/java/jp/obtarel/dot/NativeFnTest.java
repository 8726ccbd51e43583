/*
 * After login, sends the page's nativefn commands one at a time, each with its own callback id.
 * Each reply is read by Game.reply from the javascript callCallback that the app loads into the
 * web view. Commands that send no reply are checked by their effect instead: a new server event
 * request, a visible floating button, or a started customer-service activity.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.ralnevan.android.sphybrid.widgets.WGFImageButton;
import com.sydelix.lcm.customerserviceprovider.views.CsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.App;

/** The page's nativefn commands get their replies through the engine's web-view timer. */
@RunWith(RobolectricTestRunner.class)
public class NativeFnTest {

	@Test
	public void pageCommandsReplyOrAct() throws Exception {
		Dot dot = Game.login().get();

		Game.nativefn("clientInfo{\"callback\":\"1\"}");
		JSONObject info = new JSONObject(Game.reply(1));
		assertEquals("1", info.getString("verCode"));
		assertEquals("1.0", info.getString("verName"));

		Game.nativefn("checkInstalled{\"packageName1\":\"" + dot.getPackageName()
				+ "\",\"packageName2\":\"\",\"callback\":\"2\"}");
		JSONObject installed = new JSONObject(Game.reply(2));
		assertTrue(installed.getBoolean(dot.getPackageName()));
		assertEquals(false, installed.getBoolean(""));

		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Main";
		// Registers a browser that resolves a VIEW intent for this URL, so the package manager has
		// a handler to find for canOpenExternalURL.
		shadowOf(dot.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")), browser);
		Game.nativefn("canOpenExternalURL{\"url\":\"https://example.com/\",\"callback\":\"3\"}");
		// This reply has an unquoted key and is not strict JSON, so it is compared as text.
		assertEquals("{canOpen:true}", Game.reply(3));

		Game.nativefn("isNetworkEnable{\"callback\":\"4\"}");
		assertEquals("{ \"isConnected\":true}", Game.reply(4));

		Game.nativefn("webViewInfo{\"callback\":\"5\"}");
		assertTrue(new JSONObject(Game.reply(5)).has("callState"));

		// Counted first so the wait below needs a new event request rather than one sent earlier.
		int events = Game.count("POST /rest/event/");
		Game.nativefn("createRole{\"roleId\":\"r1\",\"roleName\":\"张三\",\"createRoleTime\":\"1700000000\"}");
		App.until(() -> Game.count("POST /rest/event/") > events);

		Game.nativefn("setRalnevanButtonVisible{\"visible\":\"true\"}");
		// This command sends no reply, so the test idles before looking for the button in the game
		// frame.
		App.idle(300);
		assertEquals(View.VISIBLE, Game.find(dot.getGameViewController().getFrameView(), WGFImageButton.class).getVisibility());

		Game.nativefn("openMaillURL{\"url\":\"mailto:cs@example.com\"}");
		App.idle(300);
		Intent cs = shadowOf(dot.getApplication()).getNextStartedActivity();
		assertEquals(CsActivity.class.getName(), cs.getComponent().getClassName());
	}
}
