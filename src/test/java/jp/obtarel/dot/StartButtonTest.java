/*
 * Each test logs in and taps the first start button. Normally the app verifies the LCM access
 * token with the game server, which sets http_session_sid, and the web view then loads
 * /game/start. An emptied session cookie does not stop that. When the server's copy of the token
 * no longer matches, the verify call ends in a network error alert and no start page is loaded.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.CookieManager;

import com.sydelix.g10000003.denacn.R;
import com.sydelix.lcm.sdk.LCMSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.State;
import support.App;

/** Start verifies the LCM token with the game server, then the web view loads its start page. */
@RunWith(RobolectricTestRunner.class)
public class StartButtonTest {

	@Test
	public void startVerifiesTokenAndLoadsStartPage() {
		Dot dot = Game.login().get();
		String host = App.server().gameHost();
		dot.findViewById(R.id.serverstart1).performClick();
		App.until(() -> ("http://" + host + "/game/start").equals(Game.lastLoaded()));
		assertTrue(CookieManager.getInstance().getCookie(host).contains("http_session_sid="));
	}

	@Test
	public void emptiedSessionCookieStillStarts() {
		Dot dot = Game.login().get();
		String host = App.server().gameHost();
		// Sets the session cookie with nothing after the equals sign before the tap.
		CookieManager.getInstance().setCookie(host, "http_session_sid=");
		dot.findViewById(R.id.serverstart1).performClick();
		App.until(() -> ("http://" + host + "/game/start").equals(Game.lastLoaded()));
	}

	@Test
	public void revokedTokenShowsLoginErrorAlert() {
		Dot dot = Game.login().get();
		// Changing the token stored for the logged-in user on the server makes the app's token
		// stale without touching the app.
		for (State.LcmUser u : App.server().state.users.values()) {
			if (LCMSDK.getAccessToken().equals(u.accessToken)) {
				u.accessToken = "revoked";
			}
		}
		int verifies = Game.count("POST game:/api/oauth/verify");
		dot.findViewById(R.id.serverstart1).performClick();
		App.until(() -> Game.count("POST game:/api/oauth/verify") > verifies
				&& ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络错误", shadowOf(alert).getTitle().toString());
		// The start page must not have been loaded after the failed verify.
		assertNotEquals("http://" + App.server().gameHost() + "/game/start", Game.lastLoaded());
	}
}
