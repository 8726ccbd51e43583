package jp.obtarel.platform;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import jp.obtarel.dot.DotCrittercism;

/**
 * Install tracking. As a receiver it keeps the referrer of the install
 * (com.android.vending.INSTALL_REFERRER), which the client info sends as ci_install_referrer. Its
 * static hooks follow the activity's lifecycle; this build has no tracking service behind them, so
 * they only trace.
 */
public class PlatformTrackingReceiver extends BroadcastReceiver {
	private static final String TAG = "PlatformTrackingReceiver";
	private static final String PREFS_NAME = "tracking";
	private static final String KEY_REFERRER = "referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra(KEY_REFERRER);
		if (referrer != null) {
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
					.putString(KEY_REFERRER, referrer).commit();
		}
	}

	/** The referrer kept at install, or null. */
	public static String getInstallReferrer(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(KEY_REFERRER, null);
	}

	public static void onCreate(Activity activity) {
		DotCrittercism.Log.i(TAG, "onCreate");
	}

	public static void onStart(Activity activity) {
		DotCrittercism.Log.i(TAG, "onStart");
	}

	public static void onResume(Activity activity) {
		DotCrittercism.Log.i(TAG, "onResume");
	}

	public static void onPause(Activity activity) {
		DotCrittercism.Log.i(TAG, "onPause");
	}

	public static void onStop(Activity activity) {
		DotCrittercism.Log.i(TAG, "onStop");
	}

	public static void onRestart(Activity activity) {
		DotCrittercism.Log.i(TAG, "onRestart");
	}

	public static void onDestroy(Activity activity) {
		DotCrittercism.Log.i(TAG, "onDestroy");
	}
}
