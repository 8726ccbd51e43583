/*
 * Picker row whose icon and label come from named resources through the inherited R lookup. A tap
 * hands the inherited activity and this button's onGetCredential to the account dialog, so the
 * dialog reports the login through that callback.
 */
package com.sydelix.lcm.store.dena.cn.auth.ui.impl;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.sydelix.lcm.store.dena.cn.auth.account.AccountLoginDialog;
import com.sydelix.lcm.store.dena.cn.auth.ui.LoginButton;

/**
 * Picker button that opens the account and password login dialog.
 */
public class AccountButton extends LoginButton {

    public AccountButton(Activity activity) {
        super(activity);
    }

    @Override
    public Drawable getIconDrawable() {
        return R.getDrawable("dena_store_cn_login_account_icon");
    }

    @Override
    public String getText() {
        return R.getString("dena_store_cn_auth_picker_text_account_login");
    }

    @Override
    public void onClick(View v) {
        AccountLoginDialog.showDialog(mActivity, onGetCredential);
    }
}
