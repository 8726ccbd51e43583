/*
 * Builds its screen in onCreate by wiring the three buttons to the single WebView before any page
 * loads, and releases that WebView in onDestroy. The on-screen back button and the back key both
 * step through the WebView's history, but only the back key leaves the screen once that history is
 * empty.
 */
package jp.obtarel.dot;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sydelix.g10000003.denacn.R;

/**
 * The in-app browser the page opens (openInternalWebBrowser): shows the page given in the extra
 * "requiredURL", with back, reload and close buttons. Closing returns to the game.
 */
public class WebBrowser extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; requesting one after the
		// content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_browser);

		webView = (WebView) findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps links opening inside this WebView rather than in another
		// app.
		webView.setWebViewClient(new WebViewClient());

		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});
		findViewById(R.id.reloadButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
		findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String url = getIntent().getStringExtra("requiredURL");
		// Without the extra, the view stays blank.
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the activity finishes tearing down.
		webView.destroy();
		super.onDestroy();
	}
}
