/*
 * Receives WeChat's reply to an OAuth request and turns a successful authorization code into a
 * store login. onCreate reads the callback, API handle and app id stored in the WeChatUtil
 * singleton, registers the app and passes the launching intent to the SDK, which calls onReq or
 * onResp; onNewIntent does the same for later intents. onResp uses the shared launchLoginPicker
 * flag to record whether the picker should return, checks the OAuth state issued by WeChatUtil,
 * and on success sends a JSON credential to AuthTask. The activity finishes after every response.
 */
package com.sydelix.lcm.store.dena.cn.auth.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.DenaStoreCnProvider;
import com.sydelix.lcm.store.dena.cn.OnGetCredential;
import com.sydelix.lcm.store.dena.cn.auth.AuthTask;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatAuthActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = WeChatAuthActivity.class.getSimpleName();

    private IWXAPI api;
    /**
     * Null until WeChatUtil.authorization has stored a callback on the shared instance.
     */
    private OnGetCredential mOnGetCredential;
    private String APP_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DenaStoreCnLog.d(TAG, "onCreate");
        // getInstance returns the existing singleton; a new one is built around this activity only
        // if none exists yet.
        mOnGetCredential = WeChatUtil.getInstance(this).getOnGetCredential();
        api = WeChatUtil.getInstance(this).getWxApi();
        APP_ID = WeChatUtil.getInstance(this).getWxAppId();
        regToWx();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DenaStoreCnLog.d(TAG, "onNewIntent");
        // Keeps getIntent in step with the latest intent before the SDK handles it.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DenaStoreCnLog.d(TAG, "onDestroy");
    }

    @Override
    public void onReq(BaseReq baseReq) {
        DenaStoreCnLog.d(TAG, "req:" + baseReq);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        DenaStoreCnLog.d(TAG, "resp.errCode:" + baseResp.errCode);

        String result;
        switch (baseResp.errCode) {
            // Neither the denied branch nor the cancel branch calls mOnGetCredential; their only
            // effect is setting the flag to true.
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "Auth denied";
                DenaStoreCnLog.d(TAG, result);
                //第三方授权不成功或者取消，需要回到picker
                DenaStoreCnLog.d(TAG, "ERR_AUTH_DENIED: Set launchLoginPicker to true");
                DenaStoreCnProvider.launchLoginPicker = true;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "User canceled";
                DenaStoreCnLog.d(TAG, result);
                //第三方授权不成功或者取消，需要回到picker
                DenaStoreCnLog.d(TAG, "ERR_USER_CANCEL: Set launchLoginPicker to true");
                DenaStoreCnProvider.launchLoginPicker = true;
                break;
            case BaseResp.ErrCode.ERR_OK:
                result = "Success";
                DenaStoreCnLog.d(TAG, result);
                // The cast assumes the response answers a SendAuth request.
                SendAuth.Resp auth = ((SendAuth.Resp) baseResp);
                // The check consumes the stored state. If state "s" was issued, the first response
                // carrying "s" passes and clears it, and a second response with "s" fails and is
                // reported as 503.
                if (!WeChatUtil.getInstance(this).isOAuthStateValid(auth.state)) {
                    result = "State mismatch";
                    DenaStoreCnLog.e(TAG, result);
                    if (mOnGetCredential != null) {
                        mOnGetCredential.onError(503, result);
                    }
                    DenaStoreCnProvider.launchLoginPicker = false;
                    break;
                }
                String code = auth.code;
                DenaStoreCnLog.d(TAG, "code:" + code);
                try {
                    // The result is
                    // {"loginMethod":"wechat","credential":{"appid":APP_ID,"code":code}}, passed
                    // to AuthTask as a string.
                    JSONObject credentialJson = new JSONObject();
                    credentialJson.put("appid", APP_ID);
                    credentialJson.put("code", code);

                    JSONObject dSdkCredential = new JSONObject();
                    dSdkCredential.put("loginMethod", "wechat");
                    dSdkCredential.put("credential", credentialJson);
                    // AuthTask is built on WeChatUtil's activity rather than this one, which
                    // finishes at the end of onResp; the callback goes along so AuthTask can
                    // report the result.
                    AuthTask.getInstance(WeChatUtil.getInstance(this).getActivity()).loginAndCallbackToLSDK("weChat", dSdkCredential.toString(), mOnGetCredential);
                } catch (JSONException e) {
                    String errorMsg = "Generate final store credential error";
                    DenaStoreCnLog.e(TAG, errorMsg, e);
                    mOnGetCredential.onError(503, e.getMessage());
                }

                // This runs after the try block, so the flag is cleared even when building the
                // JSON failed.
                DenaStoreCnLog.d(TAG, "ERR_OK: Set launchLoginPicker to false");
                DenaStoreCnProvider.launchLoginPicker = false;
                break;
            // Any other errCode is reported to the callback as 503 with a fixed message.
            default:
                result = "Unknow error";
                DenaStoreCnLog.d(TAG, result);
                mOnGetCredential.onError(503, result);
                DenaStoreCnLog.d(TAG, "default: Set launchLoginPicker to false");
                DenaStoreCnProvider.launchLoginPicker = false;
                break;
        }
        // Every branch falls through to here, so the activity never stays open after a response.
        finish();
    }

    private void regToWx() {
        // 将该app注册到微信
        api.registerApp(APP_ID);
        // Passes the launching intent to the SDK, which calls onReq or onResp on this activity.
        api.handleIntent(getIntent(), this);
    }
}
