/*
 * Builds full endpoint URLs for login, verification-code sending and init parameters by appending
 * fixed paths to the domain from getDomain.
 */
package com.sydelix.lcm.store.dena.cn.auth;

import android.app.Activity;

import com.sydelix.lcm.store.dena.cn.util.BaseApiConst;

public class AuthApiConst extends BaseApiConst {

    /**
     * 登录接口
     */
    private static final String API_LOGIN = "/cn/account/login";

    /**
     * 获取验证码
     */
    private static final String API_SEND_VERIFY = "/cn/account/verifycode";
    
    /**
     * 获取初始化参数
     */
    private static final String API_GET_INIT_PARAMS = "/cn/init";
    
    /**
     * Each getter resolves the domain again per call, so URLs follow whatever getDomain returns
     * for that activity.
     */
    public static String getLoginApi(Activity activity) {
        return getDomain(activity) + API_LOGIN;
    }

    public static String getSendVerifyApi(Activity activity) {
        return getDomain(activity) + API_SEND_VERIFY;
    }

    public static String getGetInitParamsApi(Activity activity) {
        return getDomain(activity) + API_GET_INIT_PARAMS;
    }
}
