/*
 * Spinner dialog that blocks the screen. Its theme is looked up by name in the constructor and its
 * layout in onCreate. Back presses and outside touches do not close it, so the caller must dismiss
 * it.
 */
package com.sydelix.lcm.store.dena.cn.auth.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.sydelix.lcm.store.dena.cn.util.LCMResource;

/**
 * Spinner shown while a login request runs; it cannot be cancelled by the user.
 */
public class ProgressDialog extends Dialog {

    private LCMResource R;

    public ProgressDialog(Context context) {
        super(context, LCMResource.getInstance(context).getStyle("Dena_Store_Cn_TransparentDialog_ProgressDialog"));
        R = LCMResource.getInstance(context);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.getLayoutForId("dena_store_cn_progress_dialog_layout"));
    }
}
