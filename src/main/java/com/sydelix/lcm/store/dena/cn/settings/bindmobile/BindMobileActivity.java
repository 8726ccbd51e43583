/*
 * Lets the user bind a mobile number to the account: first they request a verification code, then
 * they submit the number and the code. onCreate inflates the layout through LCMResource, wires the
 * listeners, builds a 60-step countdown timer and registers an SmsContent instance, and onDestroy
 * releases both. Pressing send validates the number, starts the countdown and calls
 * SettingsTask.sendVerifyCode, while the timer's handler swaps the send view for a remaining-count
 * view and back. Pressing confirm validates both fields and calls SettingsTask.bindMobile,
 * returning the parsed UserInfo with RESULT_OK on code 200. The static setCode writes a code into
 * the verification field from outside the activity.
 */
package com.sydelix.lcm.store.dena.cn.settings.bindmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class BindMobileActivity extends Activity {
    private static final String TAG = BindMobileActivity.class.getSimpleName();
    /**
     * Resource lookup by name. Layouts, view ids and strings in this class are all resolved
     * through it, so it must be set before setContentView and initView run.
     */
    private LCMResource R;

    private BindMobileActivity mActivity;
    /**
     * Number of timer ticks in one countdown; the handler displays MAX_TIMES minus the current
     * tick.
     */
    private static final int MAX_TIMES = 60;// seconds

    /**
     * Created and registered in onCreate and unregistered in onDestroy, so its registration spans
     * the activity's lifetime.
     */
    private SmsContent smsContent;
    /**
     * Static so setCode can reach it without an instance; it holds whichever verification field
     * initView assigned last.
     */
    private static EditText verifyEt;
    private EditText phoneNumberEt;
    private LinearLayout sendLl;
    private LinearLayout phoneNumberLl;
    private TextView remainTv;
    private Button confirmBtn;
    private ImageView backIv;
    /**
     * Drives the resend countdown. It is started by the send button and closed on a rate-limit
     * reply, on a send error and in onDestroy.
     */
    private DenaStoreCnTimerManager timer;

    /**
     * Created lazily by whichever of send or confirm runs first, then reused by both.
     */
    private SettingsTask taskHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        R = LCMResource.getInstance(mActivity);
        // The layout must be set before initView, since every findViewById there looks up views
        // inside it.
        setContentView(R.getLayoutForId("dena_store_cn_settings_bind_mobile"));
        initView();
        initTimer();
        // new Handler() here binds to the looper of the thread running onCreate, the main thread.
        smsContent  = new SmsContent(new Handler(), mActivity);
        smsContent.register();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // goBack sets RESULT_CANCELED, so the back key reports cancellation the same way the back
        // icon does.
        goBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the register call from onCreate, and the next line closes the countdown, matching
        // what onCreate set up.
        smsContent.unRegister();
        timer.closeTimer();
    }

    private void initView() {
        phoneNumberLl = (LinearLayout) findViewById(R.getId("id_settings_bind_mobile_phone_number_ll"));
        sendLl = (LinearLayout) findViewById(R.getId("id_settings_bind_mobile_send_ll"));
        remainTv = (TextView) findViewById(R.getId("id_settings_bind_mobile_remain_tv"));
        phoneNumberEt = (EditText) findViewById(R.getId("id_settings_bind_mobile_phone_number_et"));
        verifyEt = (EditText) findViewById(R.getId("id_settings_bind_mobile_verify_code_et"));
        confirmBtn = (Button) findViewById(R.getId("id_settings_bind_mobile_confirm_btn"));
        backIv = (ImageView) findViewById(R.getId("id_settings_bind_mobile_back_iv"));
        // The number is prefilled before the text watchers are attached, so this setText does not
        // pass through TextWatcher. The confirm button keeps the enabled state the layout gives it
        // until the first edit.
        final String phoneNumber = DenaStoreCnUtil.getPhoneNumber(mActivity);
        DenaStoreCnLog.d(TAG, "phoneNumber:" + phoneNumber);
        phoneNumberEt.setText(phoneNumber);
        // One TextWatcher type serves both fields because it checks both fields on each change,
        // not just the one that was edited.
        phoneNumberEt.addTextChangedListener(new TextWatcher());
        phoneNumberEt.setOnFocusChangeListener(new OnFocusChangeListener());
        verifyEt.addTextChangedListener(new TextWatcher());
        verifyEt.setOnFocusChangeListener(new OnFocusChangeListener());
        sendLl.setOnClickListener(new SendClickListener());
        confirmBtn.setOnClickListener(new ConfirmClickListener());
        backIv.setOnClickListener(new BackClickListener());
    }

    @SuppressLint("HandlerLeak")
    private void initTimer() {
        Handler handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    // Each tick carries its running count in arg1.
                    case DenaStoreCnTimerManager.MSG_TICK:
                        int tick = msg.arg1;
                        DenaStoreCnLog.d(TAG, "Timer in processing. timerId: " + tick);
                        // Only the first tick toggles the send area, hiding the send label and
                        // showing the countdown; later ticks just update the number.
                        if (tick == 1) {
                            sendVerifyBtnSwitcher();
                        }
                        // For example, tick 1 gives 60 - 1 = 59 and shows "(59)", and tick 60
                        // would show "(0)".
                        int remain = MAX_TIMES - tick;
                        String resendDisp = "(" + remain +")";
                        if (BindMobileActivity.this.remainTv != null) {
                            remainTv.setText(resendDisp);
                        }
                        break;

                    // Toggles the send area back to the send label, whether the countdown ran out
                    // or was closed early.
                    case DenaStoreCnTimerManager.MSG_CLOSED:
                        DenaStoreCnLog.d(TAG, "Timer closed.");
                        sendVerifyBtnSwitcher();
                        break;

                    default:
                        break;
                }
                super.handleMessage(msg);
            };
        };
        // MAX_TIMES is passed here as well, so the timer's length and the handler's remaining
        // count come from the same constant.
        timer = new DenaStoreCnTimerManager(handler,
                0, 1000, MAX_TIMES);
    }

    /**
     * Toggles according to the current visibility of sendLl's first child. When it is visible, it
     * is hidden, the second child is shown and sendLl is disabled so no second request can start.
     * When it is gone, the reverse happens and sendLl is enabled again. Any other state, such as
     * INVISIBLE or a missing child, only logs a warning. Correct display therefore depends on
     * calls coming in pairs: one at the first tick and one at close.
     */
    private void sendVerifyBtnSwitcher() {
        if (sendLl != null) {
            View sendTv = sendLl.getChildAt(0);
            View resendLl = sendLl.getChildAt(1);
            if (sendTv != null && resendLl != null && sendTv.getVisibility() == View.VISIBLE) {
                sendTv.setVisibility(View.GONE);
                resendLl.setVisibility(View.VISIBLE);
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
        // Only the array itself is checked for null; each element is dereferenced, so every view
        // passed must be non-null.
        if (views != null) {
            for (View v : views) {
                v.setEnabled(enable);
            }
        }
    }

    /**
     * Checks run in order, emptiness first and then format. The first failing check shows a toast,
     * marks the number's layout with level 2 and resets the code field to 0, and nothing is sent.
     * The same levels are used in this file as 1 for focus, 2 for a rejected field and 0
     * otherwise.
     */
    private class SendClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            DenaStoreCnLog.d(TAG, "Start to check inputs!");
            if (DenaStoreCnUtil.isEditTextEmpty(phoneNumberEt)) {
                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_bind_mobile_error_empty_mobile"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, phoneNumberLl, 2);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
            } else if (!DenaStoreCnUtil.isPhoneNumber(phoneNumberEt.getText().toString().trim())) {
                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_bind_mobile_error_invalid_mobile"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, phoneNumberLl, 2);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
            } else {
                DenaStoreCnUtil.changeBackgroundRes(mActivity, phoneNumberLl, 0);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);

                // The number field is locked before the request so it cannot change while a code
                // is sent to it; both callbacks below unlock it.
                componentsEnable(false, phoneNumberEt);
                // The countdown starts before the request returns, so the send area is disabled
                // from the first tick even if the reply is slow.
                timer.startTimer();
                DenaStoreCnLog.d(TAG, "All checks OK, send request!");
                if (taskHelper == null) {
                    taskHelper = new SettingsTask(mActivity);
                }
                String phoneNum = phoneNumberEt.getText().toString().trim();
                taskHelper.sendVerifyCode(phoneNum, "86", 1,  new SettingsTask.OnSendVerifyCode() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        if (response != null) {
                            String status = response.optString("status");
                            response.optString("verifyCode");
                            response.optString("message");
                            // Status "2" closes the countdown and shows the interval toast, and
                            // "1" leaves the countdown running. Any other value, including the
                            // empty string optString returns when the key is missing, is shown
                            // after the status-code label.
                            if ("2".equals(status)) {
                                timer.closeTimer();
                                DenaStoreCnLog.d(TAG, "Interval not reached");
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString(
                                        "settings_bind_mobile_error_send_verify_interval_not_reached"));
                            } else if ("1".equals(status)) {
                                DenaStoreCnLog.d(TAG, "Send verify code success");
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("dena_store_cn_common_send_verify_msg_success"));
                            } else {
                                DenaStoreCnLog.d(TAG, "Send verify unknown status. status=" + status);
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString(
                                        "settings_common_error_unknown_error") + "\n" + R.getString("settings_common_error_status_code") + status);
                            }
                        }
                        // Runs even for a null response; in that case no toast is shown, but the
                        // number field is still unlocked.
                        componentsEnable(true, phoneNumberEt);
                    }

                    @Override
                    public void onError(DStoreError dError) {
                        // The DStoreError code is appended on a second line after the status-code
                        // label.
                        DenaStoreCnUtil.showShortToast(mActivity, R.getString(
                                "dena_store_cn_common_error_request_error") + "\n" + R.getString("settings_common_error_status_code") + dError.getErrorCode());
                        timer.closeTimer();
                        componentsEnable(true, phoneNumberEt);
                    }
                });
            }
        }
    }

    /**
     * Both fields are checked for emptiness before either format check, so an empty code is
     * reported ahead of a malformed number. Each failure marks the offending view with level 2 and
     * resets the other one to 0.
     */
    private class ConfirmClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (DenaStoreCnUtil.isEditTextEmpty(phoneNumberEt)) {
                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_bind_mobile_error_empty_mobile"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, phoneNumberLl, 2);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
            } else if (DenaStoreCnUtil.isEditTextEmpty(verifyEt)) {
                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_bind_mobile_error_empty_code"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, phoneNumberLl, 0);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 2);
            } else if (!DenaStoreCnUtil.isPhoneNumber(phoneNumberEt.getText().toString().trim())) {
                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_bind_mobile_error_invalid_mobile"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, phoneNumberLl, 2);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
            } else if (!DenaStoreCnUtil.isValidVerifyCode(verifyEt.getText().toString().trim())) {
                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_bind_mobile_error_invalid_code"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, phoneNumberLl, 0);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 2);
            } else {
                DenaStoreCnUtil.changeBackgroundRes(mActivity, phoneNumberLl, 0);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);

                // Both fields stay locked during the request, and either callback unlocks them
                // first, before handling the result.
                componentsEnable(false, phoneNumberEt, verifyEt);
                DenaStoreCnLog.d(TAG, "All checks OK, send request!");
                if (taskHelper == null) {
                    taskHelper = new SettingsTask(mActivity);
                }
                String phoneNum = phoneNumberEt.getText().toString().trim();
                String verifyCode = verifyEt.getText().toString().trim();
                taskHelper.bindMobile(phoneNum, "86", verifyCode, new SettingsTask.OnBindMobile() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        componentsEnable(true, phoneNumberEt, verifyEt);
                        // A missing code becomes -1 and falls to the default branch, which shows
                        // -1 as the status code.
                        int code = response.optInt("code", -1);
                        response.optString("message");
                        // Parsed before the switch for every reply, though only the 200 branch
                        // uses it.
                        UserInfo userInfo = UserInfo.fromJson(response.optJSONObject("userInfo"));
                        switch (code) {
                            case 200:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_bind_mobile_msg_success"));
                                // On 200 the parsed UserInfo goes back to the caller under the
                                // extra key "userInfo" with RESULT_OK, and the activity finishes.
                                Intent data = new Intent(mActivity, AccountInfoActivity.class);
                                data.putExtra("userInfo", userInfo);
                                setResult(RESULT_OK, data);
                                finish();
                                break;

                            // 403 marks the code field and 409 marks the number's layout, pointing
                            // at the value the server rejected. 404, 500 and unknown codes reset
                            // both.
                            case 403:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("dena_store_cn_common_error_invalid_verify_code"));
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, phoneNumberLl, 0);
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 2);
                                break;

                            case 404:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("dena_store_cn_common_error_account_not_exist"));
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, phoneNumberLl, 0);
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;

                            case 409:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_bind_mobile_error_bind_to_another_account"));
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, phoneNumberLl, 2);
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;

                            case 500:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("dena_store_cn_common_error_server_error"));
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, phoneNumberLl, 0);
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;

                            default:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString(
                                        "settings_common_error_unknown_error") + "\n" + R.getString("settings_common_error_status_code") + code);
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, phoneNumberLl, 0);
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;
                        }
                    }

                    @Override
                    public void onError(DStoreError dError) {
                        componentsEnable(true, phoneNumberEt, verifyEt);
                        DenaStoreCnUtil.showShortToast(mActivity, R.getString(
                                "dena_store_cn_common_error_request_error") + "\n" + R.getString("settings_common_error_status_code") + dError.getErrorCode());
                    }
                });
            }
        }
    }

    /**
     * Implements the platform interface under the same simple name; only onTextChanged acts.
     * Confirm is enabled only while both fields are non-empty, so a filled number with a blank
     * code keeps it disabled.
     */
    private class TextWatcher implements android.text.TextWatcher {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!DenaStoreCnUtil.isEditTextEmpty(phoneNumberEt) && !DenaStoreCnUtil.isEditTextEmpty(verifyEt)) {
                componentsEnable(true, confirmBtn);
            } else {
                componentsEnable(false, confirmBtn);
            }
        }
    }

    /**
     * The number field's highlight is drawn on its enclosing layout phoneNumberLl, the same view
     * validation marks, while the code field is highlighted itself. Gaining focus sets level 1 and
     * losing it resets to 0.
     */
    private class OnFocusChangeListener implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            if (v == phoneNumberEt) {
                v = phoneNumberLl;
            }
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
     * Shared by the back icon and the back key, so both paths set RESULT_CANCELED before
     * finishing.
     */
    private void goBack() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Static entry point for filling in the code from outside the activity. It does nothing while
     * verifyEt is still null, that is, before any initView has run.
     */
    public static void setCode(String code) {
        if (verifyEt != null) {
            verifyEt.setText(code);
        }
    }

}
