package jp.obtarel.dot;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;

import java.io.File;

/**
 * Plays the game's movies over the game view, asked for by the page (playVideo, stopVideo,
 * pauseVideo, resumeVideo) and paused and replayed with the activity. A path starting with "/" is a
 * file (a movie from the content cache); any other path is an asset. The completion runnable runs
 * once per movie, when it ends, fails or is stopped.
 */
public class VideoViewController implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, SurfaceHolder.Callback {
	private static final String TAG = "VideoViewController";

	public enum State {
		STOPPED, PLAYING, PAUSED
	}

	private final Dot appController;
	private final WGFAbsoluteLayout parentView;
	private final ViewGroup.LayoutParams layoutParams;
	private final SurfaceView videoView;
	private MediaPlayer player;
	private volatile State state = State.STOPPED;
	private float volume = 1.0f;
	private boolean pausedByWebView = false;
	private boolean pausedByActivity = false;
	private String fileToFree;
	private Runnable onComplete;

	/**
	 * @param videoView the view to show the movie in, or null to use a new one
	 */
	public VideoViewController(Dot appController, WGFAbsoluteLayout parentView,
			ViewGroup.LayoutParams layoutParams, SurfaceView videoView) {
		this.appController = appController;
		this.parentView = parentView;
		this.layoutParams = layoutParams;
		this.videoView = (videoView != null) ? videoView : new SurfaceView(appController);
		this.videoView.getHolder().addCallback(this);
	}

	public State getVideoState() {
		return state;
	}

	public void setVolume(float volume) {
		this.volume = volume;
		if (player != null) {
			player.setVolume(volume, volume);
		}
	}

	/**
	 * Plays the movie at path from startMsec. needFree: the file is a copy made for this playback
	 * and is deleted when it ends.
	 */
	public void playFromWebView(String path, boolean needFree, int startMsec, Runnable onComplete) {
		finish();
		this.onComplete = onComplete;
		this.fileToFree = needFree ? path : null;
		pausedByWebView = false;
		pausedByActivity = false;
		try {
			player = new MediaPlayer();
			if (path.startsWith("/")) {
				player.setDataSource(path);
			} else {
				AssetFileDescriptor afd = appController.getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.setVolume(volume, volume);
			if (videoView.getHolder().getSurface() != null && videoView.getHolder().getSurface().isValid()) {
				player.setDisplay(videoView.getHolder());
			}
			player.prepare();
			if (startMsec > 0) {
				player.seekTo(startMsec);
			}
			if (videoView.getParent() == null) {
				parentView.addView(videoView, layoutParams);
			}
			player.start();
			state = State.PLAYING;
		} catch (Exception e) {
			DotCrittercism.Log.e(TAG, "cannot play " + path + ": " + e);
			e.printStackTrace();
			finish();
		}
	}

	public void stop() {
		finish();
	}

	public void pauseFromWebview() {
		if (state == State.PLAYING) {
			player.pause();
			state = State.PAUSED;
		}
		if (state == State.PAUSED) {
			pausedByWebView = true;
		}
	}

	public void replayFromWebview() {
		pausedByWebView = false;
		if (state == State.PAUSED && !pausedByActivity) {
			player.start();
			state = State.PLAYING;
		}
	}

	/** The activity pauses: a playing movie pauses until replay. */
	public void pause() {
		if (state == State.PLAYING) {
			player.pause();
			state = State.PAUSED;
			pausedByActivity = true;
		}
	}

	/** The activity resumes: a movie paused by pause() plays on, unless the page paused it too. */
	public void replay() {
		if (pausedByActivity) {
			pausedByActivity = false;
			if (state == State.PAUSED && !pausedByWebView) {
				player.start();
				state = State.PLAYING;
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		DotCrittercism.Log.e(TAG, "playback error " + what + "/" + extra);
		finish();
		return true;
	}

	private void finish() {
		if (player != null) {
			try {
				player.stop();
			} catch (IllegalStateException e) {
				// not started
			}
			player.release();
			player = null;
		}
		if (videoView.getParent() != null) {
			parentView.removeView(videoView);
		}
		state = State.STOPPED;
		if (fileToFree != null) {
			new File(fileToFree).delete();
			fileToFree = null;
		}
		Runnable done = onComplete;
		onComplete = null;
		if (done != null) {
			done.run();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (player != null) {
			player.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (player != null) {
			player.setDisplay(null);
		}
	}
}
