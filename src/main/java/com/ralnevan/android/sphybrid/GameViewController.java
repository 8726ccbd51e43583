/*
 * Builds and lays out the game screen: one absolute-layout frame stacks the web view, the top and
 * bottom backdrop images, the top-right community button and a small centred progress box, and it
 * can also take a translucent mask that swallows touches. The constructor creates every view,
 * hides the ones that start hidden and posts layoutWidgets, so positions come from the autofit
 * rectangle only once the frame's message queue runs. WGFWebViewClient calls showProgressView and
 * hideProgressView around page loads, addMaskView and removeMaskView toggle the mask, and destroy
 * tears down the web view, leaving webView null.
 */
package com.ralnevan.android.sphybrid;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.sydelix.g10000003.denacn.R;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFImageButton;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;

import java.io.IOException;

import jp.obtarel.dot.Dot;
import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;

/**
 * Holds the game's WGFWebView together with the top and bottom images,
 * the progress indicator and the touch-blocking mask layer.
 */
public class GameViewController{
	private Dot activity;
	private ImageView topImageView;
	private ImageView bottomView;
	private static String TAG = "DashboardViewController";
	private WGFWebViewClient webViewClient;
	private ImageView balanceLabel;
	/**
	 * Corners accepted by showRalnevanButton; only TOP_RIGHT has a button behind it.
	 */
	public static enum CornerType {
		TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
	};

	private WGFImageButton ralnevanButtonTopRight;
	/**
	 * These two dialogs are only stored and handed out through their getters and setters; nothing
	 * here shows or dismisses them.
	 */
	private Dialog popupDialog;
	private Dialog offerwall;
	/**
	 * Side length in pixels of the square community button, set in setupRalnevanButtons and reused
	 * by layoutWidgets to place it.
	 */
	private int iconSize;
	private WGFWebView webView;
	private ProgressBar progressBar;
	private WGFAbsoluteLayout frameView;
	private WGFAbsoluteLayout maskView;
	private WGFAbsoluteLayout progressView;

	public GameViewController(final Dot controller, final Dot.AutofitFrame autofit) {
		this.activity = controller;
		frameView = new WGFAbsoluteLayout(controller);
		webView = new WGFWebView(controller);
		webView.setWebChromeClient(new WebChromeClient());
		// The same instance is kept in webViewClient, so getWebViewClient returns the client the
		// web view actually uses.
		webViewClient = new WGFWebViewClient(controller);
		webView.setWebViewClient(webViewClient);
		webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
		
		topImageView = new ImageView(controller);
		bottomView = new ImageView(controller);

		bottomView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		topImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		topImageView.setImageResource(R.drawable.back_top);
		bottomView.setImageResource(R.drawable.back_bottom);
		// Children of frameView draw in the order they are added, so the web view added first sits
		// beneath the backdrops, the button and the progress box added after it.
		frameView.addView(webView);
		
		// Must run after topImageView and bottomView are created, because it adds both to the
		// frame.
		setupRalnevanButtons(controller, frameView);

		progressView = new WGFAbsoluteLayout(controller);
		frameView.addView(progressView);

		progressBar = new ProgressBar(controller, null, android.R.attr.progressBarStyleLarge);
		progressView.addView(progressBar);

		// Alpha 0x66 (102 of 255, about 40%) in the top byte with zero RGB gives 0x66000000, a
		// translucent black; two equal gradient stops make the fill uniform.
		int alpha = 0x66;
		int color = (alpha << 24);
		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { color, color });
		drawable.setCornerRadius(4);
		progressView.setBackgroundDrawable(drawable);

		// The layout is deferred to the frame's message queue, so by the time it runs, maskView
		// below has been created and can be sized too.
		frameView.post(new Runnable() {
			public void run() {
				layoutWidgets(autofit);
			}
		});

		maskView = new WGFAbsoluteLayout(controller);
		maskView.setBackgroundColor(0x99000000);
		// Swallows all touches while the mask is shown
		maskView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// The progress box appears only through showProgressView, and the mask is in the view tree
		// only after addMaskView.
		progressView.setVisibility(View.INVISIBLE);
		maskView.setVisibility(View.INVISIBLE);
	}

	protected WGFWebViewClient createWebViewClient() {
		return new WGFWebViewClient(activity);
	}

	protected void setupRalnevanButtons(Context context, WGFAbsoluteLayout frameView) {

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int w = display.getWidth(); // deprecated
		int h = display.getHeight(); // deprecated
		// Icon size is 11.875% of the shorter screen side: 720 gives 85 px and the 128 folder,
		// 1080 gives 128 and still the 128 folder because the tests are strictly greater, and 1440
		// gives 171 and the 192 folder.
		if (w > h)
			iconSize = (int) (((float) h) * 0.11875);
		else
			iconSize = (int) (((float) w) * 0.11875);

		String filePath = "CommunityBtn-64-LowRez/";
		if (iconSize > 64)
			filePath = "CommunityBtn-128-MedRez/";
		if (iconSize > 128)
			filePath = "CommunityBtn-192-HiRez/";

		ralnevanButtonTopRight = new WGFImageButton(context);
		// A missing asset or a rejected state is only printed; the button is still added, just
		// without that image.
		try {
			ralnevanButtonTopRight.loadImage(filePath + "top-right.png", WGFImageButton.State.Normal);
			ralnevanButtonTopRight.loadImage(filePath + "top-right-down.png", WGFImageButton.State.Pressed);
		} catch (WGFImageButton.UnsupportedStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		ralnevanButtonTopRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openCommunityUI();
			}
		});
		// The backdrops and the button are added after the web view, so they draw over it.
		frameView.addView(topImageView);
		frameView.addView(bottomView);
		frameView.addView(ralnevanButtonTopRight);
		topImageView.setVisibility(View.VISIBLE);
		bottomView.setVisibility(View.VISIBLE);

		// The button starts hidden; showRalnevanButton(TOP_RIGHT) reveals it.
		hideRalnevanButton();
	}

	public void layoutWidgets(Dot.AutofitFrame autofit) {
		int viewX = autofit.viewRect.left;
		int viewY = autofit.viewRect.top;
		int viewW = autofit.viewRect.width;
		int viewH = autofit.viewRect.height;
		WindowManager wm = (WindowManager)
		Dot.getAppController().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Only the screen height is needed, to size the strip below the game view.
		int h = display.getHeight(); // deprecated
		frameView.setFrame_2(viewX, viewY, viewW, viewH);
		maskView.setFrame_2(viewX, viewY, viewW, viewH);
		// webView is null after destroy, so the web view is skipped then.
		if (webView != null) {
			webView.setLayoutParams(new WGFAbsoluteLayout.LayoutParams(viewX, viewY, viewW, viewH));
		}
		int progressViewW = 60;
		int progressViewH = 60;

		// Centres the 60x60 box: with viewX 0 and viewW 720 its left edge is 330, and with viewY
		// 100 and viewH 1000 its top is 570.
		progressView.setFrame_2(viewX + (viewW - progressViewW) / 2, viewY + (viewH - progressViewH) / 2, progressViewW,
				progressViewH);
		// The spinner is inset 4 px on every side, making it 52x52 inside the box.
		progressBar.setLayoutParams(new WGFAbsoluteLayout.LayoutParams(4, 4, progressViewW - 8, progressViewH - 8));
		
		// Top image fills the area above the game view
		WGFViewRect source = new WGFViewRect(viewX, 0, viewW, viewY);
		topImageView.setLayoutParams(source.getLayoutParams());
		
		// Bottom image fills the area below the game view down to the screen edge
		WGFViewRect bottomRect = new WGFViewRect(viewX, viewY + viewH, viewW, h - (viewY + viewH));
		// With viewY 100, viewH 1000 and a 1280-high screen, the strip starts at 1100 and is 180
		// tall; a game view that reaches the bottom edge gives height 0.
		bottomView.setLayoutParams(bottomRect.getLayoutParams());

		// The community button sits in the top-right corner of the game view
		ralnevanButtonTopRight.setLayoutParams(new WGFAbsoluteLayout.LayoutParams(viewX + viewW - iconSize, viewY, iconSize, iconSize));
	}

	public WGFWebView getWebView() {
		return webView;
	}

	public void showProgressView() {
		progressBar.setVisibility(ProgressBar.VISIBLE);
		progressView.setVisibility(View.VISIBLE);
	}

	public void hideProgressView() {
		progressBar.setVisibility(ProgressBar.INVISIBLE);
		progressView.setVisibility(View.INVISIBLE);
	}

	public void loadURL(String url) {
		webView.loadUrl(url);
	}

	public WGFWebViewClient getWebViewClient() {
		return webViewClient;
	}

	public WGFAbsoluteLayout getFrameView() {
		return frameView;
	}

	public Dialog getPopupDialog() {
		return popupDialog;
	}

	public void setPopupDialog(Dialog popupDialog) {
		this.popupDialog = popupDialog;
	}

	public Dialog getOfferwall() {
		return offerwall;
	}

	public void setOfferwall(Dialog offerwall) {
		this.offerwall = offerwall;
	}

	/**
	 * Only TOP_RIGHT changes anything; the other corners return without effect.
	 */
	public void showRalnevanButton(CornerType corner) {
		switch (corner) {
		case TOP_RIGHT:
			if (ralnevanButtonTopRight != null)
				ralnevanButtonTopRight.setVisibility(WGFWebView.VISIBLE);
			break;
		case TOP_LEFT:

			break;
		case BOTTOM_RIGHT:

			break;
		case BOTTOM_LEFT:

			break;
		}

	}

	public void hideRalnevanButton() {
		if (ralnevanButtonTopRight != null)
			ralnevanButtonTopRight.setVisibility(WGFWebView.INVISIBLE);
	}

	/**
	 * indexOfChild prevents adding the mask twice, which Android rejects for a view that already
	 * has a parent; added last, the mask sits above every other child and its listener consumes
	 * every touch.
	 */
	public void addMaskView() {
		if (frameView.indexOfChild(maskView) == -1)
			frameView.addView(maskView);
	}

	/**
	 * Removal is skipped when the mask is not attached, so repeated calls do nothing.
	 */
	public void removeMaskView() {
		if (frameView.indexOfChild(maskView) != -1)
			frameView.removeView(maskView);
	}

	/**
	 * Outcomes are only logged, and only when debug logging is on; an error report produces no log
	 * at all.
	 */
	public void openCommunityUI() {
		PlatformProxy.showCommunity(activity, new PlatformSuccessCallback() {
			public void onSuccess() {
				if (Log.isShowDebugLog())
					Log.i(TAG, "Success");
			}

			public void onError(PlatformError error) {
			}

			public void onDismiss() {
				if (Log.isShowDebugLog()) {
					Log.i(TAG, "Dismissed");
				}
			}
		});
	}

	/**
	 * Only a dismissal is logged; success does nothing here.
	 */
	public void openBankDialog() {
		PlatformProxy.openBankDialog(activity, new PlatformSuccessCallback() {

			public void onSuccess() {

			}

			public void onDismiss() {
				if (Log.isShowDebugLog()) {
					Log.i(TAG, "Dismissed");
				}
			}
		});
	}

	public void showBalanceButton(WGFViewRect viewRect) {
	}

	public void hideBalanceButton() {
	}

	public void updateBalanceButton() {
	}

	private void drawBalanceLabel(String balanceImage, WGFViewRect viewRect, float alpha, float red, float green, float blue, String align) {
		// balanceImage is a data URI; only the part after "base64," is decoded
		byte[] encodeByte = Base64.decode(balanceImage.substring(balanceImage.indexOf("base64,") + 7), Base64.DEFAULT);
		Bitmap balanceImgBmp = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
		int x;
		// A bitmap narrower than the rect is placed by align: rect 200 and bitmap 150 give x 0 for
		// "left", 25 for "center" and 50 for any other value. Otherwise it is scaled to the rect
		// width keeping its aspect, so 300x60 becomes 200x40 at x 0, and equal widths give ratio
		// 1.
		int diffWidth = viewRect.width - balanceImgBmp.getWidth();
		if (diffWidth > 0) {
			if (align.equals("left"))
				x = 0;
			else if (align.equals("center"))
				x = (int) ((double) diffWidth / 2.0);
			else
				x = diffWidth;
		} else {
			x = 0;
			float ratio = 1;
			// A zero-width bitmap keeps ratio 1 instead of dividing by zero.
			if (balanceImgBmp.getWidth() != 0)
				ratio = ((float) viewRect.width) / ((float) balanceImgBmp.getWidth());
			balanceImgBmp = Bitmap.createScaledBitmap(balanceImgBmp, (int) (balanceImgBmp.getWidth() * ratio), (int) (balanceImgBmp.getHeight() * ratio),
					true);
		}
		Bitmap updateBitmap = Bitmap.createBitmap(viewRect.width, viewRect.height, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		// LightingColorFilter multiplies each pixel's red, green and blue by the given components
		// over 255 and adds nothing.
		paint.setColorFilter(new LightingColorFilter(Color.argb((int) alpha * 255, (int) red, (int) green, (int) blue), 0));
		Canvas can = new Canvas(updateBitmap);
		// Centred vertically: a 40-high bitmap in a 60-high rect is drawn at y 10.
		can.drawBitmap(balanceImgBmp, x, (int) ((viewRect.height - balanceImgBmp.getHeight()) / 2.0), paint);
		balanceLabel.setImageBitmap(updateBitmap);
		frameView.addView(balanceLabel, viewRect.getLayoutParams());
	}

	/**
	 * Static, so every controller shares it; it is built only once and keeps the rect, colour and
	 * align captured on the first call, and later calls leave it unchanged.
	 */
	private static PlatformSuccessCallback balanceListener;

	private void addPlatformBalanceObserver(final WGFViewRect viewRect, final float alpha, final float red, final float green, final float blue,
			final String align) {
		if (balanceListener == null)
			balanceListener = new PlatformSuccessCallback() {
				public void onSuccess() {
					showBalanceLabel(viewRect, alpha, red, green, blue, align);
				}
			};
	}

	public void showBalanceLabel(WGFViewRect viewRect, float alpha, float red, float green, float blue, String align) {
		WGFViewRect screenRect = viewRect.clone();
		screenRect.convertDOTtoScreenSize();
	}

	public void hideBalanceLabel() {

	}

	public void ShowTopBottomView(){
		topImageView.setVisibility(View.VISIBLE);
		bottomView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Loading is stopped and both clients detached first so no page callback reaches this
	 * controller mid-teardown; the view then leaves the frame before destroy, which WebView
	 * expects once it is out of the view tree. Any exception is swallowed and logged only in debug
	 * mode.
	 */
	public void destroy() {
		try {
			webView.stopLoading();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			frameView.removeView(webView);
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		} catch (Exception e) {
			if (Log.isShowDebugLog()) {
				Log.e(TAG, "failed in setting progress: " + e.getMessage());
			}
		}
	}
}
