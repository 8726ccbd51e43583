package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import support.App;

/** J15 CDN progress: the page follows the content proxy's download, then hears it is done. */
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
		Game.start();
		Game.nativefn("registerProgressDownload{\"callback\":\"20\"}\nprogressDownloadInit{\"callback\":\"21\"}");
		App.idle(100);
		ContentProxy.total = 1000;
		ContentProxy.done = 400;
		assertEquals("{\"total_size\":1000, \"downloaded_size\":400}", Game.reply(21));
		ContentProxy.total = -1;
		assertEquals("null", Game.reply(20));
	}
}
