package com.sydelix.lcm.store.dena.cn.auth.ui.impl;

import com.sydelix.lcm.store.dena.cn.auth.ui.LoginButton;

import java.util.HashMap;

/**
 * Maps each loginName of the D-Store's init answer to the picker button that runs it.
 */
public class LoginTypeMapping extends HashMap<String, Class<? extends LoginButton>> {

    private static final long serialVersionUID = 1L;

    public LoginTypeMapping() {
        put("oneClick", OneClickButton.class);
        put("account", AccountButton.class);
        put("mobile", MobileButton.class);
        put("wechat", WechatButton.class);
    }
}
