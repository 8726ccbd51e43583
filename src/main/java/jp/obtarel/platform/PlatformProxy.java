/*
 * Static facade that ties the LCM SDK to the host activity's lifecycle. platformInitialize calls
 * LCMSDK.init, then sets _init and stores the activity. platformInit sets the same two fields but
 * does not call LCMSDK.init. pause, resume, destroy, Intent and conf forward to LCMSDK only when
 * _init is true. They always pass the stored activity, not one from their own arguments. One of
 * the two init methods must therefore run before lifecycle events, or those events are silently
 * dropped. All state is static and shared by the whole process.
 */
package jp.obtarel.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.sydelix.lcm.sdk.LCMSDK;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import jp.obtarel.dot.DotCrittercism;
import jp.obtarel.dot.MyLCMEventHandler;

public class PlatformProxy {

	private static final int iconListViewTag = 123456789;
	private static String TAG = "PlatformProxy";
    /**
     * Set by either init method and passed to every LCMSDK lifecycle call. Later init calls
     * replace it.
     */
    private static Activity mActivity = null;
    /**
     * Gates the LCMSDK lifecycle forwards. It is set by both init methods and never reset to false
     * here.
     */
    private static boolean _init = false;
    /**
     * Holds a single observer. Each registration replaces the previous one.
     */
    private static PlatformNotificationCenterCallback _callback = null;

    public static void loadLibrary() {
    }

	/**
	 * Returns a fixed true regardless of device or locale. isJP_IGR likewise always returns false.
	 */
	public static boolean isJP() {
        return true;
	}
	public static boolean isJP_IGR() {
    	return false;
    }
	
	public static boolean isInitialized() {
    	return _init;
    }
    
	/**
	 * LCMSDK.init runs before _init is set, so on this path no forward can reach the SDK before it
	 * is initialized.
	 */
	public static void platformInitialize(Activity activity,MyLCMEventHandler LCMEventHandler) {
		LCMSDK.init(activity,LCMEventHandler);
		_init= true;
		mActivity = activity;
	}
	
	/**
	 * Marks the proxy initialized without calling LCMSDK.init. Lifecycle forwards after this reach
	 * an SDK that was not initialized from this class.
	 */
	public static void platformInit(Activity activity) {
	    _init= true;
		mActivity = activity;
	}
	
	public static void addObserver_AuthNotifications_UserLogout(PlatformNotificationCenterCallback observer) {
		_callback = observer;
	}
	
	
	public static void platformLogin(Activity activity,
			PlatformSuccessCallback callback) {
	}
	
	public static void setPlatformProxyListener(
			Activity activity, PlatformSuccessCallback callback) {
		// Only logs, under the tag "platformproxy". The callback is not invoked.
		DotCrittercism.Log.i("platformproxy", "platformLogin");
	}
	
	public static void platformLogout(Activity activity,
			PlatformSuccessCallback callback) {
	}
	
	public static void getCurrentUser(final PlatformSuccessCallback callback) {

	}
	
	
	public static void setRemoteNotificationsEnabled(boolean isEnable,
			final PlatformSuccessCallback callback) {}
	public static void openUserProfile(final Activity activity, String userId,
			final PlatformSuccessCallback callback) {}
	public static void continueTransaction(Activity activity,
			String transactionId, PlatformSuccessCallback callback) {
	}
	public static void cancelTransaction(String transactionId,
			PlatformSuccessCallback callback) {
	}
	public static void getBalanceButton(final Activity activity,
			final WGFViewRect rectInlay,
			final PlatformSuccessCallback callback) {
	}
	public static boolean setRemoteNotificationListener() {
		return true;
	}
	
	public static void platformContact() {
	}
	public static void platformLegal() {
	}

	public static void start() {
	}
	public static void pause() {
		// The _init guard skips the SDK call before initialization, so calling pause early is
		// harmless.
		if(_init) 
			LCMSDK.pause(mActivity);
	}
	public static void resume() {
		if(_init) 
			LCMSDK.resume(mActivity);
	}
	public static void stop() {
	}
	public static void restart() {
	}
	public static void destroy() {
		if(_init) 
			LCMSDK.onDestroy(mActivity);
	}

	public static void Intent(Intent intent) {
		// Forwards a new intent to the SDK along with the stored activity.
		if(_init) 
			LCMSDK.onNewIntent(mActivity, intent);
	}
	public static void ActivityResult(int requestCode, int resultCode,
			Intent intent) {
	}
	public static void quit() {
	}
	public static void conf(Configuration newConfig) {
		// Passes configuration changes such as rotation to the SDK, using the stored activity.
		if(_init) 
			LCMSDK.onConfigurationChanged(mActivity,newConfig);

	}
	public static void openBankDialog(final Activity activity,
			final PlatformSuccessCallback callback) {
	}
	public static void setLocalNotification() {
	}
	public static void userUpgrade(Activity activity, PlatformSuccessCallback callback) {}
	public static void facebookPublishInstallAsync(Context context, String conversionID) { }

	public static void easyLoginInput(String screenName, String birthday, int gender, PlatformSuccessCallback callback) { 
		
	}

	public static void showCommunity(Activity activity, PlatformSuccessCallback callback) {	}
	public static void getRemoteNotificationsEnabled(final PlatformSuccessCallback callback) { }
	public static void authorizeToken(final String token, final PlatformSuccessCallback callback) { }
	public static String getMarketCode(){ return ""; }

	public static boolean handleActivityResult(int requestCode, int resultCode,
			Intent intent){
		return false;
	}
	public static void sendAdCustomEvent(String eventID, PlatformSuccessCallback callback) { }
	public static void showAdIconListView(Activity activity, int tag, String initialState, PlatformSuccessCallback callback) { }
	public static void hideAdIconListView(Activity activity){
		
	}
	public static void showAdPopupDialog(Activity activity, int frameType, PlatformSuccessCallback callback) { }
	public static void showAdOfferwall(Activity activity, int tag, String nonInterrupt, String popup_offerwall, String popup_ranking, PlatformSuccessCallback callback){ }
	public static void checkLoginStatus()  {
    }
    
	/**
	 * Always returns null, so callers must handle a null version string.
	 */
	public static String getSdkVersion() {
		return null;
	}
}
