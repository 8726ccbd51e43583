package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;

import org.json.JSONException;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import support.App;

/** CDN progress: the page follows the content proxy's download, then hears it is done. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CdnProgressTest.ContentProxy.class)
public class CdnProgressTest {

	/** The native library's part: the content proxy's download counters. */
	@Implements(DotWebViewClient.class)
	public static class ContentProxy {
		static volatile int total;
		static volatile int done;

		@Implementation
		protected static int updateCProxyDownload(int totalSize, int downloaded) {
			total = totalSize;
			done = downloaded;
			return 0;
		}

		@Implementation
		protected static int getCProxyDownloadTotal() {
			return total;
		}

		@Implementation
		protected static int getCProxyDownloadDone() {
			return done;
		}
	}

	@Test
	public void progressThenDone() {
		Game.login();
		Game.nativefn("registerProgressDownload{\"callback\":\"20\"}\nprogressDownloadInit{\"callback\":\"21\"}");
		App.idle(100);
		ContentProxy.total = 1000;
		ContentProxy.done = 400;
		assertEquals("{\"total_size\":1000, \"downloaded_size\":400}", Game.reply(21));
		ContentProxy.total = -1;
		assertEquals("null", Game.reply(20));
	}

	/** A failed download, then in a second run a failed extraction: the page gets the text as a string. */
	@Test
	public void failuresReachThePageAsText() throws JSONException {
		Game.login();
		Game.nativefn("registerProgressDownload{\"callback\":\"30\"}\nprogressDownloadInit{\"callback\":\"31\"}");
		App.idle(100);
		ContentProxy.total = -2;
		assertEquals("CProxy: multi_precache failed::Download failed", new JSONTokener(Game.reply(30)).nextValue());
		Game.nativefn("registerProgressDownload{\"callback\":\"32\"}\nprogressDownloadInit{\"callback\":\"33\"}");
		App.idle(100);
		ContentProxy.total = -3;
		assertEquals("CProxy: multi_precache failed::Extract bundle failed", new JSONTokener(Game.reply(32)).nextValue());
	}
}
