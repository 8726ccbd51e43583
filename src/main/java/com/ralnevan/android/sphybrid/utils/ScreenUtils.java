package com.ralnevan.android.sphybrid.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * The screen's size, taken once by init, and the scale of the 640 x 960 design (the art of the
 * boot and server-list screens) fitted into the screen below the status bar.
 */
public class ScreenUtils {
	private static final int DESIGN_WIDTH = 640;
	private static final int DESIGN_HEIGHT = 960;

	private static Resources resources;
	private static int screenWidth;
	private static int screenHeight;
	private static int statusBarHeight;
	private static float scale = 1.0f;

	public static void init(Activity activity) {
		resources = activity.getResources();
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		int id = resources.getIdentifier("status_bar_height", "dimen", "android");
		statusBarHeight = (id > 0) ? resources.getDimensionPixelSize(id) : 0;
		scale = Math.min((float) screenWidth / DESIGN_WIDTH,
				(float) (screenHeight - statusBarHeight) / DESIGN_HEIGHT);
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static int getStatusBarHeight() {
		return statusBarHeight;
	}

	public static float GetScale() {
		return scale;
	}

	/**
	 * A drawable of src at designWidth x designHeight design pixels, scaled to the screen. It owns
	 * a new bitmap, so src can be recycled afterwards.
	 */
	public static Drawable zoomBitmapToDrawable(Bitmap src, int designWidth, int designHeight) {
		int width = Math.max(1, (int) (designWidth * scale));
		int height = Math.max(1, (int) (designHeight * scale));
		Bitmap zoomed = Bitmap.createScaledBitmap(src, width, height, true);
		if (zoomed == src) {
			zoomed = src.copy(src.getConfig(), false);
		}
		return new BitmapDrawable(resources, zoomed);
	}
}
