/*
 * Sets up and drives the hybrid game screen: a WebView game view, a translucent cocos2d-x GL
 * surface and a video view that share one scaled frame, plus the boot, login and proxy startup
 * steps around them. setupGameViewIfNeeded builds these views once and keeps the GL view and video
 * controller in static fields. The lifecycle methods check those fields for null, so they do
 * nothing before setup, while runOnGLThread does not check. initProxy reads the game WebView to
 * stamp its user agent, so it depends on that setup having run. All sizes come from
 * getAutofitFrame, which fits a 320x480 design into the screen below the status bar.
 */
package jp.obtarel.dot;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obtarel.serverlist.DotServerListView;
import com.sydelix.g10000003.denacn.R;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.ViewManager;
import com.ralnevan.android.sphybrid.utils.ClientInfo;
import com.ralnevan.android.sphybrid.utils.ScreenUtils;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import jp.obtarel.cproxy.CProxyManager;
import jp.obtarel.platform.PlatformNotification;
import jp.obtarel.platform.PlatformNotificationCenterCallback;
import jp.obtarel.platform.PlatformProxy;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class DotBootController {
	public static final int DESIGN_WIDTH = 320;
	public static final int DESIGN_HEIGHT = 480;
	private static final String TAG = "DotBootController";
	/**
	 * Assigned only in setupGameViewIfNeeded and null until then.
	 */
	private static TranslucentGLSurfaceView mGLView;
	private static VideoViewController videoViewController;
	public static boolean dualBootProtectionFlag = false;
	public static int dotProcessID = 0;

	/**
	 * Pauses the GL surface and the cocos2d-x helper together, then the video; before the game
	 * view exists this does nothing.
	 */
	public static void onPause() {
		if (mGLView != null) {
			mGLView.onPause();
			Cocos2dxHelper.onPause();
		}

		if (videoViewController != null) {
			videoViewController.pause();
		}
	}

	/**
	 * Counterpart of onPause, and the video is resumed with replay; onResume only reloads effects,
	 * so GL rendering restarts only when this method runs.
	 */
	protected static void resumeCocos2dx() {
		if (mGLView != null) {
			mGLView.onResume();
			Cocos2dxHelper.onResume();
		}

		if (videoViewController != null) {
			videoViewController.replay();
		}
	}

	public static void onResume() {
		if (mGLView != null) {
			Cocos2dxHelper.reloadEffects();
		}
	}

	/**
	 * The helper is ended only when the GL view was created, so a destroy before setup skips it.
	 */
	public static void onDestroy() {
		if (mGLView != null) {
		    Cocos2dxHelper.end();
		}
	}
	/**
	 * 游戏的入口，开始游戏
	 * @param appController
	 */
	public static void bootGame(Dot appController) {
		DotCrittercism.enterFunction();
		// setupGameViewIfNeeded returns early once a game view controller exists, so booting again
		// builds no second set of views.
		setupGameViewIfNeeded(Dot.getAppController());
	}
	/**
	 * Clears the game storage if the boot mode has changed since the last boot.
	 *
	 * @param appController
	 */
	private static void clearStorageIfBootModeChanged(Dot appController) {
		DotCrittercism.enterFunction();
		SharedPreferences pref = appController.getSharedPreferences("boot", Context.MODE_PRIVATE);
		String lastBootMode = pref.getString("lastBootMode", null);
		String bootMode = AppConfig.getBootMode();


		// A null boot mode skips both the clear and the store, leaving the saved value as it was.
		// Otherwise storage is cleared whenever the mode differs, including a first run with
		// nothing saved: saved "a" and current "b" clears and then stores "b"; saved "b" and
		// current "b" only rewrites "b".
		if (bootMode != null) {
			if (!bootMode.equals(lastBootMode)) {
				PlatformBridge.storageClear();
			}
			// Storing should not be skipped as lastBootMode may either be null (on first time running) or wrong and thus needs updating.
			SharedPreferences.Editor e = pref.edit();
			e.putString("lastBootMode", bootMode);
			e.commit();
		}
	}


	public static boolean isTutorialDone(){
		DotCrittercism.enterFunction();
		String tutorialCk = PersistentCookie.getValueInOurDomain(AppConfig.getCookieNameOfTutorialEnd());
		// Only the exact value "1" counts; a missing cookie or any other value, such as "true",
		// gives false.
		if(tutorialCk != null && tutorialCk.equals("1"))
			return true;
		return false;
	}

	public static void initLCMSdk(MyLCMEventHandler lcmMessageHandler)
	{
		initializeLCM(lcmMessageHandler);
	}

	public static void init() {
		DotCrittercism.enterFunction();
		final Dot appController = Dot.getAppController();
		// The logout observer is added only in the branch that initializes the platform, so
		// calling again after initialization adds no second observer; initializeLCM uses the same
		// check but initializes with the LCM handler.
		if (!PlatformProxy.isInitialized()) {
			PlatformProxy.platformInit(appController);

			// Register handler for when user logs out
			PlatformProxy.addObserver_AuthNotifications_UserLogout(new PlatformNotificationCenterCallback() {
				@Override
				public void onPlatformNotificationReceived(PlatformNotification notification) {
					DotLoginSession.didLogout(appController);
				}
			});
		}
	}
	
	public static void initProxy() {
		final Dot appController = Dot.getAppController();
		// CacheProxy initialization
		boolean useProxy = true;
		String USERNAME_PWD_BASIC = "";
		String CDNRoot = AppConfig.getCDNRoot();
		String remoteBaseURL = AppConfig.makeGameServerURL("");
		// An empty CDN root stays empty; any other root gets one trailing slash, so "root" becomes
		// "root/".
		String cdnURL = CDNRoot.isEmpty() ? "" : CDNRoot + '/';
		String wwwBaseURL =  remoteBaseURL + AppConfig.getServerStaticContentUrl();
		Context controller = appController.getApplicationContext();
		CProxyManager.initialize(controller,AppConfig.getClientContentDirectoryPath(), 
								 wwwBaseURL,useProxy,
								 remoteBaseURL,cdnURL,USERNAME_PWD_BASIC,
								 AppConfig.getApiEndpoint(),
								 AppConfig.getCdnEndpoint());
	    // The proxy starts before the user agent is built below, because the agent records
	    // CProxyManager.isRunning() at that moment.
	    CProxyManager.start();

		Dot.AutofitFrame autofitFrame = DotBootController.getAutofitFrame();
		// getWebView is called on the game view controller with no null check, so
		// setupGameViewIfNeeded has to have run first.
		WGFWebView webView = appController.getGameViewController().getWebView();
		WebSettings webSettings = webView.getSettings();
		String originalAgent = webSettings.getUserAgentString();
		// Locale.US keeps '.' as the decimal mark, so the appended JSON stays parseable in any
		// device locale. For API 30, scale 3.375 and a running proxy the suffix reads
		// _android={"version":30,"scale":3.37500,"cproxy":true}.
		String updatedUserAgent = String.format(Locale.US, "%s _android={\"version\":%d,\"scale\":%.5f,\"cproxy\":%b}", originalAgent,
		Build.VERSION.SDK_INT, autofitFrame.viewScale, CProxyManager.isRunning());

		webSettings.setUserAgentString(updatedUserAgent);
		webSettings.setDatabasePath(appController.getApplicationContext().getDir("localstorage", 0).getPath());

		PersistentCookie.loadCookies();
		setClientInfoToCookie(appController);
	}
	/**
	 * Initializes the platform with the given LCM event handler and registers the logout observer.
	 *
	 * @param lcmMessageHandler
	 */
	public static void initializeLCM(final MyLCMEventHandler lcmMessageHandler) {
		DotCrittercism.enterFunction();
		final Dot appController = Dot.getAppController();
		if (!PlatformProxy.isInitialized()) {
			PlatformProxy.platformInitialize(appController, lcmMessageHandler);

			// Register handler for when user logs out
			PlatformProxy.addObserver_AuthNotifications_UserLogout(new PlatformNotificationCenterCallback() {
				@Override
				public void onPlatformNotificationReceived(PlatformNotification notification) {
					DotLoginSession.didLogout(appController);
				}
			});
		}

	}

	// Starts the login flow with the configured start page URL.
	private static void bootGameWithRalnevan(Dot appController) {
		DotCrittercism.enterFunction();
        DotLoginSession.tryLogin(appController, AppConfig.getStartPageURL());
	}


	public static void bootGameWithoutRalnevan(Dot appController) {
		DotCrittercism.enterFunction();
        loadURL(appController, AppConfig.getStartPageURL());

	}

	/**
	 * Loads a game URL into the game's WebView
	 * @param appController
	 * @param gameUrl
	 */
	 public static void loadURL(Dot appController, String gameUrl) {
		 DotCrittercism.enterFunction();
		 String loadingString = Dot.getAppController().getResources()
				.getString(R.string.loading);
	 	 // The loading message is shown even when gameUrl is null or empty; then nothing is loaded
	 	 // and the message stays.
	 	 ViewManager.getInstance().getGameSplashScreen().upLoginMsg(loadingString);

		 if(gameUrl !=null && !gameUrl.isEmpty())
		 {
			 // mWebViewClient is assigned in setupGameViewIfNeeded and used here without a check.
			 // Animations are torn down before each new page load.
			 PlatformProxyUtil.mWebViewClient.destroyAllAnimation();
			 if (appController.getGameViewController() != null) {
				 appController.getGameViewController().loadURL(gameUrl);
			 }
		 }
	 }



	 /**
	  * Fits the 320x480 design into the screen minus the status bar using the smaller axis ratio,
	  * then centres it. Example: a 1080x1920 screen with a 60px status bar gives height 1860; the
	  * ratios are 3.375 and 3.875, so the scale is 3.375, the size 1080x1620, left 0 and top
	  * (1860-1620)/2 = 120. The int casts truncate, so sizes can fall a pixel short.
	  */
	 public static Dot.AutofitFrame getAutofitFrame() {
			Dot.AutofitFrame frame = new Dot.AutofitFrame();

			int originalWidth = DESIGN_WIDTH;
			int originalHeight = DESIGN_HEIGHT;
			int screenWidth = ScreenUtils.getScreenWidth();
			int screenHeight = ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight();

			float horizontalratio = (float) (screenWidth) / originalWidth;
			float verticalratio = (float) (screenHeight) / originalHeight;
			
			frame.viewScale = Math.min(horizontalratio, verticalratio);
			frame.viewRect.width = (int) (originalWidth * frame.viewScale);
			frame.viewRect.height = (int) (originalHeight * frame.viewScale);
			frame.viewRect.left = (screenWidth - frame.viewRect.width)/2;
			frame.viewRect.top = (screenHeight - frame.viewRect.height)/2;

			return frame;
		}

		/**
		 * The 640x960 base is twice the design size, so this scale is half the autofit scale. The
		 * width and height scale the logo size from DotServerListView. Left is measured from the
		 * screen edge with the horizontal ratio, while top is measured from the game frame's top
		 * with the scale. In the 1080x1860 example the scale is 1.6875, left (int)(175*1.6875) =
		 * 295 and top 120 + (int)(137*1.6875) = 351.
		 */
		public static Dot.AutofitFrame getLogoFrame() {
			Dot.AutofitFrame frame = new Dot.AutofitFrame();

			int originalWidth = 640;
			int originalHeight = 960;
			int screenWidth = ScreenUtils.getScreenWidth();
			int screenHeight = ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight();
			
			float horizontalratio = (float) (screenWidth) / originalWidth;
			float verticalratio = (float) (screenHeight) / originalHeight;
			int gameFrameTop = getAutofitFrame().viewRect.top;
			
			frame.viewScale = Math.min(horizontalratio, verticalratio);
			frame.viewRect.width = (int) (DotServerListView.login_logo_width * frame.viewScale);
			frame.viewRect.height = (int) (DotServerListView.login_logo_height * frame.viewScale);
			frame.viewRect.left = (int)(175 * horizontalratio);
			frame.viewRect.top = gameFrameTop + (int) (137 * frame.viewScale);
			
			return frame;
		}
		/**
		 * Same scheme as getLogoFrame but with the loading logo size; in the same example left is
		 * (int)(141*1.6875) = 237 and top is 120 + (int)(528*1.6875) = 1011.
		 */
		public static Dot.AutofitFrame getLoadingFrame() {
			Dot.AutofitFrame frame = new Dot.AutofitFrame();

			int originalWidth = 640;
			int originalHeight = 960;
			int screenWidth = ScreenUtils.getScreenWidth();
			int screenHeight = ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight();
			
			float horizontalratio = (float) (screenWidth) / originalWidth;
			float verticalratio = (float) (screenHeight) / originalHeight;
			
			frame.viewScale = Math.min(horizontalratio, verticalratio);
			frame.viewRect.width = (int) (DotServerListView.loading_logo_width * frame.viewScale);
			frame.viewRect.height = (int) (DotServerListView.loading_logo_height * frame.viewScale);
			frame.viewRect.left = (int)(141 * horizontalratio);
			int gameFrameTop = getAutofitFrame().viewRect.top;
			frame.viewRect.top = gameFrameTop + (int) (528 * frame.viewScale);
			
			return frame;
		}

	/**
	 * Places a view at the frame's left and top with its width and height; the GL view and the
	 * video both use the game frame this way, so they cover the same area.
	 */
	public static ViewGroup.LayoutParams createAutofitLayoutParams(Dot.AutofitFrame autofitFrame) {
		return new WGFAbsoluteLayout.LayoutParams(autofitFrame.viewRect.left, autofitFrame.viewRect.top,
				autofitFrame.viewRect.width, autofitFrame.viewRect.height);
	}

	/**
	 * Copies the ClientInfo data into persistent cookies
	 * @param appController 
	 * **/
	public static void setClientInfoToCookie(Dot appController){
		DotCrittercism.enterFunction();
		Map<String, String> clientInfomapClone = ClientInfo.getClientInfo(appController, false);
		
		// set clientinfo cookie
		for (Map.Entry<String, String> entryOfCookie : clientInfomapClone.entrySet()) {
			PersistentCookie.setCookie(entryOfCookie.getKey() , entryOfCookie.getValue());
		}
	}
	/**
	 * Sync the Cookie 
	 * 
	 * @param appController 
	 * **/
	public static void syncPersistentCookies(Dot appController){		
		// didLogout calls this after deleting cookies, so the stored cookies are loaded again and
		// the client info cookies are written back.
		PersistentCookie.loadCookies();
		DotBootController.setClientInfoToCookie(appController);
	}

	public static void setUpWebViewNeeded() {

	}


	public static void setupGameViewIfNeeded(final Dot appController) {
		DotCrittercism.enterFunction();

		if (appController.getGameViewController() == null) {

			Dot.AutofitFrame gameFrame = DotBootController.getAutofitFrame();

	        // Create the GameViewController

		    Dot.gameViewController = new GameViewController(appController,gameFrame);
		    
		    // The GL view is created before DotWebViewClient, which takes it as an argument.
		    // setZOrderOnTop puts its surface above the window, so it draws over the WebView.
		    mGLView = new TranslucentGLSurfaceView(appController);
		    mGLView.setZOrderOnTop(true);
		    
		    //use frameview as videoview's mother view
		    videoViewController = new VideoViewController (appController, Dot.gameViewController.getFrameView(), DotBootController.createAutofitLayoutParams(gameFrame), null);
				
		    WGFWebView webView = appController.getGameViewController().getWebView();
			  //register our own webviewclient as decorator of the game view's client
	        PlatformProxyUtil.mWebViewClient = new DotWebViewClient(appController,appController.getGameViewController(), webView,mGLView,videoViewController);
			// The game's own WebView client stays in place and gets this instance as its
			// decorator; loadURL and didLogout later reach the same object through
			// PlatformProxyUtil.mWebViewClient.
			appController.getGameViewController().getWebViewClient().setDecorator(PlatformProxyUtil.mWebViewClient);
						
			webView.setWebChromeClient(new WebChromeClient() {

				/**
				 * If message is a native function discriminated by
				 * "nativefn:" header then it will be dispatched and will return
				 * true, otherwise, it will return false
				 *
				 * @param message
				 *            original message delivered from Javascript
				 * @return true if dispatched, otherwise returns false
				 */
				private boolean dispatchIfPossible(String message) {
					// The header must sit at index 0. For example, "nativefn:abc" dispatches
					// "abc", while "x nativefn:abc" dispatches nothing. Only a page of the game
					// server dispatches.
					if (message != null && appController.getGameViewController().getWebViewClient().isOnGameServer()) {
						final String nativefnHeader = "nativefn:";
						if (message.indexOf(nativefnHeader) == 0) {
							String nativefn = message.substring(nativefnHeader.length());
							PlatformProxyUtil.mWebViewClient.dispatchNativeFunctions(nativefn);
							return true;
						}
					}
					return false;
				}

				@Override
				public boolean onConsoleMessage(ConsoleMessage cm) {
					// Returns true in every case, so the WebView never logs console messages
					// itself; messages that are not dispatched reach the sphybrid log only when
					// debug logging is on.
					if (!dispatchIfPossible(cm.message())) {
						// Output line numbers and sourceIDs in sphybrid log
						if (com.ralnevan.android.sphybrid.utils.Log.isShowDebugLog()){
							com.ralnevan.android.sphybrid.utils.Log.i(TAG, cm.message() + " line " + cm.lineNumber() + " of " + cm.sourceId());
						}
					}
					return true;
				}

				@Override
				public boolean onJsAlert(WebView view, String url,
										 String message, JsResult result) {
					// Empty alerts are cancelled and treated as handled.
					if (message != null && !message.isEmpty()) {
						// A dispatched alert is cancelled, which shows no dialog and releases the
						// waiting JavaScript alert call. A non-empty message that is not
						// dispatched returns false, so the WebView shows its default dialog.
						if (dispatchIfPossible(message)) {
							result.cancel();
							return true;
						}
					} else {
						result.cancel();
						return true;
					}
					return false;
				}
			});
			
			WGFAbsoluteLayout view = appController.getGameViewController().getFrameView();
			// Same frame as the game view and the video, so the layers line up.
			mGLView.setLayoutParams(DotBootController.createAutofitLayoutParams(gameFrame));
			Cocos2dxRenderer render = new Cocos2dxRenderer(false);
			mGLView.setCocos2dxRenderer(render);
			view.addView(mGLView);
			Cocos2dxHelper.init(appController, appController);
			appController.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			// Index 0 puts the frame view behind any children rootView already holds.
			appController.rootView.addView(appController.getGameViewController().getFrameView(), 0);
			appController.showGLBridge(false);

		}
	}

    public static VideoViewController getVideoViewController() {
        return videoViewController;
    }

    public static void runOnGLThread(Runnable pRunnable) {
        // queueEvent runs the task on the GL renderer thread; mGLView is not checked, so this
        // depends on setupGameViewIfNeeded having run.
        mGLView.queueEvent(pRunnable);
    }
    
    private static double getIntervalTime()
    {
    	// models that get the higher frame rate regardless of API level
    	String[] exceptedModels={"SC-02C","ISW11SC","SC-05D","GT-I9100","SGH-T989","GT-N7000"};
    	//list for low spec models
    	String[] LowSpecModels={"F-05E"};
    	String curModel=Build.MODEL;
    	int curOSVersion= Build.VERSION.SDK_INT;
    	double interval= 0.03333333333333333;   //low-spec  30 frame per second 
    	// The low-spec list is checked first, so F-05E gets 15 fps even on API 11 or above. Any
    	// other device gets 45 fps at API 11 or above or when its model is listed, and 30 fps
    	// otherwise; for example, GT-I9100 on API 10 gets 45 fps.
    	if(Arrays.asList(LowSpecModels).contains(curModel)) {
    		interval = 0.06666666666666667;   //lower spec 15 frame per second
    	}else if(curOSVersion  >=  11 || Arrays.asList(exceptedModels).contains(curModel)) {
            // devices with API 11 or above, set the fps to 45
    		interval = 0.022222222222222223;
        }
    	return interval;
    }
    
    /*
     * Sets the cocos2d-x frame interval chosen for the current device.
     */
    public static void setAnimationInterval()
    {
    	Cocos2dxRenderer.setAnimationInterval(getIntervalTime());
    }
}
