/*
 * Keeps, in one lazily built instance, the WeChat API handle, the app id read from the application
 * meta-data key "wechatAppId", the callback for the pending login, and the OAuth state of the
 * latest request. authorization stores the callback, then sends an OAuth request with a fresh
 * random state if WeChat is installed. Otherwise it shows a toast and reopens the login picker.
 * WeChatAuthActivity reads the callback, API and app id back from this instance. It checks the
 * returned state with isOAuthStateValid, which clears the state on each call.
 */
package com.sydelix.lcm.store.dena.cn.auth.wechat;

import android.app.Activity;

import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.OnGetCredential;
import com.sydelix.lcm.store.dena.cn.auth.ui.LoginMethodPickerDialog;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnUtil;
import com.sydelix.lcm.store.dena.cn.util.LCMResource;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.security.SecureRandom;

public class WeChatUtil {

    private static final String TAG = WeChatUtil.class.getSimpleName();

    private static final SecureRandom STATE_RANDOM = new SecureRandom();

    /**
     * Built from the first activity passed to getInstance; activities passed on later calls are
     * ignored.
     */
    private static WeChatUtil instance;
    private String mOAuthState;
    private Activity mActivity;
    private LCMResource R;
    private IWXAPI api;
    private OnGetCredential mOnGetCredential;
    private String APP_ID;

    private WeChatUtil(Activity activity) {
        DenaStoreCnLog.d(TAG, "Instantiate " + TAG);
        mActivity = activity;
        R = LCMResource.getInstance(mActivity);
        APP_ID = DenaStoreCnUtil.readMetaDataFromApplication(mActivity, "wechatAppId");
        DenaStoreCnLog.d(TAG, "wechatAppId:" + APP_ID);
        initWx();
    }

    public static WeChatUtil getInstance(Activity activity) {
        if (instance == null) {
            instance = new WeChatUtil(activity);
        }
        return instance;
    }

    public void authorization(OnGetCredential onGetCredential) {
        DenaStoreCnLog.d(TAG, "authorization");
        DenaStoreCnUtil.showShortToast(mActivity, R.getString("dena_store_cn_auth_picker_message_wechat_login"));
        // Stored before the install check so that the reopened picker and WeChatAuthActivity see
        // the same callback.
        mOnGetCredential = onGetCredential;
        //检测微信是否已安装，未安装则提示并重新显示登录方式选择
        if (api.isWXAppInstalled()) {
            sendOAuthReq();
        } else {
            String errorMsg = "Can't do Wechat Auth since Wechat is not installed";
            DenaStoreCnLog.e(TAG, errorMsg);
            DenaStoreCnUtil.showShortToast(mActivity, R.getString("dena_store_cn_auth_picker_error_message_no_wechat"));
            LoginMethodPickerDialog.showDialog(mActivity, mOnGetCredential, false);
        }
    }

    public OnGetCredential getOnGetCredential() {
        return mOnGetCredential;
    }

    private void initWx() {
        api = WXAPIFactory.createWXAPI(mActivity, APP_ID, true);
    }

    private void sendOAuthReq() {
        DenaStoreCnLog.d(TAG, "sendOAuthReq");
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // Each request overwrites the pending state, so a response to an earlier request fails the
        // check.
        mOAuthState = newOAuthState();
        req.state = mOAuthState;
        api.sendReq(req);
    }

    private static String newOAuthState() {
        // 16 random bytes become 32 lowercase hex characters. %02x formats a negative byte as
        // unsigned, so -1 becomes "ff" and 10 becomes "0a".
        byte[] bytes = new byte[16];
        STATE_RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Returns false when no state is pending (none issued, or already consumed) or when state is
     * null. It clears the stored value on every call, so each issued state can pass at most once.
     */
    boolean isOAuthStateValid(String state) {
        String expected = mOAuthState;
        mOAuthState = null;
        return expected != null && expected.equals(state);
    }

    public Activity getActivity() {
        return mActivity;
    }

    public IWXAPI getWxApi() {
        return api;
    }

    public String getWxAppId() {
        return APP_ID;
    }
}
