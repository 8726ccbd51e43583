/*
 * Drives the account flow against the store backend over Volley: fetching the list of login
 * methods, requesting an SMS verification code, and exchanging a credential for tokens. The
 * constructor reads app info, including the sandbox and stage flags, from the application, and
 * getInstance builds a fresh object on every call. Both login-and-callback methods gather device
 * capabilities, post them with the credential, store the access token in DenaStoreCnProvider and
 * the SSO token in preferences, hand a JSON credential to OnGetCredential, then add the menubar.
 * On failure, one method reopens the login method picker and the other forwards the error to
 * OnGetCredential.onError. Every result arrives through listeners once the queued request
 * completes.
 */
package com.sydelix.lcm.store.dena.cn.auth;

import android.app.Activity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.DenaStoreCnProvider;
import com.sydelix.lcm.store.dena.cn.OnGetCredential;
import com.sydelix.lcm.store.dena.cn.auth.mobile.SmsContent;
import com.sydelix.lcm.store.dena.cn.auth.ui.LoginMethodPickerDialog;
import com.sydelix.lcm.store.dena.cn.http.LCMJsonObjectRequest;
import com.sydelix.lcm.store.dena.cn.http.VolleyManager;
import com.sydelix.lcm.store.dena.cn.menubar.MenubarController;
import com.sydelix.lcm.store.dena.cn.util.DStoreError;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnPreferencesUtil;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnTimerManager;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnUtil;
import com.sydelix.lcm.store.dena.cn.util.LCMResource;
import com.sydelix.lcm.store.dena.cn.util.MD5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthTask {

    private static final String TAG = AuthTask.class.getSimpleName();

    private Activity mActivity;
    private boolean mSandbox;
    private boolean mStage;

    /**
     * Looks up strings by key name for the toasts shown on failures.
     */
    private LCMResource R;

    /**
     * Holds the most recently created instance; getInstance overwrites it on every call instead of
     * reusing it.
     */
    private static AuthTask mInstance;

    /**
     * App configuration read once in the constructor; the sandbox and stage entries are parsed
     * from it.
     */
    Map<String, String> appInfo;

    private AuthTask(Activity activity) {
        this.mActivity = activity;
        R = LCMResource.getInstance(mActivity);
        // appInfo must be non-null, since the next lines call get on it.
        appInfo = DenaStoreCnUtil.getAppInfoFromApplication(activity);
        DenaStoreCnLog.d(TAG, "appInfo=" + appInfo);
        // Boolean.valueOf gives true only for the string "true" in any case, so a missing entry
        // yields false.
        this.mSandbox = Boolean.valueOf(appInfo.get("sandbox"));
        this.mStage = Boolean.valueOf(appInfo.get("stage"));
    }

    /**
     * Returns a new AuthTask bound to the given activity each time; callers still holding an older
     * instance keep that instance's activity and flags.
     */
    public static AuthTask getInstance(Activity activity) {
        mInstance = new AuthTask(activity);
        return mInstance;
    }

    // 登录
    public void login(String credential, JSONObject capability, final OnLoginListener onLoginListener) {
        // Posts {credential, capability} as a JSON body; the listener gets the raw response on
        // success, or a DStoreError of type AUTH_LOGIN_ERROR wrapping the Volley error.
        String api = AuthApiConst.getLoginApi(mActivity);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("credential", credential);
        params.put("capability", capability);
        JSONObject json = new JSONObject(params);

        LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, api,
                json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DenaStoreCnLog.i(TAG, "D-Store login success.");
                onLoginListener.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DenaStoreCnLog.e(TAG, "D-Store login error", error);
                onLoginListener.onError(new DStoreError(error, DStoreError.DErrorType.AUTH_LOGIN_ERROR));
            }
        });
        // The request is only queued here, so the method returns before either listener runs.
        VolleyManager.getInstance(mActivity).onRunHttp(request);
    }

    /**
     * Collects device identifiers into the capability object sent with login; the null entries and
     * the fixed sdkVersion and deviceId values go out as written. If any put throws JSONException,
     * the error is logged and the partly filled object is still returned, never null.
     */
    public JSONObject genCapabilities() {
        JSONObject capability = new JSONObject();
        try {
            capability.put("sdkVersion", "1.0.0");
            capability.put("ip", DenaStoreCnUtil.getIp(mActivity));
            capability.put("uuid", null);
            capability.put("idfa", null);
            capability.put("imei", DenaStoreCnUtil.getImei(mActivity));
            capability.put("imsi", DenaStoreCnUtil.getImsi(mActivity));
            capability.put("mac", DenaStoreCnUtil.getMacAddress(mActivity));
            capability.put("androidId", DenaStoreCnUtil.getAndroidId(mActivity));
            capability.put("advertisingId", null);
            capability.put("bundleId", DenaStoreCnUtil.getPackageName(mActivity));
            capability.put("deviceId", 16);
        } catch (JSONException e) {
            DenaStoreCnLog.e(TAG, "Error generate capability.", e);
        }
        DenaStoreCnLog.d(TAG, "Generated capability: " + capability);
        return capability;
    }

    /**
     * Logs in and on success reports an extension JSON such as {"from":"sso"} and a credential
     * JSON {"loginMethod":"DENA_A_CN","credential":{"openId":..,"mid":..}} to onGetToken. Every
     * failure shows a toast and reopens the login method picker; onGetCredential.onError is never
     * called here.
     */
    public void loginAndCallbackToLSDK(final String extensionFrom,
                                       String dSdkCredential,
                                       final OnGetCredential onGetCredential) {
        DenaStoreCnLog.d(TAG, "Invoke loginAndCallbackToLSDK()." + "\nextensionFrom: " + extensionFrom);

        // get capabilities
        JSONObject capability = genCapabilities();

        // login and get accessToken
        AuthTask.getInstance(mActivity).login(dSdkCredential, capability, new OnLoginListener() {
            @Override
            public void onSuccess(JSONObject response) {
                DenaStoreCnLog.d(TAG, "login success.");
                try {
                    // optString returns an empty string when a key is missing, so the saved tokens
                    // can be empty but not null.
                    String accessToken = response.optString("accessToken");
                    String ssoToken = response.optString("ssoToken");
                    JSONObject userInfo = response.optJSONObject("userInfo");

                    // extension
                    JSONObject extensionJson = new JSONObject();
                    extensionJson.put("from", extensionFrom);

                    // Both tokens are saved before onGetToken fires, so code run from that
                    // callback can already read them.
                    DenaStoreCnProvider.mAccessToken = accessToken;
                    DenaStoreCnPreferencesUtil.getInstance(mActivity).setCommonString("sso_token_dena_store_cn", ssoToken);

                    // credential
                    JSONObject credential = new JSONObject();
                    // Without userInfo the inner credential stays an empty object, and onGetToken
                    // is still called.
                    if (userInfo != null) {
                        credential.put("openId", userInfo.optString("openId"));
                        credential.put("mid", userInfo.optString("mid"));
                    }

                    JSONObject lSdkCredential = new JSONObject();
                    lSdkCredential.put("loginMethod", "DENA_A_CN");
                    lSdkCredential.put("credential", credential);

                    // invoke onGetCredential
                    onGetCredential.onGetToken(extensionJson.toString(),
                                               lSdkCredential.toString());

                    // The menubar is added only after onGetToken returns; a JSONException thrown
                    // earlier skips it.
                    MenubarController.addMenubar(mActivity);
                } catch (JSONException e) {
                    DenaStoreCnLog.e(TAG, "Error generating json.", e);
                    // The JSON failure path ends exactly like the network failure path below: a
                    // toast, then the picker with false as its last argument.
                    DenaStoreCnUtil.showShortToast(mActivity,
                                                   R.getString("dena_store_cn_auth_picker_error_message_login_failed"));
                    if ("sso".equals(extensionFrom)) {
                        // SSO失败，应该do common login
                        DenaStoreCnLog.w(TAG, "SSO Login failed, do common login");
                        LoginMethodPickerDialog.showDialog(mActivity, onGetCredential, false);
                    } else {
                        LoginMethodPickerDialog.showDialog(mActivity, onGetCredential, false);
                    }
                }
            }

            @Override
            public void onError(DStoreError dStoreError) {
                DenaStoreCnLog.e(TAG, "login error. dStoreError=" + dStoreError);
                DenaStoreCnUtil.showShortToast(mActivity,
                                               R.getString("dena_store_cn_auth_picker_error_message_login_failed"));

                // Whether or not the attempt came from SSO, the picker dialog is shown again with
                // the same onGetCredential, so a later login can still report through it.
                if ("sso".equals(extensionFrom)) {
                    // SSO失败，应该do common login
                    DenaStoreCnLog.w(TAG, "SSO Login failed, do common login");
                    LoginMethodPickerDialog.showDialog(mActivity, onGetCredential, false);
                } else {
                    LoginMethodPickerDialog.showDialog(mActivity, onGetCredential, false);
                }
            }
        });
    }

    /**
     * Shares the login and success handling of loginAndCallbackToLSDK, but shows no toast or
     * picker on failure: a JSON error reports code 503 with the exception message, and a network
     * error passes the DStoreError code and message through.
     */
    public void loginAndCallback(final String extensionFrom,
                                 String dSdkCredential,
                                 final OnGetCredential onGetCredential) {
        DenaStoreCnLog.d(TAG, "Invoke loginAndCallbackToLSDK()." + "\nextensionFrom: " + extensionFrom);

        // get capabilities
        JSONObject capability = genCapabilities();

        // login and get accessToken
        AuthTask.getInstance(mActivity).login(dSdkCredential, capability, new OnLoginListener() {
            @Override
            public void onSuccess(JSONObject response) {
                DenaStoreCnLog.d(TAG, "login success.");
                try {
                    String accessToken = response.optString("accessToken");
                    String ssoToken = response.optString("ssoToken");
                    JSONObject userInfo = response.optJSONObject("userInfo");

                    // extension
                    JSONObject extensionJson = new JSONObject();
                    extensionJson.put("from", extensionFrom);

                    // As in the other login method, the tokens are stored before the caller is
                    // notified.
                    DenaStoreCnProvider.mAccessToken = accessToken;
                    DenaStoreCnPreferencesUtil.getInstance(mActivity).setCommonString("sso_token_dena_store_cn", ssoToken);

                    // credential
                    JSONObject credential = new JSONObject();
                    if (userInfo != null) {
                        credential.put("openId", userInfo.optString("openId"));
                        credential.put("mid", userInfo.optString("mid"));
                    }
                    JSONObject lSdkCredential = new JSONObject();
                    lSdkCredential.put("loginMethod", "DENA_A_CN");
                    lSdkCredential.put("credential", credential);

                    // invoke onGetCredential
                    onGetCredential.onGetToken(extensionJson.toString(),
                                               lSdkCredential.toString());

                    MenubarController.addMenubar(mActivity);
                } catch (JSONException e) {
                    String errMsg = "";
                    if (e != null) {
                        errMsg = e.getMessage();
                    }
                    // A fixed code of 503 is reported when building the credential JSON fails on a
                    // successful response.
                    onGetCredential.onError(503, errMsg);
                }
            }

            @Override
            public void onError(DStoreError dStoreError) {
                // Network errors forward the code and message already carried by DStoreError.
                onGetCredential.onError(dStoreError.getErrorCode(),
                                        dStoreError.getErrorMsg());
            }
        });
    }

    // 获取验证码
    public void sendVerificationCode(final DenaStoreCnTimerManager timer, Activity activity, String phoneNum, int areaId) {
        // The endpoint URL comes from mActivity, while bundleId and the request queue come from
        // the activity argument. sig is the MD5 hex of the phone number followed by a fixed
        // string, so it changes with each phone number.
        String api = AuthApiConst.getSendVerifyApi(mActivity);

        Map<String, Object> param = new HashMap<String, Object>();
        String sig = phoneNum + "<SIG_SALT>";
        param.put("bundleId", activity.getPackageName());
        param.put("phone", phoneNum);
        param.put("areaId", areaId);
        param.put("sig", MD5.encode2Hex(sig));
        JSONObject jo = new JSONObject(param);

        // The timer starts before the request is sent and is closed only on a status "2" reply or
        // a network error; a successful send or a null response leaves it running.
        timer.startTimer();

        LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, api, jo,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        DenaStoreCnLog.i(TAG, "D-Store sendVerificationCode response success.");
                        if (response != null) {
                            String status = response.optString("status");
                            String verifyCode = response.optString("verifyCode");
                            response.optString("message");
                            // 该设备IP 操作间隔时间不够
                            if ("2".equals(status)) {
                                // Only status "2" is treated as a refusal; any other value,
                                // including a missing status read as an empty string, takes the
                                // success branch.
                                timer.closeTimer();
                                DenaStoreCnLog.d(TAG, "Interval not reached");
                                DenaStoreCnUtil.showShortToast(mActivity,
                                        R.getString("dena_store_cn_auth_mobile_error_interval_not_reached"));
                            }
                            // 发送成功
                            else {
                                DenaStoreCnLog.d(TAG, "Send verify code success");
                                // The verifyCode from the response, possibly an empty string, is
                                // handed to SmsContent.
                                SmsContent.setVerifyCode(verifyCode);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DenaStoreCnLog.e(TAG, "D-Store sendVerificationCode error", error);
                DenaStoreCnUtil.showShortToast(mActivity,
                        R.getString("dena_store_cn_auth_mobile_error_send_verification_error"));
                timer.closeTimer();
            }
        });
        VolleyManager.getInstance(activity).onRunHttp(request);
    }

    public void getInitParams(Activity activity, final OnGetInitParamsListener onGetInitParamsListener) {
        // bundleId travels as a query parameter because this GET request sends no body.
        String api = AuthApiConst.getGetInitParamsApi(mActivity);
        api = api + "?bundleId=" + activity.getPackageName();

        LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.GET, api,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DenaStoreCnLog.i(TAG, "D-Store getInitParams success. response=" + response);
                // The list is always passed to onSuccess and is empty when the response or its
                // loginList array is missing or empty. Entries keep server order; priority is
                // stored but not used for sorting here.
                List<DLoginMethodBean> loginList = new ArrayList<DLoginMethodBean>();
                if (response != null) {
                    JSONArray jsonArr = response.optJSONArray("loginList");
                    if (jsonArr != null && jsonArr.length() > 0) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject json = jsonArr.optJSONObject(i);

                            // Missing fields default to an empty name and priority 0. Example:
                            // [{"loginName":"sms","priority":2}] yields one bean ("sms", 2).
                            DLoginMethodBean loginMethodBean = new DLoginMethodBean(
                                    json.optString("loginName"),
                                    json.optInt("priority"));

                            DenaStoreCnLog.d(TAG, loginMethodBean.toString());

                            loginList.add(loginMethodBean);
                        }
                    }
                }
                onGetInitParamsListener.onSuccess(loginList);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DenaStoreCnLog.e(TAG, "D-Store getInitParams error", error);
                onGetInitParamsListener.onError(new DStoreError(error,
                        DStoreError.DErrorType.AUTH_GET_INIT_PARAMS_ERROR));
            }
        });
        VolleyManager.getInstance(activity).onRunHttp(request);
    }

    /**
     * Result of login: onSuccess receives the raw server JSON, and onError receives a DStoreError
     * of type AUTH_LOGIN_ERROR.
     */
    public interface OnLoginListener {
        public void onSuccess(JSONObject response);
        public void onError(DStoreError dStoreError);
    }

    /**
     * onSuccess receives the parsed login methods in server order, possibly an empty list; onError
     * receives a DStoreError of type AUTH_GET_INIT_PARAMS_ERROR.
     */
    public interface OnGetInitParamsListener {
        public void onSuccess(List<DLoginMethodBean> loginList);

        public void onError(DStoreError dStoreError);
    }
}
