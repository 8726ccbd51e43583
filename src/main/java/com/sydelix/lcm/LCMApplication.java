/*
 * Application subclass that keeps process-wide session state (access token, region, sandbox flag,
 * store info, product id, current user, social providers) and app info parsed from a raw resource.
 * onCreate looks up the Bugtags class by reflection, loads app info, and only if the class was
 * found starts it and passes it user data, so the app runs with or without that library. Every
 * Bugtags call is made reflectively, and its failures are logged rather than thrown. clear()
 * resets the session fields, and loadAppInfo rereads the resource only while the map is empty.
 */
package com.sydelix.lcm;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.user.User;
import com.sydelix.lcm.socialprovider.SocialProvider;
import com.sydelix.lcm.store.StoreProviderApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class LCMApplication extends StoreProviderApplication {

	private final static String TAG = LCMApplication.class.getSimpleName();

	/**
	 * Filled by loadAppInfoFromString and only ever cleared, never reassigned, so the map returned
	 * by loadAppInfo stays the live one.
	 */
	private Map<String, String> appInfo = new HashMap<String, String>();
	private Map<String, SocialProvider> socialProviderMap = new HashMap<String, SocialProvider>();
	/**
	 * Raw text that appInfo was parsed from, kept so onCreate can pass it whole to setUserData.
	 */
	private String appInfoStr;
	private User user;
	/**
	 * Null when the Bugtags class is absent, and onCreate then skips every Bugtags call.
	 */
	private Class<?> bugtagsClazz;
	private String accessToken;
	private String region;
	private boolean sandbox;
	private Map<String, String> storeInfoMap;
	private String productId;
	private boolean isFirstToLinkOrLoad;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "LCMApplication onCreate");

		bugtagsClazz = findBugtagsClass();
		// Runs before the Bugtags block because setUserData below reports appInfoStr and
		// appVersion from it.
		loadAppInfo(this);

		if (bugtagsClazz != null) {
			String methodName = "start";
			try {
				// Resolved as static start(String, Application, int); a missing member or a failed
				// invoke lands in the catch and is only logged.
				Method method = bugtagsClazz.getMethod(methodName, String.class, Application.class, int.class);
				// Stays -1 only if the constant's value is null; a missing field throws instead.
				int BTGInvocationEventNone = -1;
				Field field = bugtagsClazz.getField("BTGInvocationEventNone");
				if (field != null) {
					Object object = field.get(null);
					if (object != null) {
						BTGInvocationEventNone = (Integer) object;
					}
				}
				Log.d(TAG, "Bugtags.BTGInvocationEventNone=" + BTGInvocationEventNone);
				method.invoke(null, "YOUR_BUGTAGS_APP_KEY", this, BTGInvocationEventNone);
			} catch (Exception e) {
				Log.e(TAG, "Invoke method '" + methodName + "' error" + e);
			}

			methodName = "setUserData";
			try {
				Method method = bugtagsClazz.getMethod(methodName, String.class, String.class);
				// Version details are sent only when app info parsed into a non-empty map;
				// packageName is sent either way.
				if (appInfo != null && !appInfo.isEmpty()) {
					method.invoke(null, "appInfo", appInfoStr);
					method.invoke(null, "appVersion", appInfo.get("appVersion"));
					method.invoke(null, "sdkVersion", "RC8.7");
				}
				method.invoke(null, "packageName", Utils.getPackageName(this));
			} catch (Exception e) {
				Log.e(TAG, "Invoke method '" + methodName + "' error" + e);
			}
		}
	}
	
	/**
	 * Parses on the first call or after clear() empties the map; otherwise it returns the cached
	 * map without rereading the resource.
	 */
	public Map<String, String> loadAppInfo(Context context) {
		if (appInfo == null || appInfo.isEmpty()) {
			appInfoStr = Utils.getAppInfoFromRaw(context);
			LCMLog.d(TAG, "appInfo: "  + appInfoStr );
			loadAppInfoFromString(appInfoStr);
		}
		return appInfo;
	}

	private Class<?> findBugtagsClass() {
		Log.i(TAG, "Check Bugtags support...");
		String className = "com.bugtags.library.Bugtags";
		Log.d(TAG, "className: " + className);
		Class<?> clazz = null;
		try {
			clazz = Class.forName(className);
			Log.i(TAG, "Bugtags is supported!");
		} catch (ClassNotFoundException e) {
			Log.w(TAG, "Can not find class [ " + className + "], Bugtags is not supported!");
		}
		return clazz;
	}

	// Parses a flat JSON-like string of "key":"value" pairs into appInfo
	private void loadAppInfoFromString(String appInfoStr) {
		if (!Utils.isEmpty(appInfoStr)) {
			appInfo.clear();
			// Braces and quotes are stripped, then cells split on commas, so keys and values must
			// not contain commas or quotes, nor keys colons.
			String[] appInfoArr = appInfoStr.replace("{", "").replace("}", "").split(",");
			for (String cell : appInfoArr) {
				// For example "appVersion":"1.0" becomes key appVersion, value 1.0; a cell is split
				// at its first colon only.
				String[] keyValuePair = cell.trim().replace("\"", "").split(":", 2);
				String[] tempPair = new String[2];
				System.arraycopy(keyValuePair, 0, tempPair, 0, keyValuePair.length );
				// A cell without a colon yields one element, so its value defaults to empty: debug
				// becomes key debug with value "".
				if (tempPair[1] == null) {
					tempPair[1] = "";
				}
				// A repeated key keeps its last value.
				appInfo.put(tempPair[0], tempPair[1]);
				
			}
		}
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		LCMLog.i(TAG, "setAccessToken invoked.");
		this.accessToken = accessToken;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public boolean getSandbox() {
		return sandbox;
	}

	public void setSandbox(boolean sandbox) {
		this.sandbox = sandbox;
	}

	public Map<String, String> getStoreInfoMap() {
		return storeInfoMap;
	}

	public void setStoreInfoMap(Map<String, String> storeInfoMap) {
		this.storeInfoMap = storeInfoMap;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	/**
	 * bugtagsClazz, appInfoStr and isFirstToLinkOrLoad keep their values; the emptied appInfo
	 * makes the next loadAppInfo parse again.
	 */
	public void clear() {
		if (appInfo != null && !appInfo.isEmpty()) {
			appInfo.clear();
		}
		accessToken = null;
		region = null;
		sandbox = false;
    	storeInfoMap = null;
    	productId = null;
    	
    	LCMLog.d(TAG, "Clear social provider!");
    	socialProviderMap.clear();
    	
    	user = null;
	}
	
	/**
	 * Returns the field itself, so changes a caller makes to the map change this state.
	 */
	public Map<String, SocialProvider> getAllSocialProviders() {
		return socialProviderMap;
	}
	
	/**
	 * The first provider registered for a socialType wins; later puts with that type are ignored
	 * until clear().
	 */
	public void putSocialProvider(String socialType, SocialProvider socialProvider) {
		if (!socialProviderMap.containsKey(socialType)) {
			socialProviderMap.put(socialType, socialProvider);
		}
	}

	// Not getUser(): Context.getUser() returns the UserHandle.
	public User getCurrentUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Class<?> getBugtagsClazz() {
		return bugtagsClazz;
	}

	public boolean isFirstToLinkOrLoad() {
		return isFirstToLinkOrLoad;
	}

	public void setFirstToLinkOrLoad(boolean isFirstToLinkOrLoad) {
		this.isFirstToLinkOrLoad = isFirstToLinkOrLoad;
	}

}
