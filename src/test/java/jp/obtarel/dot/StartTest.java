/*
 * Starts Dot and checks that the platform's /auth/init is not requested while the activity is
 * being created, only later as the splash chain runs. Once that request has come in, the platform
 * proxy must be initialized and the boot background must have been set from the splash drawable.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sydelix.g10000003.denacn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.obtarel.platform.PlatformProxy;
import support.App;

/** The launcher starts Dot; its boot splash ends in LCMSDK.init asking the platform's /auth/init. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashChainEndsInLcmInit() {
		int asked = Game.count("GET /auth/init");
		Dot dot = Game.start().get();
		assertEquals(asked, Game.count("GET /auth/init"));
		App.until(() -> Game.count("GET /auth/init") > asked, 60000);
		assertTrue(PlatformProxy.isInitialized());
		assertEquals(R.drawable.splash, Game.backgroundOf(dot));
	}
}
