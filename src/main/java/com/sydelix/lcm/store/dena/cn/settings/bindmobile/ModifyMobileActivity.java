/*
 * Screen for replacing the phone number bound to the user's account. It shows the current number
 * from the launching intent and pre-fills the new-number field from the device. It then requests
 * an SMS verification code and submits the number with that code. Sending starts a MAX_TIMES-tick
 * countdown whose messages arrive on a main-thread Handler, and the first tick and the close
 * message flip the send area between its label and the countdown. The caller gets RESULT_OK with
 * the refreshed UserInfo on success and RESULT_CANCELED on back, and a static setter lets outside
 * code fill the code field.
 */
package com.sydelix.lcm.store.dena.cn.settings.bindmobile;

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

public class ModifyMobileActivity extends Activity {

    private static final String TAG = ModifyMobileActivity.class.getSimpleName();
    private ModifyMobileActivity mActivity;
    /**
     * Named R, so inside this class every R.getId/getString/getLayoutForId call goes through
     * LCMResource and looks resources up by string name.
     */
    private LCMResource R;

    private ImageView backIv;
    private TextView oldTv;
    private LinearLayout newLl;
    private EditText newEt;
    /**
     * Static so the static setCode can reach it; it holds the code field of the most recently
     * created instance, since initView reassigns it each time.
     */
    private static EditText verifyEt;
    private LinearLayout sendLl;
    private TextView remainTv;

    private Button confirmBtn;

    private SettingsTask taskHelper;
    private SmsContent smsContent;

    private String phoneNumber;

    private DenaStoreCnTimerManager timer;
    /**
     * Countdown length in timer ticks; also the base from which the remaining count shown in
     * remainTv is computed.
     */
    private static final int MAX_TIMES = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        R = LCMResource.getInstance(mActivity);
        setContentView(R.getLayoutForId("dena_store_cn_settings_modify_mobile"));

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras phoneNumber stays null, and oldTv is then given null in initView.
        if (bundle != null) {
            phoneNumber = bundle.getString("phoneNumber");
        }

        initView();
        // Must run in onCreate because SendClickListener and onDestroy both use timer without a
        // null check.
        initTimer();

        smsContent = new SmsContent(new Handler(), mActivity);
        //监听短信变化
        smsContent.register();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The back key ends the screen the same way as the back icon, through goBack.
        goBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering and closing the timer here stops SMS and tick callbacks from reaching this
        // screen's views after it is gone.
        smsContent.unRegister();
        timer.closeTimer();
    }

    private void initView() {
        newLl = (LinearLayout) findViewById(R.getId("id_settings_modify_mobile_new_ll"));
        sendLl = (LinearLayout) findViewById(R.getId("id_settings_modify_mobile_send_ll"));
        oldTv = (TextView) findViewById(R.getId("id_settings_modify_mobile_old_tv"));//当前绑定手机号码
        remainTv = (TextView) findViewById(R.getId("id_settings_modify_mobile_remain_tv"));
        newEt = (EditText) findViewById(R.getId("id_settings_modify_mobile_new_et"));
        verifyEt = (EditText) findViewById(R.getId("id_settings_modify_mobile_verify_code_et"));
        confirmBtn = (Button) findViewById(R.getId("id_settings_modify_mobile_confirm_btn"));
        backIv = (ImageView) findViewById(R.getId("id_settings_modify_mobile_back_iv"));

        DenaStoreCnLog.d(TAG, "currently bind phoneNumber: " + phoneNumber);
        // The current number comes only from the launching intent's "phoneNumber" extra.
        oldTv.setText(phoneNumber);
        //用户当前号码
        String devicePhoneNumber = DenaStoreCnUtil.getPhoneNumber(mActivity);
        DenaStoreCnLog.d(TAG, "user phoneNumber: " + devicePhoneNumber);
        //输入用户当前的手机号
        newEt.setText(devicePhoneNumber);

        // Listeners are attached after the pre-fill at the line above, so that setText does not
        // reach TextWatcher; confirmBtn keeps its layout-defined enabled state until the first
        // edit in either field.
        newEt.addTextChangedListener(new TextWatcher());
        newEt.setOnFocusChangeListener(new OnFocusChangeListener());
        // A separate TextWatcher is attached to each field, but each one checks both fields, so
        // confirm is enabled only while neither is empty.
        verifyEt.addTextChangedListener(new TextWatcher());
        verifyEt.setOnFocusChangeListener(new OnFocusChangeListener());
        sendLl.setOnClickListener(new SendClickListener());

        confirmBtn.setOnClickListener(new ConfirmClickListener());
        backIv.setOnClickListener(new BackClickListener());
    }

    private void initTimer() {
        // Created on the main thread in onCreate, so this no-argument Handler uses the main looper
        // and handleMessage may touch views directly.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case DenaStoreCnTimerManager.MSG_TICK:
                        int tick = msg.arg1;
                        DenaStoreCnLog.d(TAG, "Timer in processing. timerId: " + tick);
                        // Only the tick whose arg1 is 1 flips the send area to the countdown;
                        // later ticks just update the text. For example, arg1 15 gives remain 60 -
                        // 15 = 45, shown as "(45)".
                        if (tick == 1) {
                            sendVerifyBtnSwitcher();
                        }
                        int remain = MAX_TIMES - tick;

                        String resendDisp = "(" + remain + ")";

                        if (remainTv != null) {
                            remainTv.setText(resendDisp);
                        }
                        break;
                    case DenaStoreCnTimerManager.MSG_CLOSED:
                        DenaStoreCnLog.d(TAG, "Timer closed.");
                        // The close message flips the send area back. Since sendVerifyBtnSwitcher
                        // toggles on current visibility, this pairs with the flip done at tick 1.
                        sendVerifyBtnSwitcher();
                        break;
                }
                super.handleMessage(msg);
            }
        };

        // start value 0, period 1000 ms, up to MAX_TIMES ticks
        timer = new DenaStoreCnTimerManager(handler,
                0,
                1000,
                MAX_TIMES);
    }

    /**
     * Expects sendLl's child 0 to be the send label and child 1 the resend container holding the
     * countdown. While the countdown shows, sendLl is disabled so no second request can start. A
     * label that is INVISIBLE, or a missing child, matches neither branch and only logs a warning.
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

    // background states: 0 = default, 1 = focused, 2 = error
    private class ConfirmClickListener implements View.OnClickListener {
        /**
         * Checks run in a fixed order: empty number, empty code, number format, code format. The
         * first failure shows its toast, sets the offending field to state 2 and resets the other
         * to 0. Only when all pass are both fields disabled and the bind request sent; the
         * callbacks re-enable them.
         */
        @Override
        public void onClick(View v) {
            if (DenaStoreCnUtil.isEditTextEmpty(newEt)) {
                DenaStoreCnUtil.showShortToast(mActivity,
                        R.getString("settings_modify_mobile_error_empty_mobile"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, newLl, 2);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
            } else if (DenaStoreCnUtil.isEditTextEmpty(verifyEt)) {
                DenaStoreCnUtil.showShortToast(mActivity,
                        R.getString("settings_modify_mobile_error_empty_code"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, newLl, 0);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 2);
            } else if (!DenaStoreCnUtil.isPhoneNumber(newEt.getText().toString().trim())) {
                DenaStoreCnUtil.showShortToast(mActivity,
                        R.getString("settings_modify_mobile_error_invalid_mobile"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, newLl, 2);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
            } else if (!DenaStoreCnUtil.isValidVerifyCode(verifyEt.getText().toString().trim())) {
                DenaStoreCnUtil.showShortToast(mActivity,
                        R.getString("settings_modify_mobile_error_invalid_code"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, newLl, 0);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 2);
            } else {
                DenaStoreCnUtil.changeBackgroundRes(mActivity, newLl, 0);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
                componentsEnable(false, newEt, verifyEt);
                DenaStoreCnLog.d(TAG, "All checks OK, send request!");
                // The SettingsTask is created lazily and shared with SendClickListener, so both
                // requests use the same helper.
                if (taskHelper == null) {
                    taskHelper = new SettingsTask(mActivity);
                }
                String phoneNum = newEt.getText().toString().trim();
                String verifyCode = verifyEt.getText().toString().trim();
                // Both values are trimmed before sending, and "86" is passed as the country code
                // for every bind request.
                taskHelper.bindMobile(phoneNum, "86", verifyCode, new SettingsTask.OnBindMobile() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        componentsEnable(true, newEt, verifyEt);
                        // A missing "code" yields -1, which falls to the default branch and shows
                        // the status as -1.
                        int code = response.optInt("code", -1);
                        response.optString("message");
                        // Parsed before the switch but used only by the 200 branch.
                        UserInfo userInfo = UserInfo.fromJson(response.optJSONObject("userInfo"));
                        switch (code) {
                            case 200:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_modify_mobile_msg_success"));
                                // This Intent is only a data carrier: setResult hands it with
                                // RESULT_OK to the screen that started this one, and finish closes
                                // this screen.
                                Intent intent = new Intent(mActivity, AccountInfoActivity.class);
                                intent.putExtra("userInfo", userInfo);
                                setResult(RESULT_OK, intent);
                                finish();
                                break;
                            case 404:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("dena_store_cn_common_error_account_not_exist"));
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, newLl, 0);
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;
                            // A 409 marks the number field as in error because the number belongs
                            // to another account, while a 403 below marks the code field instead.
                            case 409:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_bind_mobile_error_bind_to_another_account"));
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, newLl, 2);
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;
                            case 500:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("dena_store_cn_common_error_server_error"));
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, newLl, 0);
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;
                            case 403:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("dena_store_cn_common_error_invalid_verify_code"));
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, newLl, 0);
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 2);
                                break;
                            default:
                                DenaStoreCnUtil.showShortToast(mActivity,
                                        R.getString("settings_common_error_unknown_error")
                                                + "\n" + R.getString("settings_common_error_status_code")
                                                + code);
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, newLl, 0);
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;
                        }
                    }

                    @Override
                    public void onError(DStoreError dError) {
                        // On a failed request the fields are re-enabled but their backgrounds are
                        // left as they were.
                        componentsEnable(true, newEt, verifyEt);
                        DenaStoreCnUtil.showShortToast(mActivity,
                                R.getString("dena_store_cn_common_error_request_error")
                                        + "\n" + R.getString("settings_common_error_status_code")
                                        + dError.getErrorCode());
                    }
                });
            }
        }
    }

    private class OnFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The number field sits inside newLl, whose background carries the state, so focus on
            // newEt is redirected to the container; verifyEt changes its own background.
            if (v == newEt) {
                v = newLl;
            }
            // Gaining focus sets state 1 and losing it sets 0, so an error state 2 is cleared as
            // soon as focus moves.
            if (hasFocus) {
                DenaStoreCnUtil.changeBackgroundRes(mActivity, v, 1);
            } else {
                DenaStoreCnUtil.changeBackgroundRes(mActivity, v, 0);
            }
        }
    }

    private class SendClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            DenaStoreCnLog.d(TAG, "Start to check inputs!");
            // Only the number is checked here, empty first and then format; the code field is
            // still empty at this stage.
            if (DenaStoreCnUtil.isEditTextEmpty(newEt)) {
                DenaStoreCnUtil.showShortToast(mActivity,
                        R.getString("settings_modify_mobile_error_empty_mobile"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, newLl, 2);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
            } else if (!DenaStoreCnUtil.isPhoneNumber(newEt.getText().toString().trim())) {
                DenaStoreCnUtil.showShortToast(mActivity,
                        R.getString("settings_modify_mobile_error_invalid_mobile"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, newLl, 2);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
            } else {
                DenaStoreCnUtil.changeBackgroundRes(mActivity, newLl, 0);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
                // The number field is locked while the code request is in flight and is unlocked
                // in both callbacks.
                componentsEnable(false, newEt);
                // The countdown starts before the request is sent. Error and status "2" close it
                // early, which through MSG_CLOSED restores the send label.
                timer.startTimer();
                DenaStoreCnLog.d(TAG, "All checks OK, send request!");
                if (taskHelper == null) {
                    taskHelper = new SettingsTask(mActivity);
                }
                String phoneNum = newEt.getText().toString().trim();
                taskHelper.sendVerifyCode(phoneNum,
                        "86",
                        1,
                        new SettingsTask.OnSendVerifyCode() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                // With a null response the status handling is skipped but the
                                // number field is still unlocked, and the timer keeps running.
                                if (response != null) {
                                    String status = response.optString("status");
                                    response.optString("verifyCode");
                                    response.optString("message");
                                    // Status "2" means the resend interval has not passed, so the
                                    // countdown is stopped at once. Status "1" leaves it running
                                    // until MAX_TIMES ticks. Any other value is shown raw in the
                                    // unknown-error toast.
                                    if ("2".equals(status)) {
                                        timer.closeTimer();
                                        DenaStoreCnLog.d(TAG, "Interval not reached");
                                        DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_modify_mobile_error_send_verify_interval_not_reached"));
                                    } else if ("1".equals(status)) {
                                        DenaStoreCnLog.d(TAG, "Send verify code success");
                                        DenaStoreCnUtil.showShortToast(mActivity, R.getString("dena_store_cn_common_send_verify_msg_success"));
                                    } else {
                                        DenaStoreCnLog.d(TAG, "Send verify unknown status. status=" + status);
                                        DenaStoreCnUtil.showShortToast(mActivity,
                                                R.getString("settings_common_error_unknown_error")
                                                        + "\n" + R.getString("settings_common_error_status_code")
                                                        + status);
                                    }
                                }
                                componentsEnable(true, newEt);
                            }

                            @Override
                            public void onError(DStoreError dError) {
                                DenaStoreCnUtil.showShortToast(mActivity,
                                        R.getString("dena_store_cn_common_error_request_error")
                                                + "\n" + R.getString("settings_common_error_status_code")
                                                + dError.getErrorCode());
                                // Closing the timer here sends MSG_CLOSED, which makes send
                                // clickable again for a retry.
                                timer.closeTimer();
                                componentsEnable(true, newEt);
                            }
                        });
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
     * Both the back key and the back icon end here, so the caller always sees RESULT_CANCELED
     * unless the bind succeeded.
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
            // Runs on every change in either field, so confirmBtn tracks whether both fields hold
            // text. For example, clearing the code after typing it disables confirm again.
            if (!DenaStoreCnUtil.isEditTextEmpty(newEt) &&
                    !DenaStoreCnUtil.isEditTextEmpty(verifyEt)) {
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
     * Applies the same enabled flag to each view passed. A null varargs array is skipped, but the
     * loop does not check individual elements.
     */
    private void componentsEnable(boolean enable, View... views) {
        if (views != null) {
            for (View v : views) {
                v.setEnabled(enable);
            }
        }
    }

    /**
     * Static entry point for filling the code field from outside this class. Before any instance
     * has run initView, verifyEt is null and the call does nothing; setting text also triggers
     * TextWatcher, which may enable confirm.
     */
    public static void setCode(String code) {
        if (verifyEt != null) {
            verifyEt.setText(code);
        }
    }
}
