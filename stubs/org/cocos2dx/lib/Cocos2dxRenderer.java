/*
 * Stand-in for org.cocos2dx.lib.Cocos2dxRenderer of the game's Cocos2d-x engine fork. Only the
 * members the app calls. It draws nothing (the engine is native and not rebuilt); what it keeps
 * is the fork's web-view timer: while the GL view is resumed it calls the web-view callback every
 * setWebViewInterval milliseconds. The engine runs that timer from its frame loop; the stand-in
 * runs it on the main looper, where the app's replies to the page are loaded into the WebView.
 */
package org.cocos2dx.lib;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxRenderer implements GLSurfaceView.Renderer {

	public interface OnTimerCallback {
		void onTimeOut();
	}

	private static double sAnimationInterval = 1.0 / 60;
	private static int sWebViewInterval = 33;
	private static OnTimerCallback sWebViewCallback;
	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static boolean sTimerRunning;

	private static final Runnable sWebViewTimer = new Runnable() {
		@Override
		public void run() {
			if (!sTimerRunning) {
				return;
			}
			OnTimerCallback callback = sWebViewCallback;
			if (callback != null) {
				callback.onTimeOut();
			}
			sHandler.postDelayed(this, sWebViewInterval);
		}
	};

	private final boolean mIsTranslucent;

	public Cocos2dxRenderer(boolean isTranslucent) {
		mIsTranslucent = isTranslucent;
	}

	public static void setAnimationInterval(double pAnimationInterval) {
		sAnimationInterval = pAnimationInterval;
	}

	public static void setWebViewInterval(int pMilliseconds) {
		sWebViewInterval = pMilliseconds;
	}

	public static void setWebViewCallback(OnTimerCallback pCallback) {
		sWebViewCallback = pCallback;
	}

	/** The GL view resumed: the frame loop, and with it the web-view timer, runs. */
	void handleOnResume() {
		sTimerRunning = true;
		sHandler.removeCallbacks(sWebViewTimer);
		sHandler.postDelayed(sWebViewTimer, sWebViewInterval);
	}

	/** The GL view paused: no frames, no web-view timer. */
	void handleOnPause() {
		sTimerRunning = false;
		sHandler.removeCallbacks(sWebViewTimer);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
	}
}
