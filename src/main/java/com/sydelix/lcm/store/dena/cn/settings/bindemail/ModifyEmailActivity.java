/*
 * Changes the account's bound email. The current address comes from the launching Intent's "email"
 * extra and is shown read-only. The user enters a new address, requests a code for it through the
 * send area, which validates it, starts a countdown and calls SettingsTask.sendVerifyEmail, and
 * then confirms with the code, which calls bindEmail with the new address. A main-thread Handler
 * follows the countdown and toggles the send area between its send and remaining-time children.
 * Only a 200 reply finishes with RESULT_OK and the returned UserInfo.
 */
package com.sydelix.lcm.store.dena.cn.settings.bindemail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.settings.SettingsTask;
import com.sydelix.lcm.store.dena.cn.settings.UserInfo;
import com.sydelix.lcm.store.dena.cn.settings.accountinfo.AccountInfoActivity;
import com.sydelix.lcm.store.dena.cn.util.DStoreError;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnTimerManager;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnUtil;
import com.sydelix.lcm.store.dena.cn.util.LCMResource;

import org.json.JSONObject;

public class ModifyEmailActivity extends Activity {
    private static final String TAG = ModifyEmailActivity.class.getSimpleName();
    /**
     * LCMResource looked up in onCreate; every layout, view id and string here is resolved by name
     * through it, so it has to exist before the layout and views are loaded.
     */
    private LCMResource R;

    /**
     * Self reference used as the Context from inside the listener classes and the anonymous
     * SettingsTask callbacks.
     */
    private ModifyEmailActivity mActivity;
    /**
     * Countdown length in ticks. The displayed remainder is MAX_TIMES minus the tick, so it counts
     * down from 59 to 0.
     */
    private static final int MAX_TIMES = 60;// seconds

    private TextView oldTv;
    private EditText newEt;
    private EditText verifyEt;
    private LinearLayout sendLl;
    private TextView remainTv;
    private Button confirmBtn;
    private ImageView backIv;
    /**
     * Single countdown shared by the send listener, its callbacks and onDestroy.
     */
    private DenaStoreCnTimerManager timer;

    /**
     * Created lazily by the first request that passes validation and kept for the rest of the
     * screen's life.
     */
    private SettingsTask taskHelper;

    /**
     * Current address from the "email" extra. It is only displayed in oldTv and is never sent with
     * either request.
     */
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // Assigned first because setContentView below resolves the layout through R.
        R = LCMResource.getInstance(mActivity);
        setContentView(R.getLayoutForId("dena_store_cn_settings_modify_email"));

        Bundle bundle = getIntent().getExtras();
        // Without extras, email stays null and the current-email view shows nothing.
        if (bundle != null) {
            // getString also gives null if the bundle lacks this key.
            email = bundle.getString("email");
        }
        // initView reads email, so the extra is read before it; timer is set before any click can
        // reach the send listener.
        initView();
        initTimer();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The system back key also goes through goBack, matching the back icon.
        goBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any countdown still running when the screen is destroyed.
        timer.closeTimer();
    }

    /**
     * Finds each view by name through R, shows the current address and attaches the listeners.
     * Each input field gets its own watcher and focus listener.
     */
    private void initView() {
        sendLl = (LinearLayout) findViewById(R.getId("id_settings_modify_email_send_ll"));
        remainTv = (TextView) findViewById(R.getId("id_settings_modify_email_remain_tv"));
        oldTv = (TextView) findViewById(R.getId("id_settings_modify_email_old_tv"));//当前绑定邮箱
        newEt = (EditText) findViewById(R.getId("id_settings_modify_email_new_et"));
        verifyEt = (EditText) findViewById(R.getId("id_settings_modify_email_verify_code_et"));
        confirmBtn = (Button) findViewById(R.getId("id_settings_modify_email_confirm_btn"));
        backIv = (ImageView) findViewById(R.getId("id_settings_modify_email_back_iv"));
        DenaStoreCnLog.d(TAG, "currently bind email: " + email);
        // Display only; the requests below use the new address typed into newEt.
        oldTv.setText(email);
        newEt.addTextChangedListener(new TextWatcher());
        newEt.setOnFocusChangeListener(new OnFocusChangeListener());
        // Each watcher instance checks both fields, so an edit in either one updates Confirm.
        verifyEt.addTextChangedListener(new TextWatcher());
        verifyEt.setOnFocusChangeListener(new OnFocusChangeListener());
        sendLl.setOnClickListener(new SendClickListener());
        confirmBtn.setOnClickListener(new ConfirmClickListener());
        backIv.setOnClickListener(new BackClickListener());
    }

    @SuppressLint("HandlerLeak")
    private void initTimer() {
        // Message what 0 is a countdown tick whose arg1 counts ticks from 1; what 1 means the
        // timer has closed.
        Handler handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case DenaStoreCnTimerManager.MSG_TICK:
                        int tick = msg.arg1;
                        DenaStoreCnLog.d(TAG, "Timer in processing. timerId: " + tick);
                        // Tick 1 starts a countdown, so the send text is swapped out and the send
                        // area disabled exactly once per countdown.
                        if (tick == 1) {
                            sendVerifyBtnSwitcher();
                        }
                        // Example: tick 1 shows "(59)", tick 30 shows "(30)" and tick 60 shows
                        // "(0)".
                        int remain = MAX_TIMES - tick;
                        String resendDisp = "(" + remain +")";
                        // Skipped if the layout has no remaining-time view.
                        if (ModifyEmailActivity.this.remainTv != null) {
                            remainTv.setText(resendDisp);
                        }
                        break;

                    case DenaStoreCnTimerManager.MSG_CLOSED:
                        DenaStoreCnLog.d(TAG, "Timer closed.");
                        // Restores the send text and re-enables the send area after the countdown
                        // ends or is closed.
                        sendVerifyBtnSwitcher();
                        break;

                    default:
                        break;
                }
                super.handleMessage(msg);
            };
        };
        // Because the Handler was made on the main thread without an explicit Looper, its tick and
        // close messages run there and can update views. MAX_TIMES here matches the value the
        // display subtracts from.
        timer = new DenaStoreCnTimerManager(handler,
                0, 1000, MAX_TIMES);
    }

    /**
     * Flips the send area between its two children: child 0 is the send text, child 1 the resend
     * layout.
     */
    private void sendVerifyBtnSwitcher() {
        if (sendLl != null) {
            View sendTv = sendLl.getChildAt(0);
            View resendLl = sendLl.getChildAt(1);
            // The current visibility of child 0 chooses the direction. A missing child or an
            // INVISIBLE send text matches neither branch and only logs a warning.
            if (sendTv != null && resendLl != null && sendTv.getVisibility() == View.VISIBLE) {
                sendTv.setVisibility(View.GONE);
                resendLl.setVisibility(View.VISIBLE);
                // While the remaining-time layout is shown, the disabled send area blocks repeat
                // code requests.
                componentsEnable(false, sendLl);
            } else if (sendTv != null && resendLl != null && sendTv.getVisibility() == View.GONE) {
                sendTv.setVisibility(View.VISIBLE);
                resendLl.setVisibility(View.GONE);
                componentsEnable(true, sendLl);
            } else {
                DenaStoreCnLog.w(TAG, "sendTv or resendLl not found, check it!");
            }
        }
    }

    /**
     * set components enable true or false
     * @param enable true or false
     * @param views resource to set enable
     */
    private void componentsEnable(boolean enable, View... views) {
        // Null arrays are ignored, but a null element inside the array would be dereferenced.
        if (views != null) {
            for (View v : views) {
                v.setEnabled(enable);
            }
        }
    }

    /**
     * Validates just the new address before requesting a code. The code field is reset to level 0
     * because it played no part in the check.
     */
    private class SendClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            DenaStoreCnLog.d(TAG, "Start to check inputs!");
            // Emptiness is tested before format, so the two problems get separate messages. Level
            // 2 marks the field that failed.
            if (DenaStoreCnUtil.isEditTextEmpty(newEt)) {
                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_modify_email_error_empty_email"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, newEt, 2);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
            } else if (!DenaStoreCnUtil.isEmail(newEt.getText().toString().trim())) {
                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_modify_email_error_invalid_email"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, newEt, 2);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
            } else {
                DenaStoreCnUtil.changeBackgroundRes(mActivity, newEt, 0);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);

                // The new address cannot change while its code is being requested; both callbacks
                // re-enable it.
                componentsEnable(false, newEt);
                // The countdown starts before the reply arrives and is closed again on status "2"
                // or on error.
                timer.startTimer();
                DenaStoreCnLog.d(TAG, "All checks OK, send request!");
                if (taskHelper == null) {
                    taskHelper = new SettingsTask(mActivity);
                }
                // Trimmed exactly as in the format check above, so the validated address is the
                // one sent.
                String newEmail = newEt.getText().toString().trim();
                taskHelper.sendVerifyEmail(newEmail, new SettingsTask.OnSendVerifyEmail() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        // With a null response no message appears and the countdown keeps running,
                        // but the field is still unlocked below.
                        if (response != null) {
                            String status = response.optString("status");
                            // Status "2" means the server refused to send again this soon, so the
                            // resend countdown is stopped. Status "1" leaves it running.
                            if ("2".equals(status)) {
                                timer.closeTimer();
                                DenaStoreCnLog.d(TAG, "Interval not reached");
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString(
                                        "settings_modify_email_error_send_verify_interval_not_reached"));
                            } else if ("1".equals(status)) {
                                DenaStoreCnLog.d(TAG, "Send verify email success");
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("dena_store_cn_common_send_verify_msg_success"));
                            } else {
                                // Unknown statuses keep the countdown running. A missing key gives
                                // an empty status through optString, so the message then ends with
                                // the status-code label alone.
                                DenaStoreCnLog.d(TAG, "Send verify unknown status. status=" + status);
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString(
                                        "settings_common_error_unknown_error") + "\n" + R.getString("settings_common_error_status_code") + status);
                            }
                        }
                        // Unlocks the new-address field whatever the status was.
                        componentsEnable(true, newEt);
                    }

                    @Override
                    public void onError(DStoreError dError) {
                        DenaStoreCnUtil.showShortToast(mActivity, R.getString(
                                "dena_store_cn_common_error_request_error") + "\n" + R.getString("settings_common_error_status_code") + dError.getErrorCode());
                        // After a failed request the countdown is closed, so sending is available
                        // again straight away.
                        timer.closeTimer();
                        componentsEnable(true, newEt);
                    }
                });
            }
        }
    }

    private class ConfirmClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // First failure wins in this order: empty address, empty code, address format, code
            // format. For example, a valid address with a blank code shows only the empty-code
            // message and marks only the code field.
            if (DenaStoreCnUtil.isEditTextEmpty(newEt)) {
                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_modify_email_error_empty_email"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, newEt, 2);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
            } else if (DenaStoreCnUtil.isEditTextEmpty(verifyEt)) {
                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_modify_email_error_empty_code"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, newEt, 0);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 2);
            } else if (!DenaStoreCnUtil.isEmail(newEt.getText().toString().trim())) {
                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_modify_email_error_invalid_email"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, newEt, 2);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
            } else if (!DenaStoreCnUtil.isValidVerifyCode(verifyEt.getText().toString().trim())) {
                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_modify_email_error_invalid_code"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, newEt, 0);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 2);
            } else {
                DenaStoreCnUtil.changeBackgroundRes(mActivity, newEt, 0);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);

                // Both fields are locked for the bind request and unlocked first thing in either
                // callback.
                componentsEnable(false, newEt, verifyEt);
                DenaStoreCnLog.d(TAG, "All checks OK, send request!");
                if (taskHelper == null) {
                    taskHelper = new SettingsTask(mActivity);
                }
                String newEmail = newEt.getText().toString().trim();
                String verifyCode = verifyEt.getText().toString().trim();
                // The bind is sent with the new address and code; the old address is not part of
                // the request.
                taskHelper.bindEmail(newEmail, verifyCode, new SettingsTask.OnBindEmail() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        componentsEnable(true, newEt, verifyEt);
                        // Without a code key the value is -1, which lands in the default branch
                        // and is printed after the status-code label.
                        int code = response.optInt("code", -1);
                        // Parsed for every reply, but only returned to the caller on 200.
                        UserInfo userInfo = UserInfo.fromJson(response.optJSONObject("userInfo"));
                        switch (code) {
                            case 200:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_modify_email_msg_success"));
                                Intent data = new Intent(mActivity, AccountInfoActivity.class);
                                // The caller receives the updated UserInfo under "userInfo";
                                // setResult precedes finish so RESULT_OK is what gets delivered.
                                data.putExtra("userInfo", userInfo);
                                setResult(RESULT_OK, data);
                                finish();
                                break;

                            // Only the code field is marked for 403.
                            case 403:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("dena_store_cn_common_error_invalid_verify_code"));
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, newEt, 0);
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 2);
                                break;

                            // No field is marked for 404 or 500.
                            case 404:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("dena_store_cn_common_error_account_not_exist"));
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, newEt, 0);
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;

                            case 409:
                                // The 409 message reuses the bind screen's string, and only the
                                // new-address field is marked.
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_bind_email_error_bind_to_another_account"));
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, newEt, 2);
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;

                            case 500:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("dena_store_cn_common_error_server_error"));
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, newEt, 0);
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;

                            default:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString(
                                        "settings_common_error_unknown_error") + "\n" + R.getString("settings_common_error_status_code") + code);
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, newEt, 0);
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;
                        }
                    }

                    @Override
                    public void onError(DStoreError dError) {
                        // The fields are unlocked and the error code is shown; backgrounds are
                        // left unchanged.
                        componentsEnable(true, newEt, verifyEt);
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
            // Both fields are re-read on every change; the CharSequence passed in is not used.
            if (!DenaStoreCnUtil.isEditTextEmpty(newEt) && !DenaStoreCnUtil.isEditTextEmpty(verifyEt)) {
                componentsEnable(true, confirmBtn);
            } else {
                componentsEnable(false, confirmBtn);
            }
        }
    }

    private class OnFocusChangeListener implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            // Level 1 on focus and 0 on blur, so focusing a field that carried a level 2 error
            // clears that marking.
            if (hasFocus) {
                DenaStoreCnUtil.changeBackgroundRes(mActivity, v, 1);
            } else {
                DenaStoreCnUtil.changeBackgroundRes(mActivity, v, 0);
            }
        }
    }

    /**
     * The back icon exits the same way as the system back key.
     */
    private class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            goBack();
        }
    }

    /**
     * Only a successful bind sets RESULT_OK. Every other exit goes through here as cancelled.
     */
    private void goBack() {
        setResult(RESULT_CANCELED);
        finish();
    }

}
