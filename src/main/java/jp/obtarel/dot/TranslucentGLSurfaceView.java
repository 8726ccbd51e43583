package jp.obtarel.dot;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.MotionEvent;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The Cocos2d-x view drawn over the game's web view. Its surface is translucent (RGBA 8888 with a
 * depth buffer), so the web view shows wherever the engine draws nothing. The page switches its
 * touch handling on and off (setIsEnableTouchEvent); while it is off, touches pass through to the
 * web view beneath.
 */
public class TranslucentGLSurfaceView extends Cocos2dxGLSurfaceView {

	private boolean isEnableTouchEvent = true;

	public TranslucentGLSurfaceView(Context context) {
		super(context);
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
	}

	public void setIsEnableTouchEvent(boolean isEnable) {
		isEnableTouchEvent = isEnable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnableTouchEvent) {
			return false;
		}
		return super.onTouchEvent(event);
	}
}
