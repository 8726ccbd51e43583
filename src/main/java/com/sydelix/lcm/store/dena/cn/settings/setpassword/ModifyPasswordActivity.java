/*
 * Lets a user change an existing password through three fields and a confirm button that is
 * enabled only while all three hold text. Local checks run before SettingsTask.setPwd is sent with
 * type 1. The checks run in a fixed order, and only the first failure is reported, with a toast
 * and the error background on the field it concerns. During the request the fields are disabled,
 * and each callback enables them again first. Only a 200 response returns RESULT_OK with the
 * parsed user info; the back key and the back icon return RESULT_CANCELED.
 */
package com.sydelix.lcm.store.dena.cn.settings.setpassword;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.settings.SettingsTask;
import com.sydelix.lcm.store.dena.cn.settings.UserInfo;
import com.sydelix.lcm.store.dena.cn.settings.accountinfo.AccountInfoActivity;
import com.sydelix.lcm.store.dena.cn.util.DStoreError;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnUtil;
import com.sydelix.lcm.store.dena.cn.util.LCMResource;

import org.json.JSONObject;

public class ModifyPasswordActivity extends Activity {
    private static final String TAG = ModifyPasswordActivity.class.getSimpleName();
    /**
     * SettingsTask.setPwd type: 0 设置密码，1 修改密码
     */
    private static final int TYPE_MODIFY = 1;
    /**
     * Points at this activity so anonymous listeners and callbacks can pass it as a Context, where
     * this would mean the listener.
     */
    private ModifyPasswordActivity mActivity;
    /**
     * Resolves layouts, ids and strings by name; within this class it takes the place of the
     * generated R.
     */
    private LCMResource R;

    private ImageView backIv;
    private EditText oldEt;
    private EditText newEt;
    private EditText confirmEt;
    private Button confirmBtn;

    /**
     * Built on the first submission that passes every check and reused for later ones.
     */
    private SettingsTask taskHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // Must be set before setContentView, because the layout itself is looked up by name
        // through it.
        R = LCMResource.getInstance(mActivity);
        setContentView(R.getLayoutForId("dena_store_cn_settings_modify_password"));
        // Runs after setContentView, since findViewById needs the inflated layout.
        initView();
    }

    @Override
    public void onBackPressed() {
        // The back key ends the screen as cancelled, the same result as the back icon.
        super.onBackPressed();
        goBack();
    }

    private void initView() {
        oldEt = (EditText) findViewById(R.getId("id_settings_modify_pwd_old_et"));
        newEt = (EditText) findViewById(R.getId("id_settings_modify_pwd_new_et"));
        confirmEt = (EditText) findViewById(R.getId("id_settings_modify_pwd_confirm_et"));
        confirmBtn = (Button) findViewById(R.getId("id_settings_modify_pwd_confirm_btn"));
        backIv = (ImageView) findViewById(R.getId("id_settings_modify_pwd_back_iv"));

        // Each field gets its own watcher, but every watcher re-checks all three fields, so typing
        // in any of them updates the button.
        oldEt.addTextChangedListener(new TextWatcher());
        oldEt.setOnFocusChangeListener(new OnFocusChangeListener());
        newEt.addTextChangedListener(new TextWatcher());
        newEt.setOnFocusChangeListener(new OnFocusChangeListener());
        confirmEt.addTextChangedListener(new TextWatcher());
        confirmEt.setOnFocusChangeListener(new OnFocusChangeListener());
        confirmBtn.setOnClickListener(new ConfirmClickListener());
        backIv.setOnClickListener(new BackClickListener());
    }

    // background states: 0 = default, 1 = focused, 2 = error
    private class ConfirmClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The trimmed values are what gets compared and sent, so "abc123 " and "abc123" count
            // as the same password.
            String oldPwd = oldEt.getText().toString().trim();
            String newPwd = newEt.getText().toString().trim();
            String confirmPwd = confirmEt.getText().toString().trim();
            // Example: with the old field empty and an invalid new password, only the
            // empty-password toast shows and only the old field is marked.
            if (DenaStoreCnUtil.isEditTextEmpty(oldEt)) {
                DenaStoreCnUtil.showShortToast(mActivity,
                        R.getString("settings_modify_pwd_error_empty_pwd"));
                highlight(oldEt);
            } else if (DenaStoreCnUtil.isEditTextEmpty(newEt)) {
                DenaStoreCnUtil.showShortToast(mActivity,
                        R.getString("settings_modify_pwd_error_empty_pwd"));
                highlight(newEt);
            } else if (DenaStoreCnUtil.isEditTextEmpty(confirmEt)) {
                DenaStoreCnUtil.showShortToast(mActivity,
                        R.getString("settings_modify_pwd_error_empty_pwd"));
                highlight(confirmEt);
            } else if (!DenaStoreCnUtil.isPwdValid(newPwd)) {
                DenaStoreCnUtil.showShortToast(mActivity,
                        R.getString("settings_modify_pwd_error_invalid_pwd"));
                highlight(newEt);
            } else if (!newPwd.equals(confirmPwd)) {
                DenaStoreCnUtil.showShortToast(mActivity,
                        R.getString("settings_modify_pwd_error_not_equal"));
                highlight(confirmEt);
            } else if (newPwd.equals(oldPwd)) {
                DenaStoreCnUtil.showShortToast(mActivity,
                        R.getString("settings_modify_pwd_error_duplicate_pwd"));
                highlight(newEt);
            } else {
                // Clears every error background before the request is sent.
                highlight(null);
                // All inputs stay disabled while the request is in flight. Both callbacks enable
                // them again before doing anything else.
                componentsEnable(false, oldEt, newEt, confirmEt);
                DenaStoreCnLog.d(TAG, "All checks OK, send request!");
                if (taskHelper == null) {
                    taskHelper = new SettingsTask(mActivity);
                }
                // Type 1 sends the old password along with the new one; the set-password screen
                // sends null in its place.
                taskHelper.setPwd(TYPE_MODIFY, oldPwd, newPwd, new SettingsTask.OnSetPwd() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        componentsEnable(true, oldEt, newEt, confirmEt);
                        // A response without "code" gives -1, which falls to the default branch
                        // and shows status code -1.
                        int code = response.optInt("code", -1);
                        // Parsed for every code but used only on 200.
                        UserInfo userInfo = UserInfo.fromJson(response.optJSONObject("userInfo"));
                        switch (code) {
                            case 200:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_modify_pwd_msg_success"));
                                // The intent only carries the result back to the caller; setResult
                                // does not start AccountInfoActivity.
                                Intent intent = new Intent(mActivity, AccountInfoActivity.class);
                                intent.putExtra("userInfo", userInfo);
                                setResult(RESULT_OK, intent);
                                finish();
                                break;
                            case 403:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_modify_pwd_error_wrong_old_pwd"));
                                // 403 is taken as a wrong old password, so the old field is the
                                // one marked.
                                highlight(oldEt);
                                break;
                            case 404:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("dena_store_cn_common_error_account_not_exist"));
                                highlight(null);
                                break;
                            case 500:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("dena_store_cn_common_error_server_error"));
                                highlight(null);
                                break;
                            default:
                                // Example: code 418 shows the unknown-error text, a line break,
                                // then the status code label followed by 418.
                                DenaStoreCnUtil.showShortToast(mActivity,
                                        R.getString("settings_common_error_unknown_error")
                                                + "\n" + R.getString("settings_common_error_status_code")
                                                + code);
                                highlight(null);
                                break;
                        }
                    }

                    @Override
                    public void onError(DStoreError dError) {
                        // Field backgrounds are left as they were; the code shown is the HTTP
                        // status, or 903 when no response came.
                        componentsEnable(true, oldEt, newEt, confirmEt);
                        DenaStoreCnUtil.showShortToast(mActivity,
                                R.getString("dena_store_cn_common_error_request_error")
                                        + "\n" + R.getString("settings_common_error_status_code")
                                        + dError.getErrorCode());
                    }
                });
            }
        }
    }

    /**
     * The given field gets the error background, the others the default one.
     */
    private void highlight(EditText errorEt) {
        // With null, no field matches, so highlight(null) resets all three to the default
        // background.
        for (EditText et : new EditText[]{oldEt, newEt, confirmEt}) {
            DenaStoreCnUtil.changeBackgroundRes(mActivity, et, et == errorEt ? 2 : 0);
        }
    }

    private class OnFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Losing focus sets the default background, which also drops an error mark on that
            // field.
            if (hasFocus) {
                DenaStoreCnUtil.changeBackgroundRes(mActivity, v, 1);
            } else {
                DenaStoreCnUtil.changeBackgroundRes(mActivity, v, 0);
            }
        }
    }

    private class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            goBack();
        }
    }

    /**
     * Only a successful change sets RESULT_OK. Every other exit goes through here as cancelled.
     */
    private void goBack() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private class TextWatcher implements android.text.TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Confirm is enabled only while all three fields are non-empty.
            if (!DenaStoreCnUtil.isEditTextEmpty(oldEt) &&
                    !DenaStoreCnUtil.isEditTextEmpty(newEt) &&
                    !DenaStoreCnUtil.isEditTextEmpty(confirmEt)) {
                componentsEnable(true, confirmBtn);
            } else {
                componentsEnable(false, confirmBtn);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * A null varargs array is ignored, but a null element inside it is not checked.
     */
    private void componentsEnable(boolean enable, View... views) {
        if (views != null) {
            for (View v : views) {
                v.setEnabled(enable);
            }
        }
    }
}
