/*
 * Builds and drives the startup screen: a layout stacks the inflated serverlist screen under a
 * separate logo image. It moves that screen through a splash-image fade sequence, a loading state
 * and a login state, the last two with a looping logo animation. The start button leads to
 * onLogin, the select button opens the server list dialog, and onUpdateUI shows a chosen server
 * and stores its game URL. The frameAnim field is shared by loadingView, loginView,
 * delayPlayLogoAnim and disposeBitmapBackground, so one of the first two must run before the other
 * two.
 */
package com.obtarel.serverlist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtarel.msg.MessageMgr;
import com.obtarel.version.CheckUpView;
import com.obtarel.version.VersionMgr;
import com.sydelix.g10000003.denacn.R;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.GameSplashScreen;
import com.ralnevan.android.sphybrid.ViewManager;
import com.ralnevan.android.sphybrid.utils.ClientInfo;
import com.ralnevan.android.sphybrid.utils.ScreenUtils;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.DotBootController;
import jp.obtarel.dot.DotLoginSession;

import org.cocos2dx.lib.Cocos2dxHelper;

@SuppressLint({ "NewApi", "Instantiatable" })
public class DotServerListView {
	// Time in milliseconds of the last accepted start-button click; starting at 0 lets the first
	// click through because the gap is then far above one second.
	private long lastClickTime = 0;
	private Activity activity;
	private TextView mNameTextView;
	private Button mStartButton;
	private Button mSelectButton;
	private TextView mstatusView;
	private TextView mVersionView;
	private TextView selecttitleView;
	private TextView presentView;
	private ServerListDlg mServerListDlg;
	private ImageView logoView;
	private View splashView;// serverlist
	private GameSplashScreen splashScreen;
	private CheckUpView upView;
	// Reset in the constructor and set true only by loginView.
	private boolean isShowServer = false;
	// Pixel size that login-state logo frames are scaled to; the loading state uses the 387 by 290
	// pair below.
	public static int login_logo_width = 339;
	public static int login_logo_height = 253;
	public static int loading_logo_width = 387;
	public static int loading_logo_height = 290;
	// Display time in milliseconds of each logo frame; with ten frames one loop lasts 1300 ms.
	public static int delaytime_anim = 130;
	// Static, so one handler is shared by every instance; disposeBitmapBackground clears its
	// pending callbacks and messages.
	private static Handler handler = new Handler();
	// Logo animation rebuilt by loadingView and loginView and set to null by
	// disposeBitmapBackground.
	private AnimationDrawable frameAnim;
	private ImageView selectBgImageView;

	// Root returned by getView; splashView is added before logoView, so the logo is drawn over the
	// screen.
	private ViewGroup baseView;

	public DotServerListView(final Dot activity, ViewGroup.LayoutParams param) {
		this.activity = activity;
		this.logoView = new ImageView(activity);
		this.loadView(param);
		isShowServer = false;
	}

	// Looks the layout up by name at runtime instead of through R.
	private void loadView(ViewGroup.LayoutParams param) {
		baseView = new WGFAbsoluteLayout(this.activity);

		int getIdentifier = this.activity.getResources().getIdentifier(
				"serverlist", "layout", this.activity.getPackageName());
		splashView = (activity.getLayoutInflater().inflate(getIdentifier, null));
		splashView.setLayoutParams(param);
		baseView.addView(splashView);
		baseView.addView(logoView);

		upView = new CheckUpView(splashView);
		splashScreen = new GameSplashScreen(splashView);
		// at the beginning we don't show progressView
		splashScreen.hideProgressView();
		// initView must follow inflation because it finds every widget inside splashView.
		initView();

		getBgImageView().setBackgroundResource(R.drawable.login);// login.png
	}

	// Resolves the severbg image by name on each call; every background change in this class goes
	// through it.
	private ImageView getBgImageView() {
		int getSplashBgId = this.activity.getResources().getIdentifier(
				"severbg", "id", this.activity.getPackageName());
		ImageView mSplashBg = (ImageView) this.splashView
				.findViewById(getSplashBgId);
		return mSplashBg;
	}

	// Index into imgRes of the image now shown; advanced once per fade-out and not reset.
	private int nowPicPos = 0;
	// Fade order: the sequence starts at logo and stops once splash, the last entry, is shown.
	private int imgRes[] = { R.drawable.logo, R.drawable.gfi_logo,
			R.drawable.wallow, R.drawable.splash };

	// Dims the image from full to half opacity over 1.5 s, then swaps in the next imgRes entry.
	// Trace: 0 to 1 and 1 to 2 start another fade-in; 2 to 3 reaches the last index, so the SDK is
	// initialised and loadingView takes over instead of another fade.
	private void fadeOutAndHideImage(final ImageView img) {
		Animation fadeOut = new AlphaAnimation(1, 0.5f);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setDuration(1500);

		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				nowPicPos++;
				img.setBackgroundResource(imgRes[nowPicPos]);
				if (nowPicPos == imgRes.length - 1) {
					DotBootController.initLCMSdk(Dot.getEventHandler());
					loadingView();
				} else if (nowPicPos < imgRes.length - 1) {
					fadeInAndShowImage(img);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		img.startAnimation(fadeOut);
	}

	private void fadeInAndShowImage(final ImageView img) {
		Animation fadeIn = new AlphaAnimation(0.5f, 1);
		fadeIn.setInterpolator(new AccelerateInterpolator());
		// Zero duration: the image returns to full opacity at once and the end callback starts the
		// next fade-out.
		fadeIn.setDuration(0);

		fadeIn.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				fadeOutAndHideImage(img);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		img.startAnimation(fadeIn);
	}

	// Entry point of the fade sequence; sets the first image so the screen matches imgRes[0].
	public void fadeInAndOut() {
		ImageView img = getBgImageView();
		img.setBackgroundResource(R.drawable.logo);
		fadeInAndShowImage(img);
	}

	// Switches to the loading state: splash background, visible web view, logo moved to the
	// loading frame, and a fresh animation.
	public void loadingView() {
		ImageView mSplashBg = getBgImageView();
		mSplashBg.setBackgroundResource(R.drawable.splash);
		Dot.getAppController().getGameViewController().getWebView()
				.setVisibility(View.VISIBLE);
		Dot.AutofitFrame mLogoFrame = DotBootController.getLoadingFrame();
		logoView.setLayoutParams(DotBootController
				.createAutofitLayoutParams(mLogoFrame));

		frameAnim = null;
		frameAnim = new AnimationDrawable();
		logoView.clearAnimation();
		logoView.setBackgroundDrawable(null);

		long availMemory = ClientInfo.getLongAvailMemory();
		Resources res = Dot.getAppController().getResources();
		// below 200 MB of free memory only a static logo is shown
		if (availMemory < 209715200L) {
			// In this branch frameAnim stays an empty, unstarted animation and the logo is a
			// single static image.
			Bitmap bitmap0 = BitmapFactory.decodeResource(res,
					R.drawable.logo_00003);
			Drawable logo0 = ScreenUtils.zoomBitmapToDrawable(bitmap0,
					loading_logo_width, loading_logo_height);
			logoView.setBackgroundDrawable(logo0);
			return;
		}
		// Ten frames: logo_00003 is used twice, so the first image stays for 260 ms, then every
		// third image from 00006 to 00027 follows.
		Bitmap bitmap1 = BitmapFactory.decodeResource(res,
				R.drawable.logo_00003);
		Drawable logo1 = ScreenUtils.zoomBitmapToDrawable(bitmap1,
				loading_logo_width, loading_logo_height);

		Bitmap bitmap2 = BitmapFactory.decodeResource(res,
				R.drawable.logo_00003);
		Drawable logo2 = ScreenUtils.zoomBitmapToDrawable(bitmap2,
				loading_logo_width, loading_logo_height);

		Bitmap bitmap3 = BitmapFactory.decodeResource(res,
				R.drawable.logo_00006);
		Drawable logo3 = ScreenUtils.zoomBitmapToDrawable(bitmap3,
				loading_logo_width, loading_logo_height);

		Bitmap bitmap4 = BitmapFactory.decodeResource(res,
				R.drawable.logo_00009);
		Drawable logo4 = ScreenUtils.zoomBitmapToDrawable(bitmap4,
				loading_logo_width, loading_logo_height);

		Bitmap bitmap5 = BitmapFactory.decodeResource(res,
				R.drawable.logo_00012);
		Drawable logo5 = ScreenUtils.zoomBitmapToDrawable(bitmap5,
				loading_logo_width, loading_logo_height);

		Bitmap bitmap6 = BitmapFactory.decodeResource(res,
				R.drawable.logo_00015);
		Drawable logo6 = ScreenUtils.zoomBitmapToDrawable(bitmap6,
				loading_logo_width, loading_logo_height);

		Bitmap bitmap7 = BitmapFactory.decodeResource(res,
				R.drawable.logo_00018);
		Drawable logo7 = ScreenUtils.zoomBitmapToDrawable(bitmap7,
				loading_logo_width, loading_logo_height);

		Bitmap bitmap8 = BitmapFactory.decodeResource(res,
				R.drawable.logo_00021);
		Drawable logo8 = ScreenUtils.zoomBitmapToDrawable(bitmap8,
				loading_logo_width, loading_logo_height);

		Bitmap bitmap9 = BitmapFactory.decodeResource(res,
				R.drawable.logo_00024);
		Drawable logo9 = ScreenUtils.zoomBitmapToDrawable(bitmap9,
				loading_logo_width, loading_logo_height);

		Bitmap bitmap10 = BitmapFactory.decodeResource(res,
				R.drawable.logo_00027);
		Drawable logo10 = ScreenUtils.zoomBitmapToDrawable(bitmap10,
				loading_logo_width, loading_logo_height);

		frameAnim.addFrame(logo1, delaytime_anim);
		frameAnim.addFrame(logo2, delaytime_anim);
		frameAnim.addFrame(logo3, delaytime_anim);
		frameAnim.addFrame(logo4, delaytime_anim);
		frameAnim.addFrame(logo5, delaytime_anim);
		frameAnim.addFrame(logo6, delaytime_anim);
		frameAnim.addFrame(logo7, delaytime_anim);
		frameAnim.addFrame(logo8, delaytime_anim);
		frameAnim.addFrame(logo9, delaytime_anim);
		frameAnim.addFrame(logo10, delaytime_anim);

		// Frames are attached and started before the decoded bitmaps are recycled, which requires
		// that the scaled drawables do not draw from those bitmaps.
		delayPlayLogoAnim();

		recycleBitmap(bitmap1);
		recycleBitmap(bitmap2);
		recycleBitmap(bitmap3);
		recycleBitmap(bitmap4);
		recycleBitmap(bitmap5);
		recycleBitmap(bitmap6);
		recycleBitmap(bitmap7);
		recycleBitmap(bitmap8);
		recycleBitmap(bitmap9);
		recycleBitmap(bitmap10);
	}

	// Skips null or already recycled bitmaps and swallows any exception from recycle.
	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			try {
				bitmap.recycle();
			} catch (Exception e) {
			}
		}
	}

	// Loops frameAnim on the logo view; start is skipped while it is already running, so repeat
	// calls do not restart it.
	public void delayPlayLogoAnim() {
		frameAnim.setOneShot(false);
		logoView.setBackgroundDrawable(frameAnim);
		if (frameAnim != null && !frameAnim.isRunning()) {
			frameAnim.start();
		}
	}

	// Same steps as loadingView but with the login background, the logo frame and the smaller 339
	// by 253 size. It also stops the previous animation so the old drawable stops cycling before
	// being replaced.
	public void loginView() {
		isShowServer = true;
		ImageView mSplashBg = getBgImageView();
		mSplashBg.setBackgroundResource(R.drawable.login);
		Dot.AutofitFrame mLogoFrame = DotBootController.getLogoFrame();
		logoView.setLayoutParams(DotBootController
				.createAutofitLayoutParams(mLogoFrame));

		// frameAnim is null on the first call and after disposeBitmapBackground.
		if (frameAnim != null) {
			frameAnim.stop();
		}
		frameAnim = null;
		frameAnim = new AnimationDrawable();
		logoView.clearAnimation();
		logoView.setBackgroundDrawable(null);

		long availMemory = ClientInfo.getLongAvailMemory();
		Resources res = Dot.getAppController().getResources();
		// below 200 MB of free memory only a static logo is shown
		if (availMemory < 209715200L) {
			Bitmap bitmap0 = BitmapFactory.decodeResource(res,
					R.drawable.logo_00003);
			Drawable logo0 = ScreenUtils.zoomBitmapToDrawable(bitmap0,
					login_logo_width, login_logo_height);
			logoView.setBackgroundDrawable(logo0);
			return;
		}
		Bitmap bitmap1 = BitmapFactory.decodeResource(res,
				R.drawable.logo_00003);
		Drawable logo1 = ScreenUtils.zoomBitmapToDrawable(bitmap1,
				login_logo_width, login_logo_height);

		Bitmap bitmap2 = BitmapFactory.decodeResource(res,
				R.drawable.logo_00003);
		Drawable logo2 = ScreenUtils.zoomBitmapToDrawable(bitmap2,
				login_logo_width, login_logo_height);

		Bitmap bitmap3 = BitmapFactory.decodeResource(res,
				R.drawable.logo_00006);
		Drawable logo3 = ScreenUtils.zoomBitmapToDrawable(bitmap3,
				login_logo_width, login_logo_height);

		Bitmap bitmap4 = BitmapFactory.decodeResource(res,
				R.drawable.logo_00009);
		Drawable logo4 = ScreenUtils.zoomBitmapToDrawable(bitmap4,
				login_logo_width, login_logo_height);

		Bitmap bitmap5 = BitmapFactory.decodeResource(res,
				R.drawable.logo_00012);
		Drawable logo5 = ScreenUtils.zoomBitmapToDrawable(bitmap5,
				login_logo_width, login_logo_height);

		Bitmap bitmap6 = BitmapFactory.decodeResource(res,
				R.drawable.logo_00015);
		Drawable logo6 = ScreenUtils.zoomBitmapToDrawable(bitmap6,
				login_logo_width, login_logo_height);

		Bitmap bitmap7 = BitmapFactory.decodeResource(res,
				R.drawable.logo_00018);
		Drawable logo7 = ScreenUtils.zoomBitmapToDrawable(bitmap7,
				login_logo_width, login_logo_height);

		Bitmap bitmap8 = BitmapFactory.decodeResource(res,
				R.drawable.logo_00021);
		Drawable logo8 = ScreenUtils.zoomBitmapToDrawable(bitmap8,
				login_logo_width, login_logo_height);

		Bitmap bitmap9 = BitmapFactory.decodeResource(res,
				R.drawable.logo_00024);
		Drawable logo9 = ScreenUtils.zoomBitmapToDrawable(bitmap9,
				login_logo_width, login_logo_height);

		Bitmap bitmap10 = BitmapFactory.decodeResource(res,
				R.drawable.logo_00027);
		Drawable logo10 = ScreenUtils.zoomBitmapToDrawable(bitmap10,
				login_logo_width, login_logo_height);

		frameAnim.addFrame(logo1, delaytime_anim);
		frameAnim.addFrame(logo2, delaytime_anim);
		frameAnim.addFrame(logo3, delaytime_anim);
		frameAnim.addFrame(logo4, delaytime_anim);
		frameAnim.addFrame(logo5, delaytime_anim);
		frameAnim.addFrame(logo6, delaytime_anim);
		frameAnim.addFrame(logo7, delaytime_anim);
		frameAnim.addFrame(logo8, delaytime_anim);
		frameAnim.addFrame(logo9, delaytime_anim);
		frameAnim.addFrame(logo10, delaytime_anim);

		delayPlayLogoAnim();

		recycleBitmap(bitmap1);
		recycleBitmap(bitmap2);
		recycleBitmap(bitmap3);
		recycleBitmap(bitmap4);
		recycleBitmap(bitmap5);
		recycleBitmap(bitmap6);
		recycleBitmap(bitmap7);
		recycleBitmap(bitmap8);
		recycleBitmap(bitmap9);
		recycleBitmap(bitmap10);
	}

	// recycle view
	private void disposeBitmapBackground() {
		// Requires that loadingView or loginView has run, since frameAnim is stopped without a
		// null check.
		logoView.clearAnimation();
		frameAnim.stop();
		frameAnim = null;

		// A static bitmap logo has its bitmap recycled; an animation background is only detached.
		if (logoView.getBackground() != null) {
			Drawable back = logoView.getBackground();
			if (back instanceof BitmapDrawable) {
				((BitmapDrawable) back).getBitmap().recycle();
			}
			logoView.setBackgroundDrawable(null);
		} else {
			handler.removeCallbacksAndMessages(null);
			AnimationDrawable frameAnime = (AnimationDrawable) logoView
					.getBackground();
			if (frameAnime != null) {
				for (int i = 0; i < frameAnime.getNumberOfFrames(); i++) {
					Drawable back = frameAnime.getFrame(i);
					if (back instanceof BitmapDrawable) {
						((BitmapDrawable) back).getBitmap().recycle();
					}
					back.setCallback(null);
				}
			} else {
				return;
			}

			ImageView mSplashBg = getBgImageView();
			if (mSplashBg.getBackground() != null) {
				Drawable background = mSplashBg.getBackground();
				if (background instanceof BitmapDrawable) {
					((BitmapDrawable) background).getBitmap().recycle();
				}
				mSplashBg.setBackgroundDrawable(null);
			} else {
				logoView.setBackgroundDrawable(null);
			}
		}
	}

	/**
	 * 初始化的iew
	 */
	private void initView() {
		mServerListDlg = new ServerListDlg(this.activity,
				R.style.Translucent_NoTitle);

		mStartButton = (Button) splashView.findViewById(R.id.serverstart1);

		mSelectButton = (Button) splashView.findViewById(R.id.selectBtn);

		mNameTextView = (TextView) splashView.findViewById(R.id.serverName);

		mVersionView = (TextView) splashView
				.findViewById(R.id.appversionview);

		selecttitleView = (TextView) splashView.findViewById(R.id.selecttitle);

		ProgressBar loginProgressBar = (ProgressBar) splashView
				.findViewById(R.id.startup_spinner);
		loginProgressBar.setVisibility(View.INVISIBLE);

		selecttitleView.setTextColor(Color.GRAY);

		mstatusView = (TextView) splashView.findViewById(R.id.serverStatus);

		selectBgImageView = (ImageView) splashView.findViewById(R.id.selectBg);

		// Debounce: a click under 1000 ms after the last accepted one is dropped without updating
		// lastClickTime. Example: accepted at 5000, a click at 5600 is dropped, and a click at
		// 6100 gives 1100 and is accepted. A gap of zero or less also passes.
		mStartButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				long currClickTime = System.currentTimeMillis();

				long timeD = currClickTime - lastClickTime;

				if (timeD < 1000 && timeD > 0) {
					Log.d("click to many", "click to many");
					return;
				}

				lastClickTime = currClickTime;

				onLogin();
			}
		});

		mSelectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mServerListDlg.show();
			}
		});
	}

	/**
	 * 更新view
	 */
	public void upDateServerView() {
		// Prefers the saved server: an id of -1 means none was saved, so the current one is shown
		// if present; otherwise the saved one is shown and made current. oldInfo must not be null.
		ServerInfo info = ServerListMgr.shareServerListMgr().getCurrInfo();
		ServerInfo oldInfo = ServerListMgr.shareServerListMgr()
				.GetOldServerInfo();

		if (oldInfo.getmServerId() == -1) {
			if (info != null) {
				onUpdateUI(info);
			}
		} else {
			onUpdateUI(oldInfo);
			ServerListMgr.shareServerListMgr().setCurrInfo(oldInfo);
		}
		// Version text is refreshed on every call, even when no server is shown.
		mVersionView.setText(VersionMgr.getInstance().GetVersionApp());

	}

	public void showView() {
		// Stops the current music before starting the looping login track.
		Cocos2dxHelper.stopBackgroundMusic(false);
		Cocos2dxHelper.playBackgroundMusic("bgm_ogg/bgm_005.ogg", true, false);
		// sever list
		Bitmap bm = ServerListMgr.getImageFromAssetsFile(this.activity,
				"server_src/start_game.png");
		// Button and selection background images come from assets and are decoded again on every
		// call.
		BitmapDrawable drawable = new BitmapDrawable(bm);
		mStartButton.setBackgroundDrawable(drawable);

		Bitmap bmSelect = ServerListMgr.getImageFromAssetsFile(this.activity,
				"server_src/select_back.png");
		BitmapDrawable imageBg = new BitmapDrawable(bmSelect);
		selectBgImageView.setBackgroundDrawable(imageBg);
	}

	/**
	 * 更新view,从信息对象
	 * 
	 * @param info
	 */
	public void onUpdateUI(ServerInfo info) {
		// Status text and colour both come from the manager's lookups for the same status code.
		mNameTextView.setText(info.getName());
		int nStatus = info.getStatus();
		String statusString = ServerListMgr.shareServerListMgr()
				.getStringByStatus(nStatus);
		int nColor = ServerListMgr.shareServerListMgr().getColorByStatus(
				nStatus);

		mstatusView.setText(statusString);
		mstatusView.setTextColor(nColor);

		String strUrl = "http://" + info.getUrl();
		MessageMgr.getInstance().setStrGameUrl(strUrl);
		DotBootController.initProxy();
	}

	// Runs on an accepted start click: shows progress, switches to the loading state, builds the
	// start URL, saves the chosen server, then hands the URL to the login session.
	public void onLogin() {
		ViewManager.getInstance().showLoginGameProgress();
		loadingView();

		String startGameUrl = AppConfig.makeGameStartURL();
		ServerListMgr.shareServerListMgr().saveServerInfo();
		ServerListMgr.shareServerListMgr().getCurrInfo();

		DotLoginSession.onLoginComplete(Dot.getAppController(), startGameUrl);

		Log.d("onLogin", "onLoginClick");

	}

	public ViewGroup getView() {
		return baseView;
	}

	public CheckUpView getUpView() {
		return upView;
	}

	public GameSplashScreen getGameSplashScreen() {
		return splashScreen;
	}

	// Toggles the same six widgets that hideServerView hides.
	public void showServerView() {
		// show login view
		mStartButton.setVisibility(View.VISIBLE);
		mSelectButton.setVisibility(View.VISIBLE);
		mstatusView.setVisibility(View.VISIBLE);
		mNameTextView.setVisibility(View.VISIBLE);
		selectBgImageView.setVisibility(View.VISIBLE);
		selecttitleView.setVisibility(View.VISIBLE);
	}

	// INVISIBLE rather than GONE keeps each widget's layout space, so positions do not shift when
	// they reappear.
	public void hideServerView() {
		mStartButton.setVisibility(View.INVISIBLE);
		mSelectButton.setVisibility(View.INVISIBLE);
		mstatusView.setVisibility(View.INVISIBLE);
		mNameTextView.setVisibility(View.INVISIBLE);
		selectBgImageView.setVisibility(View.INVISIBLE);
		selecttitleView.setVisibility(View.INVISIBLE);
	}

	// Same precondition as disposeBitmapBackground: a logo state must have been entered first.
	public void unloadBackground() {
		disposeBitmapBackground();
	}

	// Refreshes only the version text, leaving the server widgets untouched.
	public void upVersion() {
		mVersionView.setText(VersionMgr.getInstance().GetVersionApp());
	}

}
