package com.sydelix.lcm.store.dena.cn.payment;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

/**
 * One payment method of the payment picker. The picker hands it its lifecycle and activity
 * results, and starts a purchase with the picker's purchase JSON.
 */
public abstract class PaymentProvider {

	public abstract void onCreate(Activity activity);

	public abstract void onDestroy(Activity activity);

	public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

	public abstract void purchase(Activity activity, JSONObject jo, OnPurchase onPurchase);

	/**
	 * errorCode 1002 is a cancel by the user, any other code a failure.
	 */
	public interface OnPurchase {
		void onError(int errorCode, String errorMsg);

		void onComplete(JSONObject response);
	}
}
