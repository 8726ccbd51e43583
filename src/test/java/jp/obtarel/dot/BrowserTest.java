/*
 * Covers two activities reached outside the game page. The page's openInternalWebBrowser command
 * starts WebBrowser, which is then built from that exact intent to check that its web view loaded
 * the given URL and that the close button finishes it. Picking the second item of BootModeSelector
 * must set AppConfig's boot mode and return the same mode as a result extra.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.ralnevan.android.sphybrid.AppConfig;
import com.sydelix.g10000003.denacn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.App;

/** The in-app browser the page opens, and the boot mode selector. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

	@Test
	public void pageOpensInternalBrowser() {
		Dot dot = Game.login().get();
		Game.nativefn("openInternalWebBrowser{\"url\":\"https://example.com/notice\"}");
		App.idle(100);
		// Robolectric records the started intent instead of launching it, so the test builds
		// WebBrowser from that intent by hand.
		Intent open = shadowOf(dot.getApplication()).getNextStartedActivity();
		WebBrowser browser = Robolectric.buildActivity(WebBrowser.class, open).setup().get();
		assertEquals("https://example.com/notice",
				shadowOf((WebView) browser.findViewById(R.id.webView1)).getLastLoadedUrl());
		browser.findViewById(R.id.closeButton).performClick();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void bootModeSelectorSetsTheChosenMode() {
		Game.start();
		BootModeSelector selector = Robolectric.buildActivity(BootModeSelector.class).setup().get();
		ListView list = Game.find(selector.getWindow().getDecorView(), ListView.class);
		// populateItems lays out the adapter's rows so that performItemClick can reach position 1.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(1);
		assertEquals("sandbox_dot_aws", AppConfig.getBootMode());
		assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
		assertEquals("sandbox_dot_aws", shadowOf(selector).getResultIntent().getStringExtra("bootMode"));
	}
}
