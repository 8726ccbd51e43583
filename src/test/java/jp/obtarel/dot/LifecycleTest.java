/*
 * Logs in, then pauses and resumes Dot through its ActivityController. Each step must leave a
 * javascript call to the page's background or foreground hook as the web view's last load.
 * Afterwards at least two more session updates must reach the server. It then presses back and
 * dismisses the exit dialog with its negative button, which must leave Dot running.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import support.App;

/** Pause and resume reach LCMSDK and the page's hooks; back off the game page asks to exit. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

	@Test
	public void pauseResumeAndBackKey() {
		ActivityController<Dot> c = Game.login();
		Dot dot = c.get();
		// Counted before the pause, so the wait below needs two updates beyond those that login
		// already sent.
		int updates = Game.count("POST /auth/session/update");

		c.pause();
		assertTrue(Game.lastLoaded().contains("androidApplicationBackground()"));
		c.resume();
		assertTrue(Game.lastLoaded().contains("androidApplicationForeground()"));
		App.until(() -> Game.count("POST /auth/session/update") >= updates + 2);

		dot.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		assertEquals("退出游戏", shadowOf(exit).getTitle().toString());
		// After the negative button the dialog must be gone and the activity must not be
		// finishing.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		App.idle(200);
		assertFalse(exit.isShowing());
		assertFalse(dot.isFinishing());
	}
}
