/*
 * Receives the result WeChat hands back after a payment request and passes it on to the purchase
 * callback that WeChatProvider stored in its static mOnPurchase field. onCreate copies that
 * callback, reads the app id from application meta-data, builds the WeChat API object and hands it
 * the launching intent. onNewIntent does the same for intents delivered to a running instance. The
 * library then calls onReq or onResp, and onResp turns the error code into onComplete or onError
 * before closing.
 */
package com.sydelix.lcm.store.dena.cn.payment.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.payment.PaymentProvider;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WXPayEntryBaseActivity extends Activity implements IWXAPIEventHandler{
	private static final String TAG = WXPayEntryBaseActivity.class.getSimpleName();
	/**
	 * Copied once from WeChatProvider.mOnPurchase in onCreate, so it is null when no purchase was
	 * started in this process.
	 */
	private PaymentProvider.OnPurchase mOnPurchase;
	private IWXAPI api;
	private String APP_ID;
	private Activity mActivity;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		DenaStoreCnLog.d(TAG, "onCreate");
		mActivity = this;
		mOnPurchase = WeChatProvider.mOnPurchase;
		APP_ID = DenaStoreCnUtil.readMetaDataFromApplication(mActivity, "wechatAppId");
		DenaStoreCnLog.d(TAG, "wechatAppId:" + APP_ID);
		api = WXAPIFactory.createWXAPI(mActivity, APP_ID, true);
		api.handleIntent(getIntent(), this);
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DenaStoreCnLog.d(TAG, "onNewIntent");
        setIntent(intent);
        api.handleIntent(intent, this);
    }
	
	@Override
	public void onReq(BaseReq req) {
		DenaStoreCnLog.d(TAG, "req:" + req);
	}

	@Override
	public void onResp(BaseResp resp){
		DenaStoreCnLog.d(TAG, "onPayFinish, resp.errCode = " + resp.errCode);
		// 5: response to a pay request; a new process (killed while paying) holds no callback
		// to tell, and the entry only closes
		if(resp.getType() == 5 && mOnPurchase != null){
			String errorMsg;
			switch(resp.errCode){
			// Success reports an empty JSON object; nothing from resp is passed on.
			case BaseResp.ErrCode.ERR_OK:
				DenaStoreCnLog.d(TAG, "Wechat pay success");
				JSONObject result = new JSONObject();
				mOnPurchase.onComplete(result);
                break;
            case BaseResp.ErrCode.ERR_COMM:
            	errorMsg = "Wechat pay failed,case:BaseResp.ErrCode.ERR_COMM";
            	DenaStoreCnLog.e(TAG, errorMsg);
            	
				mOnPurchase.onError(1001, errorMsg);
            	break;
            // Cancel is the only case given 1002; ERR_COMM and every other failure report 1001.
            case BaseResp.ErrCode.ERR_USER_CANCEL:
            	errorMsg = "Wechat pay canceled";
            	DenaStoreCnLog.e(TAG, errorMsg);
            	mOnPurchase.onError(1002, errorMsg);
            	break;
            default:
            	errorMsg = "Wechat pay failed,case:default";
            	DenaStoreCnLog.d(TAG, errorMsg);
				mOnPurchase.onError(1001, errorMsg);
				break;
            }
		}
		// Runs for every response, including non-pay types and the no-callback case, so the
		// activity always closes once WeChat returns.
		finish();
	}
}
