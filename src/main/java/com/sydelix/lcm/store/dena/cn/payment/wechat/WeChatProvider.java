/*
 * Starts a WeChat in-app payment in three steps: check that WeChat is installed and new enough,
 * ask the server through PayTask for a prepay order, and send that order to WeChat as a PayReq.
 * The callback passed to purchase goes into the public static mOnPurchase, which this class's
 * failure paths and WXPayEntryBaseActivity both read. Only the latest purchase's callback is
 * reachable, because a new purchase replaces it. Success is never reported here; it arrives later
 * through WXPayEntryBaseActivity when WeChat returns, and the lifecycle hooks only log.
 */
package com.sydelix.lcm.store.dena.cn.payment.wechat;

import android.app.Activity;
import android.content.Intent;

import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.payment.PayTask;
import com.sydelix.lcm.store.dena.cn.payment.PaymentProvider;
import com.sydelix.lcm.store.dena.cn.util.DStoreError;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnUtil;
import com.sydelix.lcm.store.dena.cn.util.LCMResource;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WeChatProvider extends PaymentProvider {
	private static final String TAG = WeChatProvider.class.getSimpleName();
	/**
	 * Static so that the separately launched entry activity can reach it; it is overwritten on
	 * each purchase call and never cleared in this class.
	 */
	public static OnPurchase mOnPurchase;
	private LCMResource R;
	private Activity mActivity;
	private IWXAPI api;
	private String APP_ID;
	private String mDomain;
	private boolean mSandbox;
	private JSONObject mPaymentInfo;
	/**
	 * Reads the app id from the same wechatAppId meta-data key as the entry activity and registers
	 * it with WeChat before any purchase can be sent.
	 */
	public WeChatProvider(Activity activity, JSONObject paymentInfo, boolean sandbox, String domain) {
		DenaStoreCnLog.d(TAG, "Instantiate " + TAG);
		mActivity = activity;
		mPaymentInfo = paymentInfo;
		mSandbox = sandbox;
		mDomain = domain;
		R = LCMResource.getInstance(mActivity);
		APP_ID = DenaStoreCnUtil.readMetaDataFromApplication(mActivity, "wechatAppId");
		DenaStoreCnLog.d(TAG, "wechatAppId:" + APP_ID);
		api = WXAPIFactory.createWXAPI(mActivity, APP_ID, true);
		api.registerApp(APP_ID);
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
		// Stored before any check, so each failure path below and the later entry activity report
		// to the same callback.
		mOnPurchase = onPurchase;
		if(api.isWXAppInstalled()){
			boolean isPaySupported = false;
			DenaStoreCnLog.d(TAG, "WeChat installed on this device, check whether payment is supported in this version of Wechat APP!");
			// minimum WeChat API level that supports payment
			isPaySupported = api.getWXAppSupportAPI() >= 0x22000001;
			if(isPaySupported){
				DenaStoreCnLog.d(TAG, "Payment is supported in this version of Wechat APP!");
				getPurchaseInfo(activity, jo);
			} else{
				String errorMsg = "Payment is not supported in this version of Wechat APP!";
				DenaStoreCnLog.w(TAG, errorMsg);
				// Toasts use the activity given to the constructor, not the activity argument of
				// purchase.
				DenaStoreCnUtil.showShortToast(mActivity, R.getString("dena_store_cn_payment_wechat_error_message_payment_not_supported"));
				mOnPurchase.onError(1001, errorMsg);
			}
		} else{
			String errorMsg = "Can't do Wechat purchase since Wechat is not installed";
			DenaStoreCnLog.e(TAG, errorMsg);
			DenaStoreCnUtil.showShortToast(mActivity, R.getString("dena_store_cn_payment_wechat_error_message_no_wechat"));
			mOnPurchase.onError(1001, errorMsg);
		}
	}

	private void getPurchaseInfo(final Activity activity, JSONObject jo){
		// type and subtype come from the paymentInfo given at construction, not from the purchase
		// JSON; optString yields empty strings when a key is absent.
		String type = mPaymentInfo.optString("type");
		String subType = mPaymentInfo.optString("subtype");
		Map<String, String> map = new HashMap<String, String>();
		map.put("ip", DenaStoreCnUtil.getIp(mActivity));
		map.put("trade_type", "APP");
		map.put("body", jo.optString("itemName"));
		// The order extras are the client IP, trade type APP, and the purchase JSON's itemName as
		// the order body.
		JSONObject payInfo = new JSONObject(map);
		String message = R.getString("dena_store_cn_payment_wechat_message_get_order");
		DenaStoreCnUtil.showShortToast(mActivity, message);
		DenaStoreCnLog.d(TAG, message);
		// The server response from a successful call goes straight into doWechatPay; a failure
		// goes to mOnPurchase as code 1001 with the server's message.
		PayTask.getInstance(mActivity).getPurchaseInfo(type, subType, jo,payInfo, new PayTask.OnGetPurchaseInfo() {
			
			@Override
			public void onSuccess(JSONObject response) {
				DenaStoreCnLog.d(TAG, "getPurchaseInfo success. response=" + response);
				doWechatPay(response);
			}
			
			@Override
			public void onError(DStoreError dStoreError) {
				String errorMsg = "getPurchaseInfo error. errorMsg: " + dStoreError.getErrorMsg();
				DenaStoreCnLog.e(TAG, errorMsg);
				mOnPurchase.onError(1001, errorMsg);
			}
		});
	}
	
	/**
	 * Copies the server's prepay fields into a PayReq by their lowercase keys, so a missing key
	 * becomes an empty string, not an error. A true result from sendReq only means the request
	 * reached WeChat, so that path reports nothing and the outcome comes later through the entry
	 * activity. A null response or an unsent request reports 1001.
	 */
	private void doWechatPay(JSONObject paramJson){
		if(paramJson != null){
			PayReq req = new PayReq();
	        req.appId			= paramJson.optString("appid");
	        req.partnerId		= paramJson.optString("partnerid");
	        req.prepayId		= paramJson.optString("prepayid");
	        req.nonceStr		= paramJson.optString("noncestr");
	        req.timeStamp		= paramJson.optString("timestamp");
	        req.packageValue	= paramJson.optString("package");
	        req.sign			= paramJson.optString("sign");
	        req.extData	 		= "App data";
	        if (api.sendReq(req)) {
	        	DenaStoreCnLog.d(TAG, "Call WeChat pay successfully");
	        } else {
	        	String errorMsg = "Call WeChat pay failed, the request was not sent.";
	        	DenaStoreCnLog.e(TAG, errorMsg);
	        	mOnPurchase.onError(1001, errorMsg);
	        }
		} else{
			String errorMsg = "Prepay order info got from D-Server is null, cancel purchase.";
			DenaStoreCnLog.e(TAG, errorMsg);
			mOnPurchase.onError(1001, errorMsg);
		}
	}
}
