package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.webkit.ConsoleMessage;

import com.ralnevan.android.sphybrid.WGFWebViewClient;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import support.App;

/**
 * A loaded page of the chosen game server gets the sphybrid interfaces and its sphybrid:/// URLs
 * run the commands; an outside page followed in the web view gets neither, nor runs nativefn ones.
 */
@RunWith(RobolectricTestRunner.class)
public class SphybridTest {

	@Test
	public void pageGetsInterfacesAndCommandsRun() {
		Game.login();
		WGFWebView web = Dot.gameViewController.getWebView();
		WGFWebViewClient client = Dot.gameViewController.getWebViewClient();
		String page = "http://" + App.server().gameHost() + "/game/start";
		client.onPageStarted(web, page, null);
		client.onPageFinished(web, page);
		String js = Game.lastLoaded();
		assertTrue(js.contains("window.sphybrid.purchaseItem = function"));
		assertTrue(js.contains("window.sphybrid.showBalanceButton = function"));
		assertTrue(js.contains("window.sphybrid.getRemoteNotificationsEnabled = function"));

		// true means the client handled the URL itself instead of letting the web view navigate.
		assertTrue(client.shouldOverrideUrlLoading(web, "sphybrid:///get_remote_notifications_enabled#cbid=0"));
		ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		assertEquals("getting remote notification enabled...", shadowOf(waiting).getMessage().toString());

		String other = "http://" + App.server().gameHost() + "/game/other";
		assertTrue(client.shouldOverrideUrlLoading(web, other));
		// Even for this ordinary URL the client returns true and loads the URL itself, so it
		// becomes the last load.
		assertEquals(other, Game.lastLoaded());

		// Dismissed so that the later check on the latest dialog can tell whether a new dialog was
		// shown.
		waiting.dismiss();
		String outside = "https://example.com/page";
		client.onPageStarted(web, outside, null);
		client.onPageFinished(web, outside);
		assertFalse(Game.lastLoaded().contains("window.sphybrid"));
		assertTrue(client.shouldOverrideUrlLoading(web, "sphybrid:///get_remote_notifications_enabled#cbid=1"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(web).getWebChromeClient().onConsoleMessage(
				new ConsoleMessage("nativefn:clientInfo{\"callback\":\"9\"}", outside, 1, ConsoleMessage.MessageLevel.LOG));
		// Idles long enough that a reply would have been loaded had the command run.
		App.idle(500);
		assertFalse(Game.lastLoaded().contains("callCallback(9"));
	}
}
