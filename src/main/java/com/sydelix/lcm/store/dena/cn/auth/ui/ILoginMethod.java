package com.sydelix.lcm.store.dena.cn.auth.ui;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * A login method that dresses an existing row of the picker instead of being a LoginButton.
 */
public abstract class ILoginMethod {

    protected abstract View.OnClickListener getClickListener();

    public abstract void setButtonContents(RelativeLayout rl);
}
