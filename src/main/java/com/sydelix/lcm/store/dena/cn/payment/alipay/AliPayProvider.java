/*
 * Alipay payment method of the payment picker. purchase asks the store server, through PayTask,
 * for an order string for this payway's type and subtype, sending the device IP and the item name
 * as payInfo. The order string then goes to the Alipay SDK on a worker thread. The SDK's result is
 * mapped on the UI thread to the OnPurchase kept in mOnPurchase. The lifecycle and activity-result
 * hooks only log.
 */
package com.sydelix.lcm.store.dena.cn.payment.alipay;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.payment.PayTask;
import com.sydelix.lcm.store.dena.cn.payment.PaymentProvider;
import com.sydelix.lcm.store.dena.cn.util.DStoreError;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AliPayProvider extends PaymentProvider {
	private static final String TAG = AliPayProvider.class.getSimpleName();
	// resultStatus of the Alipay pay call: 9000 paid, 6001 canceled by the user, others failed
	private static final String RESULT_STATUS_SUCCESS = "9000";
	private static final String RESULT_STATUS_CANCEL = "6001";
	private OnPurchase mOnPurchase;
	private Activity mActivity;
	private String mDomain;
	private boolean mSandbox;
	/**
	 * Payway entry from the picker; only its type and subtype are read here.
	 */
	private JSONObject mPaymentInfo;
	public AliPayProvider(Activity activity, JSONObject paymentInfo, boolean sandbox, String domain) {
		DenaStoreCnLog.d(TAG, "Instantiate " + TAG);
		mActivity = activity;
		mPaymentInfo = paymentInfo;
		mSandbox = sandbox;
		mDomain = domain;
	}

	@Override
	public void onCreate(Activity activity) {
		DenaStoreCnLog.d(TAG, "onCreate");
	}

	@Override
	public void onDestroy(Activity activity) {
		DenaStoreCnLog.d(TAG, "onDestory");
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		DenaStoreCnLog.d(TAG, "onActivityResult. requestCode=" + requestCode + ", resultCode=" + resultCode);
	}

	@Override
	public void purchase(final Activity activity, JSONObject jo, OnPurchase onPurchase) {
		DenaStoreCnLog.d(TAG, "purchase");
		// Kept in a field because every outcome is reported later, from asynchronous callbacks.
		mOnPurchase = onPurchase;
		String type = mPaymentInfo.optString("type");
		String subType = mPaymentInfo.optString("subtype");
		Map<String, String> map = new HashMap<String, String>();
		map.put("ip", DenaStoreCnUtil.getIp(mActivity));
		map.put("body", jo.optString("itemName"));
		JSONObject payInfo = new JSONObject(map);
		// The request uses the activity given at construction, not the one passed to purchase.
		PayTask.getInstance(mActivity).getPurchaseInfo(type, subType, jo, payInfo, new PayTask.OnGetPurchaseInfo() {

			@Override
			public void onSuccess(JSONObject response) {
				DenaStoreCnLog.d(TAG, "getPurchaseInfo success. response=" + response);
				doAliPay(response.optString("orderInfo"));
			}

			@Override
			public void onError(DStoreError dStoreError) {
				String errorMsg = "getPurchaseInfo error. errorMsg: " + dStoreError.getErrorMsg();
				DenaStoreCnLog.e(TAG, errorMsg);
				// Failing to get the order counts as a failure (1001), never as a cancel.
				mOnPurchase.onError(1001, errorMsg);
			}
		});
	}

	private void doAliPay(final String orderInfo) {
		// A response with a missing or empty orderInfo ends as a failure without calling Alipay.
		if (TextUtils.isEmpty(orderInfo)) {
			String errorMsg = "Order info got from D-Server is empty, cancel purchase.";
			DenaStoreCnLog.e(TAG, errorMsg);
			mOnPurchase.onError(1001, errorMsg);
			return;
		}
		// The Alipay pay call blocks until the user leaves Alipay, so it must not run on the UI
		// thread; its result is handed back to the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				com.alipay.sdk.app.PayTask alipay = new com.alipay.sdk.app.PayTask(mActivity);
				final Map<String, String> result = alipay.payV2(orderInfo, true);
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onPayResult(result);
					}
				});
			}
		}).start();
	}

	private void onPayResult(Map<String, String> result) {
		// The status is compared as a string.
		String resultStatus = result.get("resultStatus");
		DenaStoreCnLog.d(TAG, "AliPay resultStatus=" + resultStatus + ", memo=" + result.get("memo"));
		if (RESULT_STATUS_SUCCESS.equals(resultStatus)) {
			// The whole Alipay result map, resultStatus included, becomes the completion JSON.
			mOnPurchase.onComplete(new JSONObject(result));
		} else if (RESULT_STATUS_CANCEL.equals(resultStatus)) {
			mOnPurchase.onError(1002, "AliPay canceled");
		} else {
			// Any other status is a failure, including a missing one, which prints as null.
			mOnPurchase.onError(1001, "AliPay failed, resultStatus=" + resultStatus);
		}
	}
}
