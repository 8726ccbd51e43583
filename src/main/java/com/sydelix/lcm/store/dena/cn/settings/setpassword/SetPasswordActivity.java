/*
 * Lets a user set a first password through an input field, a confirm field and a confirm button
 * that is enabled only while both hold text. Local checks run before SettingsTask.setPwd is sent
 * with type 0 and no old password. The checks run as empty input, empty confirm, invalid input,
 * then mismatch. The first failure shows a toast and marks its field, while the other field gets
 * the default background. A 200 response returns RESULT_OK with the parsed user info; other codes
 * only show a toast and leave the screen open.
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

public class SetPasswordActivity extends Activity {
    private static final String TAG = SetPasswordActivity.class.getSimpleName();
    /**
     * SettingsTask.setPwd type: 0 设置密码，1 修改密码
     */
    private static final int TYPE_SET = 0;
    /**
     * Resolves layouts, ids and strings by name, taking the place of the generated R in this
     * class.
     */
    private LCMResource R;

    /**
     * Lets anonymous listeners and callbacks pass the activity as a Context.
     */
    private SetPasswordActivity mActivity;
    private EditText inputEt;
    private EditText confirmEt;
    private Button confirmBtn;
    private ImageView backIv;

    /**
     * Built on the first submission that passes all checks and reused afterwards.
     */
    private SettingsTask taskHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // Set before setContentView, which looks the layout up by name through it.
        R = LCMResource.getInstance(mActivity);
        setContentView(R.getLayoutForId("dena_store_cn_settings_set_password"));
        // Runs after setContentView because findViewById needs the inflated layout.
        initView();
    }

    @Override
    public void onBackPressed() {
        // The back key ends as cancelled, like the back icon.
        super.onBackPressed();
        goBack();
    }

    private void initView() {
        inputEt = (EditText) findViewById(R.getId("id_settings_set_pwd_input_et"));
        confirmEt = (EditText) findViewById(R.getId("id_settings_set_pwd_confirm_et"));
        confirmBtn = (Button) findViewById(R.getId("id_settings_set_pwd_confirm_btn"));
        backIv = (ImageView) findViewById(R.getId("id_settings_set_pwd_back_iv"));
        // Both watchers re-check both fields, so typing in either updates the confirm button.
        inputEt.addTextChangedListener(new TextWatcher());
        inputEt.setOnFocusChangeListener(new OnFocusChangeListener());
        confirmEt.addTextChangedListener(new TextWatcher());
        confirmEt.setOnFocusChangeListener(new OnFocusChangeListener());
        confirmBtn.setOnClickListener(new ConfirmClickListener());
        backIv.setOnClickListener(new BackClickListener());
    }

    /**
     * set components enable true or false
     * @param enable true or false
     * @param views resource to set enable
     */
    private void componentsEnable(boolean enable, View... views) {
        // A null element inside views is not checked.
        if (views != null) {
            for (View v : views) {
                v.setEnabled(enable);
            }
        }
    }

    private class ConfirmClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Trimmed values are checked and sent, so surrounding spaces never become part of the
            // password.
            String pwd = inputEt.getText().toString().trim();
            String confirmPwd = confirmEt.getText().toString().trim();
            // Example: with both fields empty, only the first toast shows and only the input field
            // is marked.
            if (DenaStoreCnUtil.isEditTextEmpty(inputEt)) {
                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_set_pwd_error_empty_pwd"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, inputEt, 2);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, confirmEt, 0);
            } else if (DenaStoreCnUtil.isEditTextEmpty(confirmEt)) {
                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_set_pwd_error_empty_pwd"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, inputEt, 0);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, confirmEt, 2);
            } else if (!DenaStoreCnUtil.isPwdValid(pwd)) {
                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_set_pwd_error_invalid_pwd"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, inputEt, 2);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, confirmEt, 0);
            } else if (!pwd.equals(confirmPwd)) {
                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_set_pwd_error_not_equal"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, inputEt, 0);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, confirmEt, 2);
            } else {
                // Both backgrounds are reset before the request goes out.
                DenaStoreCnUtil.changeBackgroundRes(mActivity, inputEt, 0);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, confirmEt, 0);

                // Inputs stay disabled while the request is pending; both callbacks enable them
                // again before anything else.
                componentsEnable(false, inputEt, confirmEt);
                DenaStoreCnLog.d(TAG, "All checks OK, send request!");
                if (taskHelper == null) {
                    taskHelper = new SettingsTask(mActivity);
                }
                // Type 0 sends null as the old password.
                taskHelper.setPwd(TYPE_SET, null, pwd, new SettingsTask.OnSetPwd() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        // Enabled again first, so the fields are usable whatever code comes back.
                        componentsEnable(true, inputEt, confirmEt);
                        // A missing "code" gives -1, which is handled by the default branch.
                        int code = response.optInt("code", -1);
                        UserInfo userInfo = UserInfo.fromJson(response.optJSONObject("userInfo"));
                        switch (code) {
                            case 200:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_set_pwd_msg_success"));
                                Intent data = new Intent(mActivity, AccountInfoActivity.class);
                                data.putExtra("userInfo", userInfo);
                                // The intent only carries user info back to the caller; nothing is
                                // started.
                                setResult(RESULT_OK, data);
                                finish();
                                break;

                            case 404:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("dena_store_cn_common_error_account_not_exist"));
                                break;

                            // 409 is reported as a password that is already set.
                            case 409:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_set_pwd_error_already_set"));
                                break;

                            case 500:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_set_pwd_error_server_error"));
                                break;

                            default:
                                // Example: code 418 shows the unknown-error text, a line break,
                                // then the status code label and 418.
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString(
                                        "settings_set_pwd_error_unknown_error") + "\n" + R.getString("settings_common_error_status_code") + code);
                                break;
                        }
                    }

                    @Override
                    public void onError(DStoreError dError) {
                        // The code shown is the HTTP status, or 903 when no response came;
                        // backgrounds stay as they were.
                        componentsEnable(true, inputEt, confirmEt);
                        DenaStoreCnUtil.showShortToast(mActivity, R.getString(
                                "dena_store_cn_common_error_request_error") + "\n" + R.getString("settings_common_error_status_code") + dError.getErrorCode());
                    }
                });
            }
        }
    }

    private class TextWatcher implements android.text.TextWatcher {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Confirm is enabled only while neither field is empty.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!DenaStoreCnUtil.isEditTextEmpty(inputEt) && !DenaStoreCnUtil.isEditTextEmpty(confirmEt)) {
                componentsEnable(true, confirmBtn);
            } else {
                componentsEnable(false, confirmBtn);
            }
        }
    }

    private class OnFocusChangeListener implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // Focused fields get state 1; losing focus sets state 0 and so clears an error
                // mark.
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
     * Leaving this way reports RESULT_CANCELED, so the caller receives no user info.
     */
    private void goBack() {
        setResult(RESULT_CANCELED);
        finish();
    }

}
