package com.sydelix.lcm.store;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.sydelix.lcm.sdk.LCMLog;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base of the store providers. LCMSDK gets the provider of the apiProvider named by auth/init
 * through getInstance and drives the store login, purchase, menubar and lifecycle through it.
 */
public abstract class StoreProvider {

	private static final String TAG = StoreProvider.class.getSimpleName();

	private static StoreProviderClassMap storeProviderClassMap;

	/**
	 * Makes the provider of storeInfoMap's apiProvider; its class needs a public
	 * (Activity, String domain) constructor.
	 */
	public static StoreProvider getInstance(Activity activity, Map<String, String> storeInfoMap, String domain)
			throws StoreProviderException {
		String apiProvider = storeInfoMap == null ? null : storeInfoMap.get("apiProvider");
		String className = getStoreProviderClassMap().get(apiProvider);
		LCMLog.d(TAG, "apiProvider=" + apiProvider + ", className=" + className);
		if (className == null) {
			throw new StoreProviderException("No StoreProvider for apiProvider " + apiProvider);
		}
		try {
			Class<?> clazz = Class.forName(className);
			Constructor<?> constructor = clazz.getConstructor(Activity.class, String.class);
			return (StoreProvider) constructor.newInstance(activity, domain);
		} catch (Exception e) {
			LCMLog.e(TAG, "Can not instantiate " + className, e);
			throw new StoreProviderException("Can not instantiate " + className + ": " + e);
		}
	}

	private static StoreProviderClassMap getStoreProviderClassMap() {
		if (storeProviderClassMap == null) {
			storeProviderClassMap = new StoreProviderClassMap();
		}
		return storeProviderClassMap;
	}

	public void onCreate(Activity activity) {
	}

	public void onPause(Activity activity) {
	}

	public void onResume(Activity activity) {
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	public void onNewIntent(Intent intent) {
	}

	public void onDestroy(Activity activity) {
	}

	public void onConfigurationChanged(Activity activity, Configuration newConfig) {
	}

	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
	}

	public void storeTrack(Activity activity, JSONObject info) {
	}

	public void setExtra(Activity activity, String event, String extraData) {
	}

	public abstract void setOnLogoutListener(Activity activity, OnLogoutListener onLogoutListener);

	public abstract void getStoreCredential(Activity activity, OnGetCredential onGetCredential);

	public abstract void getStoreAccount(Activity activity, OnGetStoreAccount onGetStoreAccount);

	public abstract void logout(Activity activity);

	public abstract void quit(Activity activity, OnQuitListener onQuitListener);

	public abstract void storeRecovery(Activity activity, List<String> skus, OnStoreRecovery onStoreRecovery);

	public abstract void purchase(Activity activity, JSONObject purchaseJson, OnPurchase onPurchase);

	public abstract void showMenubar(Activity activity);

	public abstract void showMenubar(Activity activity, int position);

	public abstract void hideMenubar(Activity activity);

	public interface OnLogoutListener {
		void onLogout(String extra);
	}

	public interface OnGetCredential {
		/**
		 * @param extension JSON object text with the string "from" (the login method used)
		 * @param credential the store credential sent to auth/session/create
		 */
		void onGetToken(String extension, String credential);

		void onError(int errorCode, String errorMsg);
	}

	public interface OnGetStoreAccount {
		void onSuccess(String storeUserId, String deviceToken, String advertisingId);

		void onError(int errorCode, String errorMsg);
	}

	public interface OnQuitListener {
		void onQuitComplete(String extra);
	}

	public interface OnStoreRecovery {
		void onFinish(JSONObject response);

		void onError(int errorCode, String errorMsg);
	}

	public interface OnPurchase {
		void onComplete(JSONObject response);

		/**
		 * @param errorCode 1002 canceled, 1003 consume failure, 1004 inventory query failure, other failure
		 * @param errorMsg JSON object text with the payment's type and subtype where known
		 */
		void onError(int errorCode, String errorMsg);
	}
}
