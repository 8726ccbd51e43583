package com.sydelix.lcm.store.dena.cn;

import org.json.JSONObject;

/**
 * Result of a D-Store payment, relayed to the SDK's StoreProvider.OnPurchase.
 */
public interface OnPurchase {

    void onComplete(JSONObject response);

    void onError(int errorCode, String errorMsg);
}
