/*
 * Builds full endpoint URLs for account-settings calls by appending a fixed path to the domain
 * that BaseApiConst.getDomain returns for the given activity. Each getter is static and does only
 * that concatenation, so changing a path here changes the URL the matching request is posted to.
 */
package com.sydelix.lcm.store.dena.cn.settings;

import android.app.Activity;

import com.sydelix.lcm.store.dena.cn.util.BaseApiConst;

public class SettingsApiConst extends BaseApiConst{
	private static final String API_SET_PWD = "/cn/user/password";
	private static final String API_GET_ACCOUNT_INFO = "/cn/user/info";
	private static final String API_MODIFY_NICKNAME = "/cn/user/nickname";
	private static final String API_SEND_VERIFY_CODE = "/cn/account/verifycode";
	private static final String API_BIND_MOBILE = "/cn/user/bind/phone";
	private static final String API_SEND_VERIFY_EMAIL = "/cn/account/verifyemail";
	private static final String API_BIND_EMAIL = "/cn/user/bind/email";
	
	/**
	 * For a domain d the result is d followed directly by /cn/user/password with no separator
	 * added, so a domain ending in a slash would give a double slash.
	 */
	public static String getSetPwdApi(Activity activity){
		return getDomain(activity) + API_SET_PWD;
	}
	
	public static String getAccountInfoApi(Activity activity){
		return getDomain(activity) + API_GET_ACCOUNT_INFO;
	}
	
	public static String modifyNickNameApi(Activity activity){
		return getDomain(activity) + API_MODIFY_NICKNAME;
	}
	
	public static String getSendVerifyCodeApi(Activity activity){
		return getDomain(activity) + API_SEND_VERIFY_CODE;
	}
	
	public static String getBindMobileApi(Activity activity){
		return getDomain(activity) + API_BIND_MOBILE;
	}
	
	public static String getSendVerifyEmailApi(Activity activity){
		return getDomain(activity) + API_SEND_VERIFY_EMAIL;
	}
	
	public static String getBindEmailApi(Activity activity){
		return getDomain(activity) + API_BIND_EMAIL;
	}
	
}
