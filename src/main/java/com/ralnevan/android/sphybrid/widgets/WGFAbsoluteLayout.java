package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
import android.view.ViewParent;
import android.widget.AbsoluteLayout;

/**
 * The layout of the game's screens: each child sits at its own rect (LayoutParams: left, top,
 * width, height) in this layout's coordinates. Laid over the whole screen, its children are
 * placed in screen pixels.
 */
@SuppressWarnings("deprecation")
public class WGFAbsoluteLayout extends AbsoluteLayout {

	public WGFAbsoluteLayout(Context context) {
		super(context);
	}

	/**
	 * Places this layout at x, y with size w x h in a WGFAbsoluteLayout (or in the one it is added
	 * to later). Under any other parent it keeps that parent's params: it then fills the parent and
	 * its children stay in the parent's coordinates.
	 */
	public void setFrame_2(int x, int y, int w, int h) {
		ViewParent parent = getParent();
		if (parent == null || parent instanceof WGFAbsoluteLayout) {
			setLayoutParams(new LayoutParams(x, y, w, h));
		}
	}

	public static class LayoutParams extends AbsoluteLayout.LayoutParams {
		public LayoutParams(int left, int top, int width, int height) {
			super(width, height, left, top);
		}
	}
}
