/*
 * Picker button for WeChat login. It supplies the WeChat icon and label, and a click hands the
 * button's onGetCredential to WeChatUtil, which sends the OAuth request.
 */
package com.sydelix.lcm.store.dena.cn.auth.ui.impl;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.sydelix.lcm.store.dena.cn.DenaStoreCnProvider;
import com.sydelix.lcm.store.dena.cn.OnGetCredential;
import com.sydelix.lcm.store.dena.cn.auth.ui.LoginButton;
import com.sydelix.lcm.store.dena.cn.auth.wechat.WeChatUtil;

public class WechatButton extends LoginButton {

    public WechatButton(Activity activity) {
        super(activity);
    }

    public WechatButton(Activity activity, OnGetCredential onGetCredential) {
        super(activity, onGetCredential);
    }

    @Override
    public Drawable getIconDrawable() {
        return R.getDrawable("dena_store_cn_login_wechat_icon");
    }

    @Override
    public String getText() {
        return R.getString("dena_store_cn_auth_picker_text_wechat_login");
    }

    @Override
    public void onClick(View v) {

        // Unlike the one-click button, this sets launchLoginPicker to true before authorizing.
        // WeChatAuthActivity later sets it again to match the response.
        DenaStoreCnProvider.launchLoginPicker = true;
        WeChatUtil.getInstance(mActivity).authorization(onGetCredential);
    }
}
