package com.ralnevan.android.sphybrid.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The web view of the game page. The page's script runs with DOM storage; invokeJS runs a script
 * in the page.
 */
public class WGFWebView extends WebView {

	@SuppressLint("SetJavaScriptEnabled")
	public WGFWebView(Context context) {
		super(context);
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
	}

	public void invokeJS(String js) {
		loadUrl("javascript:" + js);
	}
}
