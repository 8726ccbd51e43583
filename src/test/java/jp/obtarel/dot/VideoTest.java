package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import support.App;

/** Video: the page plays a movie of the assets, pauses and resumes it, and hears when it ends. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	@Test
	public void pageMovieStopsPausesResumesAndReportsItsEnd() {
		// the device's decoder: every movie plays 400 ms
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
		ActivityController<Dot> c = Game.login();
		Game.nativefn("playVideo{\"callback\":\"7\",\"file\":\"opening\"}");
		App.idle(50);
		VideoViewController video = DotBootController.getVideoViewController();
		assertEquals(VideoViewController.State.PLAYING, video.getVideoState());

		Game.nativefn("pauseVideo{}");
		App.idle(50);
		c.pause().resume();
		App.idle(600);
		assertEquals(VideoViewController.State.PAUSED, video.getVideoState());

		Game.nativefn("resumeVideo{}");
		assertEquals("{}", Game.reply(7));
		assertEquals(VideoViewController.State.STOPPED, video.getVideoState());
	}
}
