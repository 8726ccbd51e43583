/*
 * Reflective facade over ad and tracking adapters. getInstance maps an ad type to an adapter class
 * name through AdvertisementProviderClassMap, builds the adapter with an (Activity, boolean
 * sandbox) constructor, and caches a wrapper per type in a static map. init, trackingPurchase,
 * onResume and onPause look the wrapper up again by type and invoke the method of the same name on
 * the adapter, logging any failure instead of throwing. onDestroy drops the cache entry, so the
 * next getInstance builds a fresh adapter.
 */
package com.sydelix.lcm.advertisementprovider;

import android.app.Activity;

import com.sydelix.lcm.advertisementprovider.util.AdProviderCommon;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdvertisementProvider {

	private static final String TAG = AdvertisementProvider.class.getSimpleName();
	/**
	 * One wrapper per ad type, shared by all callers until onDestroy removes it.
	 */
	private static Map<String, AdvertisementProvider> insMap = new HashMap<String, AdvertisementProvider>();

	private String advertisementType;
	private Class<?> clazz;
	private Object instance;

	public static AdvertisementProvider getInstance(Activity mActivity, String adType) {
		
		// Runs on every call, including cache hits.
		APLog.init(mActivity);
		// if adType has instance, return directly; otherwise instantiate the AdvertisementProvider Object 
		AdvertisementProvider instance = null;
		if (adType != null && insMap != null && insMap.get(adType) != null) {
			instance = insMap.get(adType);
		} else {
			try {
				// Read only at construction, so a cached adapter keeps the flag from the activity
				// that created it.
				boolean sandbox = AdProviderCommon.isSandbox(mActivity);
				String className = getAdvertisementProviderClassMap().get(adType);
				APLog.d(TAG, "className=" + className);

				// An unknown or null adType gives a null class name, so this throws, the catch
				// logs it, and null is returned because nothing was cached.
				Class<?> clazz = Class.forName(className);

				// instantiate constructor
				Constructor<?> constructor = clazz.getConstructor(Activity.class, boolean.class);
				AdvertisementProvider provider = new AdvertisementProvider();
				provider.advertisementType = adType;
				provider.clazz = clazz;
				provider.instance = constructor.newInstance(mActivity, sandbox);

				// add instance to MAP insMap
				insMap.put(adType, provider);

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reread from the map, so a failed construction yields null.
			instance = insMap.get(adType);
		}
		return instance;
	}
	
	public void init(Activity mActivity, final JSONObject params) {
		// params is logged before the try, so it must not be null.
		APLog.i(TAG, "init(). json=" + params.toString());
		try {
			// The wrapper is fetched by type, not through this; once onDestroy has removed the
			// entry the lookup throws and the call only logs.
			Method method = insMap.get(advertisementType).clazz.getMethod("init", Activity.class, JSONObject.class);
			method.invoke(insMap.get(advertisementType).instance, mActivity, params);
		} catch (Exception e) {
			APLog.e(TAG, "No method init found", e);
		}
	}

	public void trackingPurchase(Activity mActivity, final JSONObject params) {
		APLog.i(TAG, "trackingPurchase(). json=" + params.toString());
		try {
			Method method = insMap.get(advertisementType).clazz.getMethod("trackingPurchase", Activity.class, JSONObject.class);
			method.invoke(insMap.get(advertisementType).instance, mActivity, params);
		} catch (Exception e) {
			APLog.e(TAG, "No method trackingPurchase found", e);
		}
	}

	public void onResume(Activity activity) {
		APLog.i(TAG, "onResume");
		try {
			Method method = insMap.get(advertisementType).clazz.getMethod("onResume", Activity.class);
			method.invoke(insMap.get(advertisementType).instance, activity);
		} catch (Exception e) {
			APLog.e(TAG, "No method onResume found.\n" + e.toString());
		}
	}

	public void onPause(Activity activity) {
		APLog.i(TAG, "onPause");
		try {
			Method method = insMap.get(advertisementType).clazz.getMethod("onPause", Activity.class);
			method.invoke(insMap.get(advertisementType).instance, activity);
		} catch (Exception e) {
			APLog.e(TAG, "No method onPause found.\n" + e.toString());
		}
	}

	/**
	 * Only drops the cached wrapper; nothing is invoked on the adapter.
	 */
	public void onDestroy(Activity activity) {
		APLog.i(TAG, "onDestroy()");
		insMap.remove(advertisementType);
	}

	private static Map<String, String> advertisementProviderClassMap;

	/**
	 * Built on the first lookup and reused afterwards.
	 */
	private static Map<String, String> getAdvertisementProviderClassMap() {
		if (advertisementProviderClassMap == null) {
			advertisementProviderClassMap = new AdvertisementProviderClassMap();
		}
		return advertisementProviderClassMap;
	}

	/**
	 * Keys match those in AdvertisementProviderClassMap; MAT is stored under metaps.
	 */
	public class AdType {
		public static final String TAPJOY = "tapjoy";
		public static final String FACEBOOK = "facebook";
		public static final String APPSFLYER = "appsflyer";
		public static final String ADJUST = "adjust";
		public static final String MAT = "metaps";
	}
}
