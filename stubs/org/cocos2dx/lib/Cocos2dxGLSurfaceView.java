/*
 * Stand-in for org.cocos2dx.lib.Cocos2dxGLSurfaceView of the game's Cocos2d-x engine, the GL view
 * the app's TranslucentGLSurfaceView extends. Only the members the app calls. With no native
 * engine there is no GL thread: it starts none (no setRenderer), runs the events queued for the
 * GL thread on the main looper, and passes pause/resume to the renderer's web-view timer.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	private final Handler mGLHandler = new Handler(Looper.getMainLooper());
	private Cocos2dxRenderer mRenderer;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
		mRenderer = renderer;
	}

	@Override
	public void queueEvent(Runnable r) {
		mGLHandler.post(r);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mRenderer != null) {
			mRenderer.handleOnResume();
		}
	}

	@Override
	public void onPause() {
		if (mRenderer != null) {
			mRenderer.handleOnPause();
		}
		super.onPause();
	}
}
