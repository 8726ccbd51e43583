/*
 * Menubar entry whose tap logs the event and hands the hosting activity to LCMSDK.showCS.
 */
package com.sydelix.lcm.store.dena.cn.menubar.button;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.menubar.MenubarButton;

/**
 * Menubar button of the customer service: opens the LCM customer service chat.
 */
public class CsMenubarButton extends MenubarButton {

    private static final String TAG = CsMenubarButton.class.getSimpleName();

    public CsMenubarButton(Context context) {
        super(context);
    }

    @Override
    public void onClick(View v) {
        DenaStoreCnLog.i(TAG, "show customer service");
        // The context given at construction must be an Activity; any other context makes this cast
        // throw ClassCastException on tap.
        LCMSDK.showCS((Activity) mContext);
    }
}
