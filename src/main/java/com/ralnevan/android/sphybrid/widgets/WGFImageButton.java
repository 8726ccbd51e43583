/*
 * Builds an ImageButton's image from asset files. Each loadImage call stores one image for its
 * state, then rebuilds the button's state-list drawable from both stored images.
 */
package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageButton;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image button whose normal and pressed images are assets.
 */
public class WGFImageButton extends ImageButton {

	public enum State {
		Normal, Pressed
	}

	public static class UnsupportedStateException extends Exception {
		private static final long serialVersionUID = 1L;

		public UnsupportedStateException(String message) {
			super(message);
		}
	}

	private Drawable normalImage;
	private Drawable pressedImage;

	public WGFImageButton(Context context) {
		super(context);
		// Drops the default button background so only the loaded images show.
		setBackgroundDrawable(null);
	}

	public void loadImage(String assetPath, State state) throws UnsupportedStateException, IOException {
		if (state == null) {
			// Rejected before any asset is opened, so no stream is left to close.
			throw new UnsupportedStateException("no state for " + assetPath);
		}
		InputStream in = getContext().getAssets().open(assetPath);
		Drawable image;
		try {
			image = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(in));
		} finally {
			in.close();
		}
		if (state == State.Pressed) {
			pressedImage = image;
		} else {
			normalImage = image;
		}
		// The pressed entry is added first because StateListDrawable uses the first matching
		// entry, and the empty state set matches every state. If only the pressed image is loaded,
		// the normal state has no image.
		StateListDrawable states = new StateListDrawable();
		if (pressedImage != null) {
			states.addState(new int[] { android.R.attr.state_pressed }, pressedImage);
		}
		if (normalImage != null) {
			states.addState(new int[] {}, normalImage);
		}
		setImageDrawable(states);
	}
}
