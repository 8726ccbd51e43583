/*
 * Sends account-settings requests: setting a password, sending a phone verification code, binding
 * a phone number, sending a verification email and binding an email. Every method follows the same
 * path: build a parameter map, wrap it as a JSONObject, POST it with LCMJsonObjectRequest to the
 * URL from SettingsApiConst, and queue it on VolleyManager. The response or Volley error goes to
 * the caller's callback, and errors are wrapped in a DStoreError whose type names the operation.
 * Calls return at once and results arrive later through the callbacks.
 */
package com.sydelix.lcm.store.dena.cn.settings;

import android.app.Activity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.http.LCMJsonObjectRequest;
import com.sydelix.lcm.store.dena.cn.http.VolleyManager;
import com.sydelix.lcm.store.dena.cn.util.DStoreError;
import com.sydelix.lcm.store.dena.cn.util.MD5;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SettingsTask {
	private static SettingsTask mInstance;
	private static final String TAG = SettingsTask.class.getSimpleName();
	/**
	 * Supplies the API domain, the package name and the Volley queue for every request this object
	 * sends.
	 */
	private Activity mActivity;
	
	public interface OnSetPwd{
		void onSuccess(JSONObject response);
		void onError(DStoreError dStoreError);
	}
	
	public SettingsTask(Activity activity){
		mActivity = activity;
	}
	
	/**
	 * Only type 1 adds old_pwd, so a type 1 caller must pass the current password; for any other
	 * type oldPwd is ignored. Both passwords go through MD5.encode2Base64 before they are put in
	 * the body.
	 */
	public void setPwd(int type, String oldPwd, String pwd, final OnSetPwd callback){
		String api = SettingsApiConst.getSetPwdApi(mActivity);
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("type", type);
		param.put("pwd", MD5.encode2Base64(pwd));
		if(type == 1){
			param.put("old_pwd", MD5.encode2Base64(oldPwd));
		}
		JSONObject jo = new JSONObject(param);
		DenaStoreCnLog.i(TAG, "set password request/url=" + api);
		
		LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST,
				api, jo, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						DenaStoreCnLog.i(TAG, "set password success. response=" + response);
						callback.onSuccess(response);
						
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						DenaStoreCnLog.e(TAG, "set password error", error);
						// The DStoreError keeps the original VolleyError together with an
						// operation-specific type, so callers can tell which settings call failed.
						callback.onError(new DStoreError(error, DStoreError.DErrorType.SETTINGS_SET_PWD_ERROR));
					}

				});
		// The method returns as soon as the request is queued. The callback must not be null,
		// because both listeners call it without a check.
		VolleyManager.getInstance(mActivity).onRunHttp(request);
	}
	
	public interface OnSendVerifyCode{
		void onSuccess(JSONObject response);
		void onError(DStoreError dStoreError);
	}
	
	public void sendVerifyCode(String phoneNum, String areaId, int type, final OnSendVerifyCode callback){
		String api = SettingsApiConst.getSendVerifyCodeApi(mActivity);
		Map<String, Object> param = new HashMap<String, Object>();
		// sig is the MD5.encode2Hex digest of the phone number followed by a fixed suffix, so it
		// changes only with the number; the package name is sent as bundleId.
		String sig = phoneNum + "SIG_SALT_PLACEHOLDER";
		param.put("bundleId", mActivity.getPackageName());
		param.put("phone", phoneNum);
		param.put("type", type);
		param.put("areaId", areaId);
		param.put("sig", MD5.encode2Hex(sig));
		JSONObject jo = new JSONObject(param);
		DenaStoreCnLog.i(TAG, "sendVerifyCode request/url=" + api);
		
		LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST,
				api, jo, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						DenaStoreCnLog.i(TAG, "sendVerifyCode response success. response=" + response);
						callback.onSuccess(response);
						
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						DenaStoreCnLog.e(TAG, "sendVerificationCode error", error);
						callback.onError(new DStoreError(error, DStoreError.DErrorType.SETTINGS_SEND_VERIFY_CODE_ERROR));
					}
				});
		VolleyManager.getInstance(mActivity).onRunHttp(request);
	}
	
	public interface OnBindMobile{
		void onSuccess(JSONObject response);
		void onError(DStoreError dStoreError);
	}
	
	/**
	 * The phone number is sent under the key account, together with the verifyCode and areaId as
	 * given.
	 */
	public void bindMobile(String phoneNum, String areaId, String verifyCode, final OnBindMobile callback){
		String api = SettingsApiConst.getBindMobileApi(mActivity);
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("account", phoneNum);
		param.put("verifyCode", verifyCode);
		param.put("areaId", areaId);
		JSONObject jo = new JSONObject(param);
		DenaStoreCnLog.i(TAG, "bindMobile request/url=" + api);
		
		LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST,
				api, jo, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						DenaStoreCnLog.i(TAG, "bindMobile response success. response=" + response);
						callback.onSuccess(response);
						
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						DenaStoreCnLog.e(TAG, "bindMobile error", error);
						callback.onError(new DStoreError(error, DStoreError.DErrorType.SETTINGS_BIND_MOBILE_ERROR));
					}

				});
		VolleyManager.getInstance(mActivity).onRunHttp(request);
	}
	
	public interface OnSendVerifyEmail{
		void onSuccess(JSONObject response);
		void onError(DStoreError dStoreError);
	}
	
	/**
	 * The body holds only the email; unlike sendVerifyCode, no signature or package name is added.
	 */
	public void sendVerifyEmail(String email, final OnSendVerifyEmail callback){
		String api = SettingsApiConst.getSendVerifyEmailApi(mActivity);
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("email", email);
		JSONObject jo = new JSONObject(param);
		DenaStoreCnLog.i(TAG, "sendVerifyEmail request/url=" + api);
		
		LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST,
				api, jo, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						DenaStoreCnLog.i(TAG, "sendVerifyEmail response success. response=" + response);
						callback.onSuccess(response);
						
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						DenaStoreCnLog.e(TAG, "sendVerifyEmail error", error);
						callback.onError(new DStoreError(error, DStoreError.DErrorType.SETTINGS_SEND_VERIFY_EMAIL_ERROR));
					}

				});
		VolleyManager.getInstance(mActivity).onRunHttp(request);
	}
	
	public interface OnBindEmail{
		void onSuccess(JSONObject response);
		void onError(DStoreError dStoreError);
	}
	
	/**
	 * The email goes under the same account key that bindMobile uses for the phone number.
	 */
	public void bindEmail(String email, String verifyCode,
			final OnBindEmail callback){
		String api = SettingsApiConst.getBindEmailApi(mActivity);
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("account", email);
		param.put("verifyCode", verifyCode);
		JSONObject jo = new JSONObject(param);
		DenaStoreCnLog.i(TAG, "bindEmail request/url=" + api);
		
		LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST,
				api, jo, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						DenaStoreCnLog.i(TAG, "bindEmail response success. response=" + response);
						callback.onSuccess(response);
						
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						DenaStoreCnLog.e(TAG, "bindEmail error", error);
						callback.onError(new DStoreError(error, DStoreError.DErrorType.SETTINGS_BIND_EMAIL_ERROR));
					}

				});
		VolleyManager.getInstance(mActivity).onRunHttp(request);
	}
}
