/*
 * Runs the one-click login when its picker button is tapped, showing a progress dialog while
 * OneClickUtil performs authorization. Success passes the login method and credential on to the
 * button's onGetCredential. Failure only dismisses the dialog and shows any non-empty error
 * message as a toast.
 */
package com.sydelix.lcm.store.dena.cn.auth.ui.impl;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.sydelix.lcm.store.dena.cn.DenaStoreCnProvider;
import com.sydelix.lcm.store.dena.cn.OnGetCredential;
import com.sydelix.lcm.store.dena.cn.auth.oneclick.OneClickUtil;
import com.sydelix.lcm.store.dena.cn.auth.ui.LoginButton;
import com.sydelix.lcm.store.dena.cn.auth.ui.LoginMethodPickerDialog;
import com.sydelix.lcm.store.dena.cn.auth.ui.ProgressDialog;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnUtil;

public class OneClickButton extends LoginButton {

    /**
     * Built on the first click and reused on later clicks; either callback dismisses it.
     */
    private ProgressDialog progressDialog;

    public OneClickButton(Activity activity) {
        super(activity);
    }

    public OneClickButton(Activity activity, OnGetCredential onGetCredential) {
        super(activity, onGetCredential);
    }

    @Override
    public Drawable getIconDrawable() {
        return R.getDrawable("dena_store_cn_login_quick_icon");
    }

    @Override
    public String getText() {
        return R.getString("dena_store_cn_auth_picker_text_quick_login");
    }

    @Override
    public void onClick(View v) {

        // Before authorization starts, the shared launchLoginPicker flag is cleared and the picker
        // dialog is disabled; neither is set back in this method on success or on error.
        DenaStoreCnProvider.launchLoginPicker = false;
        LoginMethodPickerDialog.setEnable(false);
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mActivity);
        }
        progressDialog.show();
        OneClickUtil.getInstance(mActivity).authorization(new OnGetCredential() {
            @Override
            public void onGetToken(String loginMethod, String userCredential) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Only the success path reaches onGetCredential; onError below does not forward to
                // it.
                onGetCredential.onGetToken(loginMethod, userCredential);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // TextUtils.isEmpty is true for both null and "", so a failure with no message
                // shows nothing at all.
                if (!TextUtils.isEmpty(errorMessage)) {
                    DenaStoreCnUtil.showShortToast(mActivity, errorMessage);
                }
            }
        });
    }
}
