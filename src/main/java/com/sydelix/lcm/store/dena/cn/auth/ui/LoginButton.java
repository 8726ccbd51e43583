/*
 * Abstract base for a login-method button: a LinearLayout that inflates a shared icon-and-text
 * layout into itself and fills it from the subclass's getIconDrawable and getText. The
 * single-Activity constructor builds the view and registers the button as its own click listener.
 * The result callback is attached later through setOnGetCredential, which is how
 * LoginMethodPickerDialog wires up the buttons it creates by reflection.
 */
package com.sydelix.lcm.store.dena.cn.auth.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydelix.lcm.store.dena.cn.OnGetCredential;
import com.sydelix.lcm.store.dena.cn.util.LCMResource;

public abstract class LoginButton extends LinearLayout implements
        View.OnClickListener {

    public LCMResource R;

    public Activity mActivity;
    private ImageView imageView;
    private TextView textView;
    private LayoutInflater inflater;

    public OnGetCredential onGetCredential;

    /**
     * Stores only the callback; this constructor neither inflates the layout nor sets mActivity or
     * the click listener.
     */
    public LoginButton(Activity activity, OnGetCredential onGetCredential) {
        super(activity);
        this.onGetCredential = onGetCredential;
    }

    public LoginButton(Activity activity) {
        super(activity);
        mActivity = activity;
        initView();

        this.setOnClickListener(this);

    }

    public void setOnGetCredential(OnGetCredential onGetCredential) {
        this.onGetCredential = onGetCredential;
    }

    /**
     * 初始換UI
     */
    public void initView() {
        R = LCMResource.getInstance(getContext());
        inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(
                R.getLayoutForId("dena_store_cn_auth_login_button_layout"),
                this);

        imageView = (ImageView) findViewById(R
                .getId("dena_store_cn_auth_login_button_icon"));
        textView = (TextView) findViewById(R
                .getId("dena_store_cn_auth_login_button_text"));
        // These run from the constructor, so subclass overrides run before that subclass's own
        // field initializers.
        imageView.setBackgroundDrawable(getIconDrawable());
        textView.setText(getText());
    }

    public abstract String getText();

    public abstract Drawable getIconDrawable();

}
