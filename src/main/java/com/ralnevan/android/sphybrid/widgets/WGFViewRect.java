package com.ralnevan.android.sphybrid.widgets;

import android.view.ViewGroup;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.DotBootController;

/**
 * A rectangle: left, top, width, height. The page gives rects in the game's design points (the
 * 320 x 480 frame); convertDOTtoScreenSize turns such a rect into screen pixels.
 */
public class WGFViewRect implements Cloneable {
	public int left;
	public int top;
	public int width;
	public int height;

	public WGFViewRect() {
	}

	public WGFViewRect(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	/** Layout params placing a view at this rect inside a WGFAbsoluteLayout. */
	public ViewGroup.LayoutParams getLayoutParams() {
		return new WGFAbsoluteLayout.LayoutParams(left, top, width, height);
	}

	@Override
	public WGFViewRect clone() {
		return new WGFViewRect(left, top, width, height);
	}

	/** Design points to screen pixels, placed in the game's frame on the screen. */
	public void convertDOTtoScreenSize() {
		Dot.AutofitFrame frame = DotBootController.getAutofitFrame();
		left = frame.viewRect.left + (int) (left * frame.viewScale);
		top = frame.viewRect.top + (int) (top * frame.viewScale);
		width = (int) (width * frame.viewScale);
		height = (int) (height * frame.viewScale);
	}
}
