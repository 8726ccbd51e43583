/*
 * Logs in and checks the ci_systemname cookie on the game host. It then sets a persistent_ cookie
 * and has the app save it into cookies.json in its files dir through syncPersistentCookie. Finally
 * it logs out through ralnevanLogout and expects both the persistent cookie and the ci_ cookie on
 * the host again.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import support.App;

/** The game's persistent_* cookies are saved and come back after a logout; ci_* cookies are set. */
@RunWith(RobolectricTestRunner.class)
public class CookieTest {

	@Test
	public void persistentCookiesSurviveLogout() throws Exception {
		Dot dot = Game.login().get();
		String host = App.server().gameHost();
		CookieManager cookies = CookieManager.getInstance();
		assertTrue(cookies.getCookie(host).contains("ci_systemname=Android"));

		cookies.setCookie(host, "persistent_hero=7; path=/");
		Game.nativefn("syncPersistentCookie{}");
		App.idle(100);
		File saved = new File(dot.getFilesDir(), "cookies.json");
		// The file holds JSON keyed by cookie name, so the check looks for the name and value as
		// one JSON pair.
		assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("\"persistent_hero\":\"7\""));

		Game.nativefn("ralnevanLogout{}");
		App.idle(100);
		// Both cookies are read from the CookieManager after the logout has run, so each must be
		// on the host at that point.
		assertTrue(cookies.getCookie(host).contains("persistent_hero=7"));
		assertTrue(cookies.getCookie(host).contains("ci_systemname=Android"));
	}
}
