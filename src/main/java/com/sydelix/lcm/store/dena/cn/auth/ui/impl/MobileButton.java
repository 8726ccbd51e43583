/*
 * Picker row whose icon and label come from named resources through the inherited R lookup. A tap
 * hands the inherited activity, this button's onGetCredential and a fixed false flag to the mobile
 * login dialog.
 */
package com.sydelix.lcm.store.dena.cn.auth.ui.impl;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.sydelix.lcm.store.dena.cn.auth.mobile.MobileLoginDialog;
import com.sydelix.lcm.store.dena.cn.auth.ui.LoginButton;

/**
 * Picker button that opens the mobile number and SMS code login dialog.
 */
public class MobileButton extends LoginButton {

    public MobileButton(Activity activity) {
        super(activity);
    }

    @Override
    public Drawable getIconDrawable() {
        return R.getDrawable("dena_store_cn_login_mobile_icon");
    }

    @Override
    public String getText() {
        return R.getString("dena_store_cn_auth_picker_text_mobile_login");
    }

    @Override
    public void onClick(View v) {
        MobileLoginDialog.showDialog(mActivity, onGetCredential, false);
    }
}
