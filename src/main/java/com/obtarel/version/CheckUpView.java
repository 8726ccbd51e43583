/*
 * Wraps a splash View whose constructor stores the view and then calls loadView. It also declares
 * fields for a progress bar, two text views, a base view, an activity and auto-path settings, with
 * a fixed progress size of 448 by 36.
 */
package com.obtarel.version;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CheckUpView {
	private boolean isAutoPath = false;
	private int autoType = 0;
	
	private static int PROGRESS_WIDTH = 448;
	private static int PROGRESS_HEIGHT = 36;

	
	private ProgressBar progressBar;
	private TextView stateTextView;
	private TextView progressTextView;
	private ViewGroup baseView;
	private Activity mActivity;
	private View splashView;
	public CheckUpView(View view) {
		splashView = view;
		loadView();
	}
	private void loadView() {
	}
	
}
