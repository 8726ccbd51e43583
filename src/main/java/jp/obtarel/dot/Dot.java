/*
 * Main Android activity that boots a native Cocos2d-x game together with a web game page and links
 * both to platform, tracking and LCMSDK services. onCreate first turns away duplicate or
 * unsupported launches, then builds a black FrameLayout root holding the server-list view and
 * splash screen and hands control to DotBootController. The lifecycle callbacks forward each state
 * change to the platform proxy, tracking receiver, cookie sync and CProxyManager, and tell the
 * page it moved to the background or foreground by running JavaScript in its WebView. Static
 * fields hold the latest instance, the event handler and the game view controller, so static
 * helpers and other classes can reach the running activity. The onLogout flag, set by login,
 * onLogout and showGameCg, decides whether hideAndUnloadGameSplash swaps the server list for the
 * GL game view.
 */
package jp.obtarel.dot;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;

import com.obtarel.msg.MessageMgr;
import com.obtarel.serverlist.DotServerListView;
import com.obtarel.serverlist.ServerInfo;
import com.obtarel.serverlist.ServerListMgr;
import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.sdk.LCMSDK;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.GameSplashScreen;
import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.ViewManager;
import com.ralnevan.android.sphybrid.utils.ClientInfo;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.utils.ScreenUtils;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.obtarel.cproxy.CProxyManager;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformTrackingReceiver;
import jp.obtarel.platform.PlatformUser;

import org.cocos2dx.lib.Cocos2dxHandler;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

/**
 * Implements Cocos2dxHelperListener, so the Cocos2d-x runtime sends its dialog, edit-box and
 * GL-thread requests through this activity.
 */
@SuppressLint({"SetJavaScriptEnabled", "InlinedApi", "NewApi"})
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Dot extends Activity implements Cocos2dxHelper.Cocos2dxHelperListener {
	// Set near the start of every onCreate, before the duplicate-process and GLES checks, so it
	// points at the most recently created instance even if that instance then finishes at once.
	private static Dot appController = null; 
    // Class definition: AutofitFrame
    //-------------------------------
    public static class AutofitFrame {
        /**
         * Allocated by the constructor, so a newly built frame never has a null rect; viewScale
         * starts at 0 until a caller fills it in.
         */
        public WGFViewRect viewRect;
        public float viewScale;
        
        public AutofitFrame() {
            viewRect = new WGFViewRect();
        }
    }

	static {
		// Runs once when the class is initialized, so both libraries are loaded before any native
		// method below (startGameCG, purgeCachedData, showGL, setContentPath) can be called; the
		// platform library is loaded before the game library.
		PlatformProxy.loadLibrary();
		System.loadLibrary("game");
	}

    private static final String TAG = "Dot";
	private static MyLCMEventHandler eventHandler;
    public static GameViewController gameViewController = null;
    // Static and created lazily by handleIntentFromProxyActivity; it stays null until an intent
    // with extras passes through there.
    private static UrlschemeInfo urlschemeInfo = null;
    public ViewGroup rootView = null;
    public GameSplashScreen gameSplash = null;
    private static PlatformUser user = null;
    private final static String SHOWING_SETTINGS_KEY = "Showing settings";
    public static final boolean INTERNAL_BUILD = false;
    
    private static final int WEB_BROWSER_REQUEST_CODE = 8008;
    private static final int BOOT_MODE_SELECTOR_REQUEST_CODE = 8007;
    
    // A single receiver instance, registered by onResume while the keyguard is showing and
    // unregistered by itself once the user unlocks.
    private UnLockReceiver receiver = new UnLockReceiver();
	// Makes sure the launch intent is handled at most once per instance, and only after the
	// remote-notification listener was set.
	private boolean started = false;

    // Cocos2dxHelper
    private Cocos2dxHandler mHandler = null;
    // True from the end of onPause until the end of the next onResume.
    private boolean isPaused = false;
    // Written only through setWasSentToOS; handleIntent reads it to label a notification as
    // "background" or "notrunning".
    private boolean wasSentToOS = false;

	// Handler to get back to UI thread
	private final Handler handler = new Handler();

	// End Cocos2dxHelper

	public class UrlschemeInfo {
		public UrlschemeInfo() {
		}

		/**
		 * Holds the value stored under queryAccessKey in the proxy activity's extras; it becomes
		 * null when that extra is absent, because Bundle.getString returns null for a missing key.
		 */
		String query = "";
		final static String queryAccessKey = "getquery";
	}

	// Built by handleIntent from the extras of a launching or new intent; status records whether
	// the app was already running in the background.
	public class RemoteNotificationInfo {
		public RemoteNotificationInfo() {
		}

		String status = "";
		String extras = "";
	}

	// Null until an intent with extras is handled; callers read it with getRemoteNotificationInfo
	// and reset it with clearRemoteNotificationInfo.
	private RemoteNotificationInfo notificationInfo = null;
    // Becomes true when the phone reports CALL_STATE_IDLE and is reset to false in every onPause;
    // ringing and off-hook states leave it unchanged.
    private boolean callState = false;

	// Server Management
	public static final int TITLE_VIEW_TIME = 3000;
	public DotServerListView serverView = null;
	private SharedPreferences mySharePreferences;

	// kill condition
	private boolean onLogout = true;
	static private LCMApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Log.isShowDebugLog())
			Log.i(TAG, "onCreate called");
		super.onCreate(savedInstanceState);

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Only the idle state is acted on; the listener is registered with LISTEN_CALL_STATE, so
        // call-state changes are the only events it receives.
        PhoneStateListener phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        callState = true;
                        break;
                    default:
                        break;

                }
            }
        };

        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		appController = this;
		eventHandler = new MyLCMEventHandler();
		user = new PlatformUser();
		application = (LCMApplication) getApplication();

		// Disables the debug log after the check at the top of this method, so only that first
		// onCreate message can depend on the earlier flag value.
		Log.setDebugLogFlag(Log.printLocation.printLog_None);
		// When enabled, crash reporting is started with an app id read from the application's
		// manifest meta-data.
		if (DotCrittercism.useCrittercism) {

			Bundle bundle = MetaDataUtils.getAppMetaData(this);

			String crittercismAppID = bundle
					.getString("crittercismAppID");

			DotCrittercism.enable(getApplicationContext(),
					crittercismAppID);
		}
		DotCrittercism.enterFunction();

		mHandler = new Cocos2dxHandler(this);
		// Must come before setContentView further down, because Android rejects window feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        PlatformTrackingReceiver.onCreate(this);
        // When the local-notification receiver reports it handled this launch, the activity
        // finishes before the process checks and before any views are built.
        if (LocalNotificationReceiver.fromOnCreate(this))
        {
        	DotCrittercism.Log.i(TAG, "Finish LocalNotificationReceiver.fromOnCreate");
            finish();
            return;
        }
		// Looks up this app's own process entry to tell a fresh process apart from a second
		// activity created inside a process that already runs the game.
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();

		String currentPackageName = getPackageName();
		for (ActivityManager.RunningAppProcessInfo appProcess : list) {
			if (currentPackageName.equals(appProcess.processName)) {
				// Example: the first launch records pid 4321; if another launch then creates a Dot
				// in that same process outside the task root, 4321 == 4321, so this copy finishes
				// and sets the flag that makes onDestroy skip the shared teardown.
				if (DotBootController.dotProcessID == appProcess.pid && !isTaskRoot()) {
					DotCrittercism.Log.i(TAG, "Don't create an activity, when it've already created.");
				    finish();
                    DotBootController.dualBootProtectionFlag = true;
					return;
				}
				// Remembers the pid only for the instance that passes the check, and the loop
				// stops at the first matching process name.
				DotBootController.dotProcessID = appProcess.pid;
				break;
			}
		}
		
        // Resets the shared login state so that a fresh activity never inherits a success flag or
        // callback id from an earlier instance.
        PlatformProxyUtil.loginSuccess = false;
		PlatformProxyUtil.LoggedIn = false;
		PlatformProxyUtil.LoginCallbackId = 0;
		// Quits before any GL-dependent setup when the device lacks OpenGL ES 2.0.
		if (!detectOpenGLES20()) {
			DotCrittercism.Log.i("activity", "don't support gles2.0");
			finish();
			return;
		}
		
		// Must run before the hardware-acceleration check and before the boot mode is set below,
		// because both read or write AppConfig.
		AppConfig.init(this);
		/*设置 硬件渲染*/
		if(AppConfig.useHardwareAccelerated()){
			int mask = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
			getWindow().setFlags(mask, mask);
		}
		

		ScreenUtils.init(this);
		
		ClientInfo.initAndroidInfo();
		
		// Initialize WebView cookie manager
        CookieSyncManager.createInstance(this);
        // The createInstance call above has to run before CookieSyncManager.getInstance() is used
        // in onPause, onResume and onStop, because getInstance throws IllegalStateException
        // without it; expired cookies are dropped at each launch.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeExpiredCookie();
		
		// Initialize the platform bridge
		PlatformBridge.context = this.getApplicationContext();
		// Both helpers get the application context rather than the activity, so they do not hold
		// on to this activity.
		PersistentCookie.context = this.getApplicationContext();
		// Allocate the root view
		rootView = new FrameLayout(this);
		// Black root container; the server list view is added to it by showServerView and removed
		// again by hideAndUnloadGameSplash.
		rootView.setBackgroundColor(Color.BLACK);
		setContentView(rootView);

		// Create the server list view
		serverView = new DotServerListView(this,
				DotBootController.createAutofitLayoutParams(DotBootController.getAutofitFrame()));

        // Order matters here: views and splash are set up and the server list is attached before
        // bootGame runs, and the preferences are loaded before bootGame reads any server info.
        serverView.fadeInAndOut();
        ViewManager.getInstance().initViews();
        showServerView();
        ViewManager.getInstance().showSplashScreen();
        mySharePreferences = getSharedPreferences("server_info", Context.MODE_PRIVATE);
        // The boot mode is fixed here rather than chosen through BootModeSelector.
        AppConfig.setBootMode("production_dot_aws");
		DotBootController.bootGame(Dot.getAppController());
		// The launch intent is parsed only if the remote-notification listener could be set; the
		// started flag keeps this from repeating.
		if (!this.started && PlatformProxy.setRemoteNotificationListener()) {
			handleIntent(getIntent());
			this.started = true;
		} 
		
		rootView.setKeepScreenOn(true);
		DotCrittercism.exitFunction();
	}
	
    // Launches the boot-mode picker for a result; onActivityResult passes every result, this one
    // included, straight to LCMSDK.
    private void showBootModeSelector() {
        DotCrittercism.enterFunction();
        // Start the activity that allows the user to choose the bCS to boot.
        Intent intent = new Intent(this, BootModeSelector.class);        
        startActivityForResult(intent, BOOT_MODE_SELECTOR_REQUEST_CODE);
    }
    
    // The target URL travels in the "requiredURL" extra, and the result comes back under
    // WEB_BROWSER_REQUEST_CODE.
    public  void showWebBrowser(String url) {
    	DotCrittercism.enterFunction();
        // Start the in-app web browser for the given URL.
        Intent intent = new Intent(this, WebBrowser.class);  
        intent.putExtra("requiredURL", url);
        startActivityForResult(intent, WEB_BROWSER_REQUEST_CODE);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	// Every activity result is forwarded to LCMSDK; no request code is handled locally.
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		DotCrittercism.enterFunction();
		super.onActivityResult(requestCode, resultCode, data);
		LCMSDK.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		DotCrittercism.Log.i(TAG,"onPause called");

		// Writes cookies to storage before the platform and tracking pause calls, then cancels any
		// login session still in progress.
		CookieSyncManager.getInstance().sync();
		PlatformProxyUtil.pause(this);
		PlatformTrackingReceiver.onPause(this);
        DotLoginSession.cancel();

		if (gameSplash != null) {
			gameSplash.hideProgressView();
		}
		// Cookies are saved only when a game view exists and PersistentCookie reports that they
		// were loaded.
		if (gameViewController != null) {
			if (PersistentCookie.isLoadCookies()) {
				PersistentCookie.saveCookies();
			}

		}
        callState = false;
		// The typeof guard keeps this from throwing when the page has no kickmotor object, and the
		// inner check calls the background hook only if the page defines it.
		String js = "if (typeof kickmotor !== 'undefined') { if(kickmotor.nativefn.androidApplicationBackground) kickmotor.nativefn.androidApplicationBackground(); }";
		safeInvokeJS(js);
		DotBootController.onPause();
		super.onPause();
		// Set last, after super.onPause, so isPaused() turns true only when the pause work is
		// done.
		isPaused = true;
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// handleIntent below also calls setIntent, so a later getIntent() returns this new intent
		// rather than the launch intent.
		PlatformProxyUtil.intent(newIntent);
        LocalNotificationReceiver.fromOnNewIntent(this, newIntent);
		handleIntent(newIntent);
	}

    public boolean getCallState() {
        return callState;
    }

	// Returns -1 when the platform is not initialized or no game view exists; otherwise it returns
	// the WebView's load progress, which runs from 0 to 100.
	public int getWebViewProgress()
	{
		return PlatformProxy.isInitialized() && gameViewController != null ? gameViewController.getWebView().getProgress() : -1;
	}

	@Override
	protected void onResume() {
		DotCrittercism.Log.i(TAG,"onResume called");
		super.onResume();
		CookieSyncManager.getInstance().startSync();
		PlatformTrackingReceiver.onResume(this);
		PlatformProxyUtil.resume(this);
      
        if (PlatformProxy.isInitialized() && gameViewController != null) 
        {
        	gameViewController.updateBalanceButton();
        }
		// When kickmotor exists but lacks androidApplicationForeground, the else branch calls
		// $.nativefn.onApplicationForeground instead; with no kickmotor object nothing runs.
		String js = "if (typeof kickmotor !== 'undefined') { if(kickmotor.nativefn.androidApplicationForeground) "
				+ "kickmotor.nativefn.androidApplicationForeground(); "
				+ "else $.nativefn.onApplicationForeground(); }";
		safeInvokeJS(js);
		
		KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);   //得到键盘锁管理器对象
		// While the lock screen is up, the Cocos2d-x resume waits for ACTION_USER_PRESENT and is
		// done by UnLockReceiver; otherwise it resumes at once.
		boolean isScreenLock = km.inKeyguardRestrictedInputMode();//参数true代表屏幕锁定  
		if(isScreenLock){
			DotCrittercism.Log.i(TAG, "Screen locked.");
			IntentFilter localIntentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
			registerReceiver(receiver, localIntentFilter);
		}else{
			DotBootController.resumeCocos2dx();
		}

		DotBootController.onResume();
		
		//publish facebook app
		PlatformProxy.facebookPublishInstallAsync(this.getApplicationContext(), AppConfig.getFacebookAppId());
		
		// Cleared at the very end, after every resume step above has run.
		isPaused = false;
	}

	@Override
	public void onStart() {
		DotCrittercism.Log.i(TAG,"onStart called");
		super.onStart();
		// Each start restarts CProxyManager and runs the platform login again, so the login logic
		// runs on every return to the foreground.
		CProxyManager.start();
		PlatformProxyUtil.executePlatformLogin(this);
        GASDKBridge.activityStart(this);
	}

	@Override
	public void onStop() {
		DotCrittercism.Log.i(TAG,"onStop called");
		CookieSyncManager.getInstance().stopSync();
		PlatformProxyUtil.stop(this);
		PlatformTrackingReceiver.onStop(this);
		// CProxyManager gets a lingering stop here and is shut down for good only in onDestroy.
		CProxyManager.lingerStop();
        GASDKBridge.activityStop(this);
        super.onStop();
	}

	@Override
	public void onRestart() {
		DotCrittercism.Log.i(TAG,"onRestart called");
		super.onRestart();
		PlatformTrackingReceiver.onRestart(this);
		// The platform restart is skipped until PlatformProxy has been initialized.
		if (PlatformProxy.isInitialized()) {
			PlatformProxyUtil.restart(this);
		}
	}

	@Override
	protected void onDestroy() {
		DotCrittercism.Log.i(TAG,"onDestroy called");
		DotCrittercism.enterFunction();

        // A duplicate instance that onCreate finished must not tear down the static game view,
        // boot controller and platform state, because they belong to the instance that keeps
        // running; it only clears the flag.
        if (!DotBootController.dualBootProtectionFlag) {
            PlatformProxyUtil.loginSuccess = false;
		if (gameViewController != null) {
			gameViewController.destroy();
			gameViewController = null;
		}
		DotBootController.onDestroy();
		PlatformProxyUtil.destroy(this);

		eventHandler.onExit();
		
        PlatformTrackingReceiver.onDestroy(this);
		CProxyManager.shutdown();
        }

        else
        {
            DotBootController.dualBootProtectionFlag = false;
        }
        super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		// Every touch is shown to LCMSDK before normal dispatch, and the return value comes from
		// the normal dispatch alone.
		LCMSDK.dispatchTouchEvent(this, ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onLowMemory() {
		DotCrittercism.Log.i(TAG,"onLowMemory called");
		DotCrittercism.enterFunction();
		super.onLowMemory();
		
		// Asks the native game layer to free its cached data.
		purgeCachedData();
		
	}

	@Override
	public void onBackPressed() {
		DotCrittercism.enterFunction();
		// Back does nothing until a game view with a WebView exists.
		if (gameViewController != null && gameViewController.getWebView() != null) {
			// On a game-server page the page's own back handler decides what happens; on any other
			// page the user is asked to confirm quitting, with the process killed on yes.
			if (doesWebViewShowGamePage()) {
				String js = "if ($ && $.nativefn && $.nativefn.onBackKey) { $.nativefn.onBackKey(); }";
				safeInvokeJS(js);
			}
			else if(gameViewController.getWebView().canGoBack()){
				exitApplication(true, true);
			}
			else {
				exitApplication(true, true);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		PlatformProxy.conf(newConfig);
	}

	////////////////////////////////////////////////////////////////////////////
	// Cocos2dxHelperListener
	@Override
	public void showDialog(final String pTitle, final String pMessage) {
		// Cocos2d-x dialog requests are only logged; no dialog is shown.
		DotCrittercism.Log.w(TAG, "Not supported: showDialog " + pTitle + " " + pMessage);
	}

	@Override
	public void showEditTextDialog(String pTitle, String pContent,
			int pInputMode, int pInputFlag, int pReturnType, int pMaxLength) {
		// The edit box is not built here; it is posted as a message to mHandler, which shows the
		// dialog when it handles the message.
		Message msg = new Message();
		msg.what = Cocos2dxHandler.HANDLER_SHOW_EDITBOX_DIALOG;
		msg.obj = new Cocos2dxHandler.EditBoxMessage(pTitle, pContent, pInputMode, pInputFlag,
				pReturnType, pMaxLength);

		this.mHandler.sendMessage(msg);
	}

	@Override
	public void runOnGLThread(final Runnable pRunnable) {
		// GL work goes through DotBootController, which owns the GL view.
		DotBootController.runOnGLThread(pRunnable);
	}

	// doConfirm shows a dialog that cannot be dismissed with back or a touch outside; kill chooses
	// between a full exit and sending the task to the background.
	public void exitApplication(boolean doConfirm, boolean kill) {
		DotCrittercism.enterFunction();
		if (doConfirm) {
			// The strings are looked up by name at runtime, so each of the four names must exist
			// as a string resource; getIdentifier returns 0 for a missing one and getString(0)
			// then throws Resources.NotFoundException.
			String exit_app_title = this.getResources().getString(this.getResources().getIdentifier("exit_app_title", "string", this.getPackageName()));
			String yes_button = this.getResources().getString(this.getResources().getIdentifier("yes_button", "string", this.getPackageName()));
			String no_button = this.getResources().getString(this.getResources().getIdentifier("no_button", "string", this.getPackageName()));
			String exit_app_message = this.getResources().getString(this.getResources().getIdentifier("exit_app_message", "string", this.getPackageName()));

	        new AlertDialog.Builder(this)
	                .setTitle(exit_app_title)
	                .setMessage(exit_app_message)
	                .setCancelable(false)
	                .setPositiveButton(yes_button,
	                new DialogInterface.OnClickListener()
	                {
	                    @Override
	                    public void onClick(DialogInterface dialog, int id) {
	                    	// Yes with kill runs onExit, which ends the whole process; without
	                    	// kill the task just moves to the background. No closes the dialog
	                    	// only.
	                    	if (kill) {
	                    		Dot.getAppController().onExit();
	                    	}
	                    	else {
	                    		moveTaskToBack(true);
	                    	}
	                    }
	                })
	                .setNegativeButton(no_button, null)
	                .show();
		}
		else {
			// Without confirmation, kill only finishes this activity and does not end the process
			// as onExit does.
			if (kill) {
				this.finish();
			}
			else {
				this.moveTaskToBack(true);
			}
		}
	}
	
	// Implemented in the native game library loaded in the static block.
	public static native void startGameCG();
	private static native void purgeCachedData();

	private static native void showGL(boolean needToShow);	
	private static native void setContentPath(String contentPath, String serverContentUrl);
	////////////////////////////////////////////////////////////////////////////
	// internal utilities

	private boolean doesWebViewShowGamePage() {
		// A page counts as the game page when its URL starts with the game server URL built for an
		// empty path; a null URL, such as before the first load, gives false.
		DotCrittercism.enterFunction();
		String url = gameViewController.getWebView().getUrl();
		return url != null ? url.startsWith(AppConfig.makeGameServerURL("")) : false;
	}
	
	// Runs the script in the current page through a javascript: URL; it does nothing while there
	// is no game view or WebView.
	private void safeInvokeJS(final String js) {
		if(gameViewController!=null&&gameViewController.getWebView()!=null){
			gameViewController.getWebView().loadUrl("javascript:" + js);
		}
	}

    private boolean detectOpenGLES20() {
    	DotCrittercism.enterFunction();
        ActivityManager am =
                (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower
        // 16, so 0x20000 means 2.0; a device reporting 0x30000 (3.0) passes as well.
        return (info.reqGlEsVersion >= 0x20000);
    }

	private class UnLockReceiver extends BroadcastReceiver {

		/**
		 * Unregisters first so that later unlocks are not delivered; the exception is swallowed,
		 * so a second delivery after unregistration (unregisterReceiver throws
		 * IllegalArgumentException for an unregistered receiver) still resumes Cocos2d-x.
		 */
		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {
			try
			{
				unregisterReceiver(receiver);
			} catch (Exception e)
			{
			}
			DotBootController.resumeCocos2dx();
		}
	}
	
	
	
	public void openExternalURL(String requestURL){
		DotCrittercism.enterFunction();
		// The URL goes to whichever app handles ACTION_VIEW for it; canOpenExternalURL is the way
		// to check first whether such an app exists.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(requestURL));
		startActivity(i);
	}

	public void createRole(String roleId , String roleName, String createRoleTime){
		// Reports a CreateRole event to LCMSDK as a JSON string; the zone id and name come from
		// the server currently selected in ServerListMgr.
		ServerInfo info = ServerListMgr.shareServerListMgr().getCurrInfo();
		String event = "CreateRole";
		HashMap<String, Object> infoMap = new HashMap<String, Object>();
		infoMap.put("roleId", roleId);
		infoMap.put("roleName", roleName);
		infoMap.put("zoneId", info.getmServerId());
		infoMap.put("zoneName", info.getName());
		infoMap.put("createRoleTime", createRoleTime); 

		JSONObject jsonExtraData = new JSONObject(infoMap);
		LCMSDK.setExtra(event, jsonExtraData.toString());
	}
	
	public void openMailURL(String requestURL) {
		// The requestURL argument is not used; this always opens the LCMSDK customer-service
		// screen.
		LCMSDK.showCS(appController);
	}

    public void canOpenExternalURL(final String requestURL, final int callbackId) {
        DotCrittercism.enterFunction();
        boolean canOpen = false;
        try {
            PackageManager pm = getPackageManager();
            Intent externalurl = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(requestURL));
            // The URL can be opened when some activity resolves the VIEW intent; any exception
            // while parsing or resolving is logged and leaves canOpen false.
            ComponentName cn = externalurl.resolveActivity(pm);
            canOpen = (cn != null);
        } catch (Exception e) {
            DotCrittercism.Log.d("Dot", e.toString());
        }
        // The answer goes back to the page as a callback identified by callbackId, written with an
        // unquoted key.
        PlatformProxyUtil.callCallbackWebView(canOpen ? "{canOpen:true}"
                : "{canOpen:false}", callbackId);
    }

    public void checkInstalled(final String packageName1, final String packageName2, final int callbackId) {
        DotCrittercism.enterFunction();
        boolean package1Installed = checkInstalledOne( packageName1);
        boolean package2Installed = checkInstalledOne( packageName2);

        // Example: "a.b" installed and "c.d" not gives {"a.b":true, "c.d":false}; Locale.US fixes
        // the formatting, and %b prints the booleans as true or false.
        String args = String.format(Locale.US, "{\"%s\":%b, \"%s\":%b}",
                packageName1, package1Installed, packageName2, package2Installed);
        PlatformProxyUtil.callCallbackWebView(args, callbackId);
    }
    private boolean checkInstalledOne(final String packageName) {
        DotCrittercism.enterFunction();
        // A null or empty name counts as not installed without asking the PackageManager.
        if (packageName == null || packageName.isEmpty() ) {
            return false;
        }
        try {
            getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public void intentShare(final String message, final String app_name) {
        DotCrittercism.enterFunction();
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        // With a package name the share is limited to that app; with none, every app that accepts
        // text/plain is offered in the chooser.
        if (app_name != null && !app_name.isEmpty()) {
            shareIntent.setPackage(app_name);
        }

        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

        startActivity(Intent.createChooser(shareIntent, "Share with"));
    }

	private void handleIntent(Intent i) {
		if (i != null) {
			// Stored as the activity's intent even when it has no extras, in which case
			// notificationInfo keeps its previous value.
			this.setIntent(i);
			Bundle extras = i.getExtras();
			if (extras == null) {
				if (Log.isShowDebugLog())
					Log.i(TAG, "Intent extras is empty");
				return;
			}

			if (Log.isShowDebugLog()) {
				String text = extras.getString("message");
				Log.i(TAG, "message" + text);
			}
			// Each intent with extras replaces any notification info not yet cleared, and extras
			// comes from the "extras" string, which is null when absent.
			notificationInfo = new RemoteNotificationInfo();
			if (wasSentToOS)
				notificationInfo.status = "background";
			else
				notificationInfo.status = "notrunning";

			notificationInfo.extras = extras.getString("extras");
		}
	}

	private void handleIntentFromProxyActivity(Intent i) {
		if (i != null) {
			Bundle extras = i.getExtras();
			if (extras == null) {
				if (Log.isShowDebugLog())
					Log.i(TAG, "Intent extras of Proxy Activity is empty");
				return;
			}
			if (urlschemeInfo == null) {
				urlschemeInfo = new UrlschemeInfo();
			}
			// Overwrites the query on every call, so only the latest proxy intent's query is kept.
			urlschemeInfo.query = extras
					.getString(UrlschemeInfo.queryAccessKey);
		}
	}
    
    public GameViewController getGameViewController() {
        return gameViewController;
    }
    
    // Public route for other classes to the private native showGL.
    public void showGLBridge(boolean showGraphics) {
    	showGL(showGraphics);
    }
    
    
    public void showServerView(){
    	showGL(false);
    	// Removing it first lets the view be added again; the new addView places it as the last
    	// child, which a FrameLayout draws above the others.
    	if (serverView.getView().getParent() != null) {
    		rootView.removeView(serverView.getView());
    	}
    	
    	rootView.addView(serverView.getView());
    }

    public SharedPreferences getPreferences() {
    	return mySharePreferences;
    }
    
    public DotServerListView getServerListView() {
    	return serverView;
    }
    
    public void hideAndUnloadGameSplash() {
    	// Runs only after login() or showGameCg(true); it removes the server list, sets up the
    	// handler bundles and animation interval, shows the top and bottom bars and then the GL
    	// view.
    	if(!onLogout){
	    	if (serverView.getView().getParent() != null) {
	    		rootView.removeView(serverView.getView());
	    	}
	    	Dot.getEventHandler().setVcBundles();
	
	        DotBootController.setAnimationInterval();
	        
	        getGameViewController().ShowTopBottomView();
	        
	        showGL(true);
    	}
    }
    
    public boolean isPaused() {
        return isPaused;
    }
    
    public void setWasSentToOS(boolean newBool) {
    	wasSentToOS = newBool;
    }

    public static Dot getAppController() {
        return appController;
    }
    
    // Passes the client content folder and the server static-content URL from AppConfig to the
    // native layer.
    public static void setContentDirectoryPath() {
    	String contentPath = AppConfig.getClientContentDirectoryPath();
    	String serverContentUrl = AppConfig.getServerStaticContentUrl();
    	setContentPath(contentPath, serverContentUrl);
    }
    
    public RemoteNotificationInfo getRemoteNotificationInfo() {
    	return notificationInfo;
    }
    
    public UrlschemeInfo getUrlschemeInfo() {
    	return urlschemeInfo;
    }
    
    public void clearRemoteNotificationInfo() {
    	notificationInfo = null;
    }
    
    public static MyLCMEventHandler getEventHandler() {
    	return eventHandler;
    }
	@Override
	public void onProvideAssistData(Bundle data) {
		super.onProvideAssistData(data);
	}
	
	/**
	 * 显示服务器列表
	 */
	public static void showServerlist() {
		// Runs on the UI thread of the latest instance held in appController; the GL view is
		// hidden before the "_server_list" message is sent.
		getAppController().runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	showGL(false);
				MessageMgr.getInstance().sendMsg("_server_list");
			}
		});
	}

	public static LCMApplication getLcmApplication() {
		return application;
	}
	
    public PlatformUser getPlatformUser() {
    	return user;
    }
    /**
     * 退出逻辑
     */
    public  void onExit(){
    	// finish and a direct onDestroy run first; the finally block always runs LCMSDK.quit and
    	// System.exit(0), so the process ends even when a step throws, and the return in the catch
    	// does not stop it.
    	try {
			finish();
			onDestroy();
			LCMSDK.quit();
		} catch (Exception e) {
			return;
		} finally{
			LCMSDK.quit();
			System.exit(0);
		}
    	      
    }
    /**
     * 注销逻辑
     */
    
    public void onLogout(){
    	// Marks the user as logged out, which keeps hideAndUnloadGameSplash from showing the game
    	// view again.
    	onLogout = true;
    }
    public void login(){
    	onLogout = false;
    }
    // Showing the game CG counts as logged in and hiding it as logged out, so the onLogout flag
    // always ends up as the opposite of isShow.
    public void showGameCg(boolean isShow){
    	if(isShow){
    		onLogout = false;
    	}else{
    		onLogout = true;
    	}
    }
    // Returns the boxed value of the onLogout flag, which starts as true.
    public Boolean hasLogout(){
    	return onLogout;
    }
}
