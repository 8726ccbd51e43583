/*
 * Shows a phone-number login dialog. The user types a number, asks for a code, types it in, and on
 * a match a credential is built and passed to AuthTask, whose result goes to the caller's
 * OnGetCredential. The constructor registers SmsContent, builds a countdown that drives the
 * get-code button, and inflates the view; onCreate then sizes and centres it. dismiss unregisters
 * SmsContent and closes the timer. R and codeEt are static, so the static setCode fills the code
 * box of the most recently built dialog.
 */
package com.sydelix.lcm.store.dena.cn.auth.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.OnGetCredential;
import com.sydelix.lcm.store.dena.cn.auth.AuthTask;
import com.sydelix.lcm.store.dena.cn.auth.ui.ProgressDialog;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnTimerManager;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnUtil;
import com.sydelix.lcm.store.dena.cn.util.LCMResource;
import com.sydelix.lcm.store.dena.cn.util.MD5;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MobileLoginDialog extends Dialog {
    private static final String TAG = MobileLoginDialog.class.getSimpleName();
    /**
     * Countdown length in ticks; the button label shows MAX_TIMES minus the tick number, so tick
     * 15 shows 45.
     */
    private static final int MAX_TIMES = 60;
    /**
     * Passed to setCanceledOnTouchOutside in the constructor, so a tap outside the dialog does not
     * close it.
     */
    private boolean canceledOnTouchOutside = false;
    private Activity mActivity;
    private ErrorMapping errorMapping;
    private OnGetCredential mOnGetCredential;

    /**
     * Static and shared by every instance; the ErrorMapping constructor and the static setCode
     * both depend on it.
     */
    private static LCMResource R;
    /**
     * Static, so it always points at the code field of the last dialog whose view was inflated.
     */
    private static EditText codeEt;
    private EditText mobileEt;
    private TextView loginTv;
    private TextView getCodeTv;
    private TextView areaSp;
    private LinearLayout backIv;
    private View dialogView;
    private RelativeLayout.LayoutParams params;
    private DenaStoreCnTimerManager timer;
    private SmsContent smsContent;
    /**
     * Read from dimen resources in the constructor; they are used only in onCreate, which runs at
     * the first show, so the six-argument constructor can still override them.
     */
    private int DIALOG_WIDTH;
    private int DIALOG_HEIGHT;
    private int areaCode;
    private ProgressDialog progressDialog;


    public MobileLoginDialog(Activity context, OnGetCredential callback, int theme) {
        super(context, theme);
        mActivity = context;
        mOnGetCredential = callback;
        // An R already set is reused here; showDialog refreshes it on every call.
        if (R == null) {
            R = LCMResource.getInstance(context);
        }
        // Must come after R is set, because the ErrorMapping constructor reads its messages
        // through the static R.
        errorMapping = new ErrorMapping();
        DIALOG_WIDTH = getContext().getResources().getDimensionPixelSize(R.getDimenId("account_login_dialog_width"));
        DIALOG_HEIGHT = getContext().getResources().getDimensionPixelSize(R.getDimenId("account_login_dialog_height"));
        setCanceledOnTouchOutside(canceledOnTouchOutside);

        // Registered for the life of the dialog and unregistered in dismiss.
        smsContent = new SmsContent(new Handler(), context);
        smsContent.register();

        // The tick handler checks getCodeTv for null, so building the timer before initView
        // inflates the views causes no problem.
        initTimer();
        initView();
    }

    public MobileLoginDialog(Activity context, String mDomain, OnGetCredential callback, int width, int height, int theme) {
        this(context, callback, theme);
        // Applied after the main constructor has read the dimen values, replacing them before
        // onCreate reads them.
        DIALOG_WIDTH = width;
        DIALOG_HEIGHT = height;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置 Dialog 的大小
        params = new RelativeLayout.LayoutParams(DIALOG_WIDTH, DIALOG_HEIGHT);
        // The content view is added at the configured width and height.
        setContentView(dialogView, params);
        // Walks up from the content view: its parent is set to wrap content and centred, and the
        // view two levels above that parent gets a transparent background; each step is skipped if
        // a parent is null.
        View parent = (View) dialogView.getParent();
        FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        parentParams.gravity = Gravity.CENTER;
        View upperParent = null;
        if (parent != null) {
            parent.setLayoutParams(parentParams);
            upperParent = (View) parent.getParent();
        }

        if (upperParent != null) {
            upperParent = (View) upperParent.getParent();
            // 將upperParent背景設透明
            if (upperParent != null) {
                upperParent.setBackgroundColor(0x00000000);
            }
        }
    }

    /**
     * init
     */
    private void initView() {
        // Every findViewById below searches this inflated view, which onCreate later sets as the
        // content.
        dialogView = R.getLayoutForView("dena_store_cn_auth_mobile_login");
        backIv = (LinearLayout) dialogView.findViewById(R.getId("dena_store_cn_auth_mobile_id_back_iv"));
        getCodeTv = (TextView) dialogView.findViewById(R.getId("dena_store_cn_auth_mobile_id_verification_obtain_tv"));
        loginTv = (TextView) dialogView.findViewById(R.getId("dena_store_cn_auth_mobile_id_login_tv"));
        mobileEt = (EditText) dialogView.findViewById(R.getId("dena_store_cn_auth_mobile_id_mobile_et"));
        codeEt = (EditText) dialogView.findViewById(R.getId("dena_store_cn_auth_mobile_id_verification_et"));
        areaSp = (TextView) dialogView.findViewById(R.getId("dena_store_cn_auth_mobile_id_area_sp"));

        setClickListener();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        DenaStoreCnLog.d(TAG, "Dismiss dialog");
        // Runs for every close path: the back button, a successful login, and any other dismiss
        // call.
        smsContent.unRegister();
        timer.closeTimer();
    }

    private void setClickListener() {
        backIv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                DenaStoreCnLog.d(TAG, "Back to LoginMethodPickerDialog");
            }
        });

        // Each field gets its own listener objects; focus changes recolour the field's container,
        // and text changes turn the login button on only when both fields are non-blank.
        codeEt.setOnFocusChangeListener(new OnFocusChangeListener());
        mobileEt.setOnFocusChangeListener(new OnFocusChangeListener());
        codeEt.addTextChangedListener(new TextWatcher());
        mobileEt.addTextChangedListener(new TextWatcher());

        getCodeTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String phoneNum = mobileEt.getText().toString();
                DenaStoreCnLog.d(TAG, "phoneNum: " + phoneNum);
                // The phone number must pass validation before any request; otherwise the field
                // turns red and a toast is shown.
                if (DenaStoreCnUtil.validatePhoneNumber(phoneNum)) {
                    // Parsed from the area label, so "+86" gives 86 and unreadable text gives -1,
                    // which is passed on as is.
                    areaCode = getAreaCode();
                    // Resets the container to the focus or normal background, clearing a red error
                    // background left by an earlier failed attempt.
                    if (mobileEt.isFocused()) {
                        ((View) mobileEt.getParent()).setBackgroundResource(R.getDrawableForId("dena_store_cn_common_et_bg_focus"));
                    } else {
                        ((View) mobileEt.getParent()).setBackgroundResource(R.getDrawableForId("dena_store_cn_common_et_bg_normal"));
                    }
                    // The timer is handed to AuthTask with the request; this class only builds and
                    // closes it, and the handler in initTimer updates the button from its
                    // messages.
                    AuthTask.getInstance(mActivity).sendVerificationCode(timer, mActivity, phoneNum, areaCode);
                } else {
                    String msg = R.getString("dena_store_cn_auth_mobile_error_no_phone_number");
                    ((View) mobileEt.getParent()).setBackgroundResource(R.getDrawableForId("dena_store_cn_common_et_bg_error"));
                    DenaStoreCnUtil.showLongToast(mActivity, msg);
                }
            }
        });

        loginTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loginAndReturnCredential();
            }
        });

    }


    /**
     * Does nothing until a dialog has been built; afterwards it writes into the latest dialog's
     * code field.
     */
    public static void setCode(String code) {
        if (codeEt != null) {
            codeEt.setText(code);
        }
    }

    /**
     * 给外部调用的方法
     *
     * @param context
     * @param callback
     */
    public static void showDialog(Activity context, OnGetCredential callback, boolean canceled) {
        // Refreshes the shared R from this context before the theme is looked up by name.
        R = LCMResource.getInstance(context);
        int theme = R.getStyle("Dena_Store_Cn_TransparentDialog");
        MobileLoginDialog comDialog = new MobileLoginDialog(context, callback, theme);
        // Controls cancelling with the back key; touches outside are already turned off in the
        // constructor.
        comDialog.setCancelable(canceled);
        comDialog.show();
    }

    /**
     * 初始计时器并设置倒计时对话框的状态
     */
    @SuppressLint("HandlerLeak")
    private void initTimer() {
        // Built with no Looper argument, so it is bound to the Looper of the thread that
        // constructs the dialog.
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case DenaStoreCnTimerManager.MSG_TICK:
                        // arg1 carries the tick count; the button stays disabled and counts down
                        // until MSG_CLOSED arrives.
                        int tick = msg.arg1;
                        DenaStoreCnLog.d(TAG, "Timer in processing. timerId: " + tick);
                        if (getCodeTv != null) {
                            getCodeTv.setEnabled(false);
                            int remain = MAX_TIMES - tick;
                            String text = R.getString("dena_store_cn_auth_mobile_text_verification_resend", remain);
                            getCodeTv.setText(text);
                        }
                        break;
                    case DenaStoreCnTimerManager.MSG_CLOSED:
                        DenaStoreCnLog.d(TAG, "Timer closed.");
                        if (getCodeTv != null) {
                            // Re-enables the button and restores its original label so a new code
                            // can be requested.
                            getCodeTv.setEnabled(true);
                            String text = R.getString("dena_store_cn_auth_mobile_text_verification_obtain");
                            getCodeTv.setText(text);
                        }
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        timer = new DenaStoreCnTimerManager(handler, 0, 1000, MAX_TIMES);
    }

    /**
     * 核实用户输入合法性，并调用取值回调方法返回凭据
     *
     * @return 核实结果
     */
    private boolean loginAndReturnCredential() {
        // False for any input error; true also when the login is only started, so it does not tell
        // whether the server accepted the credential.
        boolean success = true;
        // Get phone number
        String phoneNum = mobileEt.getText().toString();
        // Only emptiness is checked here; the stricter number validation runs only when a code is
        // requested.
        if (DenaStoreCnUtil.isEmpty(phoneNum)) {
            String msg = R.getString("dena_store_cn_auth_mobile_error_no_phone_number");
            DenaStoreCnUtil.showLongToast(mActivity, msg);
            ((View) mobileEt.getParent()).setBackgroundDrawable(R.getDrawable("dena_store_cn_common_et_bg_error"));
            success = false;
        } else {
            // Get verification code
            String code = codeEt.getText().toString();
            // Login continues only when the typed six-character code equals the code the D-Store
            // answered to the last code request (kept by SmsContent), whether or not the SMS
            // observer read the message.
            String expectedCode = SmsContent.getVerifyCode();

            // Checks run in order (empty, wrong length, mismatch), and only the first failure is
            // reported; for example "12345" gets the invalid-code message, while a six-character
            // "123456" that differs from the expected code gets the wrong-code message.
            if (DenaStoreCnUtil.isEmpty(code)) {
                String msg = R.getString("dena_store_cn_auth_mobile_error_no_verification_code");
                DenaStoreCnUtil.showLongToast(mActivity, msg);
                ((View) codeEt.getParent()).setBackgroundDrawable(R.getDrawable("dena_store_cn_common_et_bg_error"));
                success = false;
            } else if (code.length() != 6) {
                String msg = R.getString("dena_store_cn_auth_mobile_error_invalid_verification_code");
                DenaStoreCnUtil.showLongToast(mActivity, msg);
                ((View) codeEt.getParent()).setBackgroundDrawable(R.getDrawable("dena_store_cn_common_et_bg_error"));
                success = false;
            } else if (!code.equals(expectedCode)) {
                String msg = R.getString("dena_store_cn_auth_mobile_error_wrong_verification_code");
                Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
                ((View) codeEt.getParent()).setBackgroundDrawable(R.getDrawable("dena_store_cn_common_et_bg_error"));
                success = false;
            } else {
                // Created on first use and reused across attempts; both callbacks close it.
                if(progressDialog == null) {
                    progressDialog = new ProgressDialog(getContext());
                }
                progressDialog.show();

                // generate Dena Store SDK credential
                String credential = genCredential(phoneNum, code);
                // Builds a JSON object with the keys loginMethod and credential; HashMap sets no
                // key order, so the key order in the resulting string is not fixed.
                Map<String, Object> map = new HashMap<>();
                map.put("loginMethod", "mobile");
                map.put("credential", credential);
                JSONObject dSdkCredential = new JSONObject(map);

                // call callback with Dena Store SDK credential
                AuthTask.getInstance(mActivity).loginAndCallback("mobile", dSdkCredential.toString(), new OnGetCredential() {
                    @Override
                    public void onGetToken(String extension, String token) {
                        // The caller's callback runs first, and the progress and login dialogs
                        // close after it.
                        mOnGetCredential.onGetToken(extension, token);
                        if(progressDialog != null){
                            progressDialog.dismiss();
                        }
                        dismiss();
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        DenaStoreCnLog.e(TAG, "errorCode:" + errorCode);
                        DenaStoreCnLog.e(TAG, "errorMsg:" + errorMsg);

                        // Unknown codes fall back to the generic message through ErrorMapping.get.
                        DenaStoreCnUtil.showShortToast(mActivity, errorMapping.get(errorCode));
                        if(progressDialog != null){
                            progressDialog.dismiss();
                        }
                        // Re-enables both input fields and the login button so the user can try
                        // again.
                        enableButton(true);
                    }
                });
            }
        }
        return success;
    }


    /**
     * 根据手机号和验证码生成凭据
     *
     * @param phoneNum 手机号
     * @param code     验证码
     * @return 凭据
     */
    private String genCredential(String phoneNum, String code) {
        // The phone number and code are joined with a comma, for example "5550100,123456", before
        // encoding.
        String origin = phoneNum + "," + code;
        DenaStoreCnLog.d(TAG, "############### Mobile Login credential START ###############");
        DenaStoreCnLog.d(TAG, "phoneNum: " + phoneNum);
        String credential = MD5.encode2Base64(origin);
        DenaStoreCnLog.d(TAG, "############### Mobile Login credential END ###############");
        return credential;
    }

    /**
     * Strips one leading "+" and parses the rest only if it is all digits: "+86" gives 86, while
     * "", "+" and "86a" all give -1.
     */
    private int getAreaCode() {
        int areaCode = -1;
        String areaCodeStr = areaSp.getText().toString().trim();
        if (!TextUtils.isEmpty(areaCodeStr) && areaCodeStr.startsWith("+")) {
            areaCodeStr = areaCodeStr.substring(1);
        }

        if (areaCodeStr.matches("\\d+")) {
            areaCode = Integer.parseInt(areaCodeStr);
        }

        return areaCode;
    }

    /**
     * 設置輸入框及登入按鈕是否啟用
     */
    private void enableButton(boolean b) {
        codeEt.setEnabled(b);
        mobileEt.setEnabled(b);
        loginTv.setEnabled(b);
    }

    /**
     * failed code mapping info
     */
    static class ErrorCode {
        /**
         * Server or transport results this dialog maps to messages; -1 stands for an unknown
         * error.
         */
        public static final int ERROR_CODE_PARAMS_ERROR = 404;
        public static final int ERROR_CODE_TOO_MANY = 429;
        public static final int ERROR_CODE_SERVER_ERROR = 500;
        public static final int ERROR_CODE_CREDENTIAL_FAILED = 403;
        public static final int ERROR_CODE_NETWORK_ERROR = 903;

        public static final int ERROR_CODE_UNKNOWN_ERROR = -1;
    }

    /**
     * failed error mapping
     */
    static class ErrorMapping extends HashMap<Integer, String> {
        /**
         * Reads messages through the static R, so R must be set before this is built; 429 shows
         * the same message as 500.
         */
        public ErrorMapping() {
            put(ErrorCode.ERROR_CODE_CREDENTIAL_FAILED, R.getString("dena_store_cn_auth_mobile_err_msg_credential_failed_403"));
            put(ErrorCode.ERROR_CODE_PARAMS_ERROR, R.getString("dena_store_cn_auth_mobile_err_msg_params_error_404"));
            put(ErrorCode.ERROR_CODE_SERVER_ERROR, R.getString("dena_store_cn_auth_mobile_err_msg_server_error_500"));
            put(ErrorCode.ERROR_CODE_TOO_MANY, R.getString("dena_store_cn_auth_mobile_err_msg_server_error_500"));
            put(ErrorCode.ERROR_CODE_NETWORK_ERROR, R.getString("dena_store_cn_auth_mobile_err_msg_network_error"));
            put(ErrorCode.ERROR_CODE_UNKNOWN_ERROR, R.getString("dena_store_cn_auth_mobile_err_msg_unknow_error"));
        }

        /**
         * Any code with no entry, or with an empty message, gets the unknown-error text; for
         * example, 401 shows the unknown-error message.
         */
        @Override
        public String get(Object key) {
            String value = super.get(key);
            if (TextUtils.isEmpty(value))
                value = R.getString("dena_store_cn_auth_mobile_err_msg_unknow_error");
            return value;
        }
    }

    /**
     * EdittText的焦点事件
     */
    class OnFocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Recolours the container around the EditText, not the field itself.
            View parentView = (View) v.getParent();
            if (hasFocus) {
                parentView.setBackgroundResource(R.getDrawableForId("dena_store_cn_common_et_bg_focus"));
            } else {
                parentView.setBackgroundResource(R.getDrawableForId("dena_store_cn_common_et_bg_normal"));
            }
        }
    }

    /**
     * 输入框状态监听
     */
    class TextWatcher implements android.text.TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Text is trimmed, so a field holding only spaces counts as empty and keeps the login
            // button disabled.
            if (TextUtils.isEmpty(mobileEt.getText().toString().trim()) ||
                    TextUtils.isEmpty(codeEt.getText().toString().trim())) {
                loginTv.setEnabled(false);
            } else {
                loginTv.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
