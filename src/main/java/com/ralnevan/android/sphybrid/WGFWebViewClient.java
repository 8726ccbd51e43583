/*
 * Handles the game web view's page lifecycle and URL routing. onPageStarted records whether the
 * page's authority matches the game server domain, clears the cache once when flagged and shows
 * the progress box; onPageFinished hides it and, unless an error arrived, injects the sphybrid
 * bridge on game-server pages and shows the view. URLs starting with sphybrid go to the command
 * executor, and only on game-server pages; other URLs go to the optional decorator first and are
 * otherwise loaded in the same view. A load error raises a dialog whose OK reloads the start page,
 * or the failing URL if no start page is set.
 */
package com.ralnevan.android.sphybrid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.sphybrid.command.CommandExecutor;
import com.ralnevan.android.sphybrid.command.CommandExecutorImpl;
import com.ralnevan.android.sphybrid.command.GetRemoteNotificationsEnabledCommand;
import com.ralnevan.android.sphybrid.command.PurchaseItemCommand;
import com.ralnevan.android.sphybrid.command.SetRemoteNotificationsEnabledCommand;
import com.ralnevan.android.sphybrid.command.ShowBalanceButtonCommand;
import com.ralnevan.android.sphybrid.command.UnsupportedCommandException;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.DotWebViewClient;

public class WGFWebViewClient extends WebViewClient {
	private WGFWebView webView;
	protected CommandExecutor commandExecutor;
	private static String TAG = "WGFWebViewClient";

	private WebViewClient decorator;
	private Dot activity;
	private boolean didReceiveError = false;
	// Whether the page being loaded is on the chosen game server: only its pages get the sphybrid
	// bridge and may run its commands, or nativefn ones.
	private boolean onGameServer = false;

	public WGFWebViewClient(Dot controller) {
		activity = controller;
		commandExecutor = new CommandExecutorImpl(controller);

		// Called from the constructor, so a subclass that overrides registerCommand runs it before
		// that subclass's own fields are set.
		registerCommand(commandExecutor);
		
		decorator = null;
	}

	public boolean isOnGameServer() {
		return onGameServer;
	}

	public CommandExecutorImpl getCommandExecutorImpl() {
		return (CommandExecutorImpl) commandExecutor;
	}

	protected void registerCommand(CommandExecutor commandExecutor) {
		commandExecutor.register("/purchase_item", new PurchaseItemCommand());
		commandExecutor.register("/show_balance_button", new ShowBalanceButtonCommand());
		commandExecutor.register("/get_remote_notifications_enabled", new GetRemoteNotificationsEnabledCommand());
		commandExecutor.register("/set_remote_notifications_enabled", new SetRemoteNotificationsEnabledCommand());
	}

	protected Dot getActivity() {
		return activity;
	}

	@Override
	public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
		// getAuthority includes any port, so a page at the domain with :8080 does not count as the
		// game server; a null URL or one with no authority gives false.
		onGameServer = url != null && Uri.parse(url).getAuthority() != null
				&& Uri.parse(url).getAuthority().equals(AppConfig.getGameServerDomain());
		webView = (WGFWebView) view;
		// The flag is reset right away, so only one page start after it is set clears the cache.
		if (DotWebViewClient.getCacheStatus()) {
			DotWebViewClient.setCacheStatus(false);
			webView.clearCache(true);
		}
		activity.getGameViewController().showProgressView();

		if (decorator != null)
			decorator.onPageStarted(view, url, favicon);
	}
	
	@Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // The decorator handles the request; without one, super cancels it.
        if (decorator != null)
            decorator.onReceivedHttpAuthRequest(view, handler, host, realm);
        else
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

	@Override
	public void onPageFinished(WebView view, String url) {
		activity.getGameViewController().hideProgressView();
		activity.getGameViewController().hideBalanceButton();
		// didReceiveError is set by onReceivedError and cleared only by the dialog's OK, so until
		// then finished pages stay hidden and the decorator is not told of them.
		if (didReceiveError) {
			webView.setVisibility(View.GONE);
		} else {
			if (onGameServer)
				setupElements((WGFWebView) view);

			webView.setVisibility(View.VISIBLE);

			if (decorator != null)
				decorator.onPageFinished(view, url);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		didReceiveError = true;
		notifyError(failingUrl);
	}

	private void notifyError(final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("We're not able to connect").setMessage("Please check your network settings and try again.").setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Cleared before reloading so that the next finished page becomes visible
						// again.
						didReceiveError = false;
						webView.loadUrl(AppConfig.getStartPageURL() != null ? AppConfig.getStartPageURL()
								: url);
					}
				});
		builder.show();
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url != null && url.startsWith("sphybrid")) {
			try {
				if (onGameServer)
					commandExecutor.execute(url);
			} catch (UnsupportedCommandException e) {
				if (Log.isShowDebugLog()) {
					Log.i(TAG, "Unsupported sphybrid command: " + url);
				}
			}
		} else {
			if (decorator == null || !decorator.shouldOverrideUrlLoading(view, url)) {
				if (Log.isShowDebugLog()) {
					Log.i(TAG, url);
				}
				view.loadUrl(url);
			}
		}
		// Returning true keeps WebView from loading anything by itself. Non-sphybrid URLs are
		// loaded explicitly unless the decorator handled them, and sphybrid URLs never load as
		// pages; those from other hosts are dropped.
		return true;
	}

	// Creates window.sphybrid and injects the registered command interfaces
	public void setupElements(WGFWebView wgfwebview) {
		// Runs on each finished game-server page and replaces any earlier window.sphybrid with a
		// fresh object and an empty callbackRegistry before the interfaces are added.
		wgfwebview.invokeJS("window.sphybrid = {};window.sphybrid.callbackRegistry = [];");
		String js = commandExecutor.getJSInterfaces();
		wgfwebview.invokeJS(js);
	}

	public void setDecorator(WebViewClient client) {
		decorator = client;
	}
}
