/*
 * Table from ad type keys to fully qualified adapter class names, filled in the constructor and
 * read by AdvertisementProvider.getInstance to load an adapter by reflection. The two constants
 * match method names AdvertisementProvider invokes.
 */
package com.sydelix.lcm.advertisementprovider;

import java.util.HashMap;

public class AdvertisementProviderClassMap extends HashMap<String, String> {
	
	private static final long serialVersionUID = 1L;
	
	public static final String INIT_METHOD_NAME = "init";
	public static final String TRACKING_PURCHASE_METHOD_NAME = "trackingPurchase";
	
	public AdvertisementProviderClassMap() {
		put("tapjoy", "com.sydelix.lcm.advertisementprovider.tapjoy.TapjoyAdProvider");
		put("facebook", "com.sydelix.lcm.advertisementprovider.facebook.FacebookAdProvider");
		put("appsflyer", "com.sydelix.lcm.advertisementprovider.appsflyer.AppsFlyerAdProvider");
		put("adjust", "com.sydelix.lcm.advertisementprovider.adjust.AdjustAdProvider");
		put("metaps", "com.sydelix.lcm.advertisementprovider.mat.MATAdProvider");
	}
}
