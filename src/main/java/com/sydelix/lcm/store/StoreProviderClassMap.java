package com.sydelix.lcm.store;

import java.util.HashMap;

/**
 * Maps each apiProvider named by auth/init to the store provider class loaded by reflection.
 */
public class StoreProviderClassMap extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public StoreProviderClassMap() {
		put("dena_store_cn", "com.sydelix.lcm.store.dena.cn.DenaStoreCnProvider");
	}
}
