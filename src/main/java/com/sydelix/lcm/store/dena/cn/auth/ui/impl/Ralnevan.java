/*
 * Fills one row of the login method picker for the Ralnevan option and supplies its click
 * handling. setButtonContents finds the row's children by their position in the RelativeLayout,
 * sets the icon and click listener on the first image, hides the third child if it is an image,
 * and labels every TextView. Images and strings are looked up by resource name through
 * LCMResource.
 */
package com.sydelix.lcm.store.dena.cn.auth.ui.impl;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.DenaStoreCnProvider;
import com.sydelix.lcm.store.dena.cn.OnGetCredential;
import com.sydelix.lcm.store.dena.cn.auth.ui.ILoginMethod;
import com.sydelix.lcm.store.dena.cn.auth.ui.LoginMethodPickerDialog;
import com.sydelix.lcm.store.dena.cn.util.LCMResource;

public class Ralnevan extends ILoginMethod {

    private static final String TAG = Ralnevan.class.getSimpleName();

    private Activity mActivity;
    private LoginMethodPickerDialog mDialog;
    private OnGetCredential mOnGetCredential;
    /**
     * Looks up drawables and strings by name; set once in the constructor.
     */
    private LCMResource R;

    public Ralnevan(Activity activity, LoginMethodPickerDialog dialog, OnGetCredential onGetCredential) {
        mActivity = activity;
        mDialog = dialog;
        mOnGetCredential = onGetCredential;
        R = LCMResource.getInstance(mActivity);
    }

    @Override
    protected View.OnClickListener getClickListener() {
        // A new listener is built on each call; a click logs and clears the shared
        // launchLoginPicker flag, and the listener does nothing else.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DenaStoreCnLog.d(TAG, "Ralnevan login");
                DenaStoreCnLog.d(TAG, "Set launchLoginPicker to false");
                DenaStoreCnProvider.launchLoginPicker = false;
            }
        };
        return listener;
    }

    @Override
    public void setButtonContents(RelativeLayout rl) {
        // Children are matched by index, so the row layout must keep the icon at 0 and the
        // optional image at 2. For example, with [ImageView, TextView, ImageView] the first image
        // gets the drawable and listener, the text is set, and the third image is hidden.
        int childCount = rl.getChildCount();
        DenaStoreCnLog.d(TAG, "childCount: " + childCount);
        for (int i = 0; i < childCount; i++) {
            View view = rl.getChildAt(i);
            if (null != view && view instanceof ImageView) {
                ImageView img = (ImageView) view;
                DenaStoreCnLog.d(TAG, "ImageView got. " + img);
                if (0 == i) {
                    img.setImageDrawable(R.getDrawable("dena_store_cn_auth_picker_bg_ralnevan"));
                    img.setOnClickListener(getClickListener());
                } else if (2 == i) {
                    img.setVisibility(View.GONE);
                }
            }
            // The text is set on every TextView in the row, whatever its index.
            if (null != view && view instanceof TextView) {
                TextView text = (TextView) view;
                DenaStoreCnLog.d(TAG, "TextView got. " + text);
                text.setText(R.getString("dena_store_cn_auth_picker_text_ralnevan_login"));
            }
        }
    }
}
