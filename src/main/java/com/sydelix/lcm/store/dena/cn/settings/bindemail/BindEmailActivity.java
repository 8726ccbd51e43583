/*
 * Binds an email address to the account in two steps. The send area checks the typed address,
 * starts a countdown and asks SettingsTask to mail a verification code; Confirm then checks the
 * address and code and asks SettingsTask to bind them. The countdown reports to a main-thread
 * Handler, which swaps the send text for a remaining-time display on its first tick and swaps it
 * back when the timer closes, keeping the send area disabled in between. Each input field is
 * locked while its request runs. A successful bind finishes with RESULT_OK and the returned
 * UserInfo; every other exit finishes as cancelled.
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

public class BindEmailActivity extends Activity {
    private static final String TAG = BindEmailActivity.class.getSimpleName();
    /**
     * Holds the LCMResource set in onCreate. The layout, every view id and every string on this
     * screen are fetched from it by name, so it must be assigned before setContentView and
     * initView run.
     */
    private LCMResource R;

    /**
     * Refers to this activity so the inner listener classes and the anonymous request callbacks
     * can pass it as the Context for toasts, background changes and SettingsTask.
     */
    private BindEmailActivity mActivity;
    /**
     * Number of ticks the countdown runs. The handler shows MAX_TIMES minus the current tick, so
     * this is also the largest number the remaining display can show.
     */
    private static final int MAX_TIMES = 60;// seconds

    private EditText emailEt;
    private EditText verifyEt;
    private LinearLayout sendLl;
    private TextView remainTv;
    private Button confirmBtn;
    private ImageView backIv;
    /**
     * Built once in initTimer and shared by the send listener, its two callbacks and onDestroy,
     * which all start or close this same countdown.
     */
    private DenaStoreCnTimerManager timer;

    /**
     * Created by the first send or confirm that passes validation, then reused for every later
     * request from this screen.
     */
    private SettingsTask taskHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // R is needed before setContentView because the layout itself is resolved by name through
        // it.
        R = LCMResource.getInstance(mActivity);
        setContentView(R.getLayoutForId("dena_store_cn_settings_bind_email"));
        // Views are wired before the timer exists, but no click can be handled until onCreate has
        // returned, so timer is set by the time the send area is tapped.
        initView();
        initTimer();
    }

    @Override
    public void onBackPressed() {
        // The system back key also ends in goBack, the same exit the back icon uses.
        super.onBackPressed();
        goBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the countdown that the send area may have started, so it does not outlive the
        // screen it updates.
        timer.closeTimer();
    }

    /**
     * Looks up every view by name through R. Each input field gets its own TextWatcher and focus
     * listener, and click listeners go on the send area, Confirm and the back icon.
     */
    private void initView() {
        sendLl = (LinearLayout) findViewById(R.getId("id_settings_bind_email_send_ll"));
        remainTv = (TextView) findViewById(R.getId("id_settings_bind_email_remain_tv"));
        emailEt = (EditText) findViewById(R.getId("id_settings_bind_email_email_et"));
        verifyEt = (EditText) findViewById(R.getId("id_settings_bind_email_verify_code_et"));
        confirmBtn = (Button) findViewById(R.getId("id_settings_bind_email_confirm_btn"));
        backIv = (ImageView) findViewById(R.getId("id_settings_bind_email_back_iv"));
        // Each field has a separate watcher instance, but every watcher tests both fields, so
        // typing in either one updates Confirm.
        emailEt.addTextChangedListener(new TextWatcher());
        emailEt.setOnFocusChangeListener(new OnFocusChangeListener());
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
                        // A tick of 1 marks the start of a fresh countdown. Only then is the send
                        // text swapped for the remaining-time layout and the send area disabled,
                        // so the swap happens once per countdown.
                        if (tick == 1) {
                            sendVerifyBtnSwitcher();
                        }
                        // Worked example: tick 1 gives remain 59 and the text "(59)"; tick 45
                        // gives "(15)".
                        int remain = MAX_TIMES - tick;
                        String resendDisp = "(" + remain +")";
                        // The text is set only if the remaining-time view was found in the layout.
                        if (BindEmailActivity.this.remainTv != null) {
                            remainTv.setText(resendDisp);
                        }
                        break;

                    case DenaStoreCnTimerManager.MSG_CLOSED:
                        DenaStoreCnLog.d(TAG, "Timer closed.");
                        // Swaps the remaining-time layout back to the send text and re-enables the
                        // send area, so a new code can be requested.
                        sendVerifyBtnSwitcher();
                        break;

                    default:
                        break;
                }
                super.handleMessage(msg);
            };
        };
        // The Handler was created on the main thread with no Looper argument, so it runs its
        // messages on that thread and may touch views. The same MAX_TIMES that the display
        // subtracts from is passed in here.
        timer = new DenaStoreCnTimerManager(handler,
                0, 1000, MAX_TIMES);
    }

    /**
     * Flips the send area between its two children: child 0 is the send text, child 1 the resend
     * layout.
     */
    private void sendVerifyBtnSwitcher() {
        // Does nothing if the send area was not found.
        if (sendLl != null) {
            View sendTv = sendLl.getChildAt(0);
            View resendLl = sendLl.getChildAt(1);
            // The branch follows the send text's current visibility. If either child is missing,
            // or the send text is INVISIBLE, neither branch matches and only a warning is logged.
            if (sendTv != null && resendLl != null && sendTv.getVisibility() == View.VISIBLE) {
                sendTv.setVisibility(View.GONE);
                resendLl.setVisibility(View.VISIBLE);
                // Disabling the whole send area stops a second code request while the countdown is
                // on screen.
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
        // A null array is skipped, but each element is dereferenced, so callers must pass views
        // that exist.
        if (views != null) {
            for (View v : views) {
                v.setEnabled(enable);
            }
        }
    }

    /**
     * Only the email is checked before a code is requested. The code field is reset to background
     * level 0 because it is not what failed.
     */
    private class SendClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            DenaStoreCnLog.d(TAG, "Start to check inputs!");
            // The empty check comes first, so an empty field gets its own message rather than the
            // invalid-format one. Level 2 goes to the field at fault and 0 to the other.
            if (DenaStoreCnUtil.isEditTextEmpty(emailEt)) {
                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_bind_email_error_empty_email"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, emailEt, 2);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
            } else if (!DenaStoreCnUtil.isEmail(emailEt.getText().toString().trim())) {
                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_bind_email_error_invalid_email"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, emailEt, 2);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
            } else {
                DenaStoreCnUtil.changeBackgroundRes(mActivity, emailEt, 0);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);

                // Locks the address while its code is requested; both callbacks unlock it.
                componentsEnable(false, emailEt);
                // The countdown starts as soon as the request goes out, before any reply. A status
                // "2" reply or an error closes it again.
                timer.startTimer();
                DenaStoreCnLog.d(TAG, "All checks OK, send request!");
                if (taskHelper == null) {
                    taskHelper = new SettingsTask(mActivity);
                }
                // Trimmed the same way as in the format check, so the address sent is the one that
                // was validated.
                String email = emailEt.getText().toString().trim();
                taskHelper.sendVerifyEmail(email, new SettingsTask.OnSendVerifyEmail() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        // A null response shows no message and leaves the countdown running,
                        // though the field is still unlocked below.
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
                                // Any other status leaves the countdown running, including the
                                // empty string optString returns when the key is missing. Example:
                                // status "3" shows the unknown-error text, a line break, the
                                // status-code label and 3.
                                DenaStoreCnLog.d(TAG, "Send verify unknown status. status=" + status);
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString(
                                        "settings_common_error_unknown_error") + "\n" + R.getString("settings_common_error_status_code") + status);
                            }
                        }
                        // Runs after every branch, including a null response.
                        componentsEnable(true, emailEt);
                    }

                    @Override
                    public void onError(DStoreError dError) {
                        // A failed request shows its error code and then closes the countdown, so
                        // the user can ask for a code again at once.
                        DenaStoreCnUtil.showShortToast(mActivity, R.getString(
                                "dena_store_cn_common_error_request_error") + "\n" + R.getString("settings_common_error_status_code") + dError.getErrorCode());
                        timer.closeTimer();
                        componentsEnable(true, emailEt);
                    }
                });
            }
        }
    }

    /**
     * Checks run in a fixed order: empty email, empty code, email format, code format. Only the
     * first failure is reported; with both fields empty, only the empty-email message shows and
     * only the email field gets level 2.
     */
    private class ConfirmClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (DenaStoreCnUtil.isEditTextEmpty(emailEt)) {
                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_bind_email_error_empty_email"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, emailEt, 2);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
            } else if (DenaStoreCnUtil.isEditTextEmpty(verifyEt)) {
                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_bind_email_error_empty_code"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, emailEt, 0);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 2);
            } else if (!DenaStoreCnUtil.isEmail(emailEt.getText().toString().trim())) {
                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_bind_email_error_invalid_email"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, emailEt, 2);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
            } else if (!DenaStoreCnUtil.isValidVerifyCode(verifyEt.getText().toString().trim())) {
                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_bind_email_error_invalid_code"));
                DenaStoreCnUtil.changeBackgroundRes(mActivity, emailEt, 0);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 2);
            } else {
                DenaStoreCnUtil.changeBackgroundRes(mActivity, emailEt, 0);
                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);

                // Both fields stay locked during the bind request, and each callback unlocks them
                // before doing anything else.
                componentsEnable(false, emailEt, verifyEt);
                DenaStoreCnLog.d(TAG, "All checks OK, send request!");
                if (taskHelper == null) {
                    taskHelper = new SettingsTask(mActivity);
                }
                String email = emailEt.getText().toString().trim();
                String verifyCode = verifyEt.getText().toString().trim();
                taskHelper.bindEmail(email, verifyCode, new SettingsTask.OnBindEmail() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        componentsEnable(true, emailEt, verifyEt);
                        // A reply without a code yields -1 and falls to the default branch, whose
                        // message ends in -1.
                        int code = response.optInt("code", -1);
                        // UserInfo is parsed from every reply, but it is only sent back on code
                        // 200.
                        UserInfo userInfo = UserInfo.fromJson(response.optJSONObject("userInfo"));
                        switch (code) {
                            case 200:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_bind_email_msg_success"));
                                // The result Intent carries the parsed UserInfo under the key
                                // "userInfo". setResult comes before finish so the caller that
                                // started this screen receives RESULT_OK.
                                Intent data = new Intent(mActivity, AccountInfoActivity.class);
                                data.putExtra("userInfo", userInfo);
                                setResult(RESULT_OK, data);
                                finish();
                                break;

                            // An invalid code marks only the code field.
                            case 403:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("dena_store_cn_common_error_invalid_verify_code"));
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, emailEt, 0);
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 2);
                                break;

                            // For 404 and 500, neither field is marked.
                            case 404:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("dena_store_cn_common_error_account_not_exist"));
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, emailEt, 0);
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;

                            // For 409, only the email field is marked.
                            case 409:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("settings_bind_email_error_bind_to_another_account"));
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, emailEt, 2);
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;

                            case 500:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("dena_store_cn_common_error_server_error"));
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, emailEt, 0);
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;

                            default:
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString(
                                        "settings_common_error_unknown_error") + "\n" + R.getString("settings_common_error_status_code") + code);
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, emailEt, 0);
                                DenaStoreCnUtil.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;
                        }
                    }

                    @Override
                    public void onError(DStoreError dError) {
                        // A failed bind unlocks the fields and shows the error code, but leaves
                        // both backgrounds as they were.
                        componentsEnable(true, emailEt, verifyEt);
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
            // The changed text s is ignored; both fields are read through isEditTextEmpty on every
            // change.
            if (!DenaStoreCnUtil.isEditTextEmpty(emailEt) && !DenaStoreCnUtil.isEditTextEmpty(verifyEt)) {
                componentsEnable(true, confirmBtn);
            } else {
                componentsEnable(false, confirmBtn);
            }
        }
    }

    /**
     * Focus sets level 1 and leaving sets 0, so a level 2 error marking is replaced as soon as the
     * user focuses that field.
     */
    private class OnFocusChangeListener implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                DenaStoreCnUtil.changeBackgroundRes(mActivity, v, 1);
            } else {
                DenaStoreCnUtil.changeBackgroundRes(mActivity, v, 0);
            }
        }
    }

    /**
     * The on-screen back icon leaves the same way as the system back key.
     */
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
