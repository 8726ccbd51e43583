/*
 * Runs the login and logout flow for the game view. tryLogin checks the network and hands off to
 * platform login. onLoginComplete then either reuses a long-lived session, copying
 * sessionCookieStore into the WebView and loading the page, or verifies the LCM access token
 * through LoginSessionHandler.createToken. A successful verification sets hasLongLivedSession, so
 * a later completion skips verification. didLogout tears down the video, animations, WebView
 * cache, cookies, session and login flags. All state is static and shared across these calls.
 */
package jp.obtarel.dot;

import com.sydelix.g10000003.denacn.R;
import com.sydelix.lcm.sdk.LCMSDK;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.LoginSessionHandler;
import com.ralnevan.android.sphybrid.ViewManager;
import com.ralnevan.android.sphybrid.WGFError;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Handles the login session and keeps its cookie store.
 */
public class DotLoginSession {
	private static final String TAG = "DotLoginSession";
	private static LoginSessionHandler loginSessionHandler = null;
	private static boolean hasLongLivedSession = false;
	// Stores the HTTP cookies for a user session
	private static BasicCookieStore sessionCookieStore = new BasicCookieStore();
	private static String _tryLoginURL = null;
	/**
	 * Starts true and is set false by both createToken callbacks; nothing shown sets it back to
	 * true.
	 */
	static boolean timeout = true;

	public static void setTryLoginURL(String url){
		_tryLoginURL = url;
	}
	
	/**
	 * Falls back to the configured start page until setTryLoginURL stores a non-null URL; passing
	 * null restores the fallback.
	 */
	public static String getTryLoginURL() {
		if(_tryLoginURL != null)
			return _tryLoginURL;
		return AppConfig.getStartPageURL();
	}
	/**
	 * Initiates the login session.
	 * 登陆session 的入口
	 * @param appController
	 * @param startPageURL
	 */
	public static void tryLogin(Dot appController, String startPageURL) {
		DotCrittercism.Log.i(TAG, "tryLogin() called");

		// When offline, shows the login error alert with the start URL and returns without
		// starting platform login.
		if (!NetworkUtil.isNetworkConnectedOrConnecting(appController)) {
			PlatformProxyUtil.showLoginErrorAlert(appController,startPageURL);
			if (GASDKBridge.canUseGaTracker()){
				GASDKBridge.sendCreateEvent(GASDKBridge.CATEGORY_GAME_SESSION, GASDKBridge.ACTION_REQUIRED, "Couldn't start a game, network unstable.", 0);
			}
			return;
		}
		PlatformProxyUtil.tryPlatformLogin(appController,startPageURL);
		
	}

	/**
	 * Handles the login completion events.
	 *
	 * @param appController
	 * @param startPageURL
	 */
	public static void onLoginComplete(Dot appController,String startPageURL) {
		final Dot self = appController;
		final String url = startPageURL;
		
		// login() runs before either branch, so it is called even when the cached session is
		// reused.
		Dot.getAppController().login();
		if (hasLongLivedSession) {
			PersistentCookie.syncCookiesWithWebview(sessionCookieStore,url);
			DotBootController.loadURL(self, url);
		} else {
			startTokenVerifier(self , LCMSDK.getAccessToken(),startPageURL);
		}

	}

	/**
	 * Starts the token verification through create session api call.
	 *
	 * @param appController
	 * @param ralnevanSessionToken
	 * @param StartPageURL
	 */
	public static void startTokenVerifier(final Dot appController,String ralnevanSessionToken, final String StartPageURL) {
		String loginingMessage = Dot.getAppController().getResources()
				.getString(R.string.loginingsession);
	 	ViewManager.getInstance().getGameSplashScreen().upLoginMsg(loginingMessage);
		// Each call replaces loginSessionHandler, so cancel() reaches only the most recent
		// request.
		loginSessionHandler = new LoginSessionHandler(appController);

		Map<String, String> properties = new HashMap<String, String>();
		properties.clear();
		loginSessionHandler.createToken(properties, ralnevanSessionToken, new LoginSessionHandler.OnCreateSessionComplete() {

			@Override
			public void onSuccess() {
				// From here on, onLoginComplete takes the cached-session branch until
				// clearLongLivedSession resets the flag.
				hasLongLivedSession = true;

				timeout = false;

				DotBootController.loadURL(appController,StartPageURL);
			}
			
			@Override
			public void onError(WGFError error) {
				DotCrittercism.Log.e(TAG , "onLoginError "+error.getDescription());
				timeout = false;
				PlatformProxyUtil.showLoginErrorAlert(appController, StartPageURL);
			}
				});
	}


	public static void tryLogout(final Dot appController) {
		DotCrittercism.Log.i(TAG, "tryLogout() called");
		final Dot self = appController;

		if (!NetworkUtil.isNetworkConnectedOrConnecting(appController)) {
			// The retry calls tryLogout again, so it rechecks the network and can show the alert
			// once more.
			PlatformProxyUtil.showNetworkErrorAlert(appController, new Runnable() {
				@Override
				public void run() {
					tryLogout(self);
				}
			});
			return;
		}
		PlatformProxyUtil.tryPlatformLogout(appController);
		
	}

	public static void didLogout(final Dot appController) {
		DotCrittercism.enterFunction();
		if(DotBootController.getVideoViewController()!= null){
			DotBootController.getVideoViewController().stop();
		}
		if(PlatformProxyUtil.mWebViewClient != null)
		{
			//when logout ,stop all the animation
			PlatformProxyUtil.mWebViewClient.destroyAllAnimation();
		}
		if (appController.getGameViewController() != null) {
			appController.getGameViewController().getWebView().clearCache(true);
		}
		// The client info cookies are written back last, after cookies, the session and login
		// flags are cleared, so they remain set after logout.
		PersistentCookie.deleteCookies();
		clearLongLivedSession();
		
		//clear flag for login
		PlatformProxyUtil.clearLoginFlags();
		
		//persistent cookies before logout setup
		DotBootController.syncPersistentCookies(appController);
	}

	public static CookieStore getSessionCookieStore() {
		return sessionCookieStore;
	}

	public static void clearLongLivedSession() {
		hasLongLivedSession = false;
		// The old store is replaced with a new one rather than cleared, so a CookieStore already
		// returned by getSessionCookieStore keeps its old cookies.
		sessionCookieStore = new BasicCookieStore();
	}
	public static void cancel() {
		if (loginSessionHandler != null) {
			loginSessionHandler.cancelRequests();
		}
	}
}
