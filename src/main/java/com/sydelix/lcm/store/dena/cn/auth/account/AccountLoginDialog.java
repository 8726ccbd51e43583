/*
 * Shows a login dialog that takes an account and password, checks them locally, and sends them to
 * the shared AuthTask instance. Each login click runs these checks in order: account empty,
 * password empty, account format (phone number with optional 86/+86 prefix, or email), then
 * password format. Only when all pass is a nested JSON credential built and the request sent. On
 * success the token goes to the caller's OnGetCredential and the dialog closes. On error a message
 * from ErrorMapping is shown and input is re-enabled. The static LCMResource R must be set, as
 * showDialog does, before construction, because ErrorMapping reads it.
 */
package com.sydelix.lcm.store.dena.cn.auth.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.OnGetCredential;
import com.sydelix.lcm.store.dena.cn.auth.AuthTask;
import com.sydelix.lcm.store.dena.cn.auth.ui.ProgressDialog;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnUtil;
import com.sydelix.lcm.store.dena.cn.util.LCMResource;
import com.sydelix.lcm.store.dena.cn.util.MD5;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AccountLoginDialog extends Dialog {

    private Context mContext;
    private static final String TAG = AccountLoginDialog.class.getSimpleName();
    /**
     * Static, so it is shared by every instance and by the nested listeners and ErrorMapping; each
     * showDialog call replaces it for all of them.
     */
    private static LCMResource R;
    private LinearLayout backLayout;
    private EditText accountEditText;
    private EditText passwordEditText;
    private TextView forgetPasswordTextView;
    private Button loginButton;
    /**
     * Caller's callback; it is invoked only after a successful login, never on error.
     */
    private OnGetCredential onGetCredential;
    /**
     * Created lazily on the first login that passes validation, then reused for retries.
     */
    private ProgressDialog progressDialog;

    /**
     * Built in the constructor, which resolves every message through R immediately, so R must not
     * be null at construction time.
     */
    private ErrorMapping errorMapping;

    public AccountLoginDialog(Context context, OnGetCredential onGetCredential, int styleId) {
        super(context, styleId);
        this.onGetCredential = onGetCredential;
        mContext = context;
        errorMapping = new ErrorMapping();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = R.getLayoutForView("dena_store_cn_auth_account_login");
        int width = getContext().getResources().getDimensionPixelSize(R.getDimenId("account_login_dialog_width"));
        int height = getContext().getResources().getDimensionPixelSize(R.getDimenId
                ("account_login_dialog_height"));
        // Width and height come from dimension resources in pixels, so the dialog keeps a fixed
        // size whatever the content wraps to.
        LinearLayout.LayoutParams layPars = new LinearLayout.LayoutParams(width,
                height);
        setContentView(contentView, layPars);
        initView();

        // After setContentView the content has a parent inside the dialog window. That parent is
        // re-laid out as wrap-content and centered, and the view three levels up gets colour 0,
        // which is fully transparent.
        View parent = (View) contentView.getParent();
        View grandParent = null;
        if (parent != null) {
            // adjust relation layout
            FrameLayout.LayoutParams layoutParams = new FrameLayout
                    .LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout
                    .LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            parent.setLayoutParams(layoutParams);
            grandParent = (View) parent.getParent();
        }
        if (grandParent != null) {
            View root = (View) grandParent.getParent();
            if (root != null) {
                root.setBackgroundColor(0);
            }
        }
        // Listeners are attached only after initView, because they dereference the view fields it
        // fills.
        initListener();
    }

    /**
     * init view
     */
    private void initView() {
        backLayout = (LinearLayout) findViewById(R.getId("account_login_dialog_back"));
        accountEditText = (EditText) findViewById(R.getId("account_login_dialog_account_edit_text"));
        passwordEditText = (EditText) findViewById(R.getId("account_login_dialog_password_edit_text"));
        loginButton = (Button) findViewById(R.getId("account_login_dialog_login_button"));
        forgetPasswordTextView = (TextView) findViewById(R.getId("account_login_dialog_forget_password_text_view"));
    }

    private void initListener() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountLoginDialog.this.dismiss();
            }
        });
        // Both fields get watchers so that editing either one re-evaluates whether the login
        // button may be enabled.
        accountEditText.addTextChangedListener(new TextWatcher());
        passwordEditText.addTextChangedListener(new TextWatcher());
        accountEditText.setOnFocusChangeListener(new OnFocusChangeListener());
        passwordEditText.setOnFocusChangeListener(new OnFocusChangeListener());
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first failing check shows a toast and gives that field's parent container
                // the error background. Later checks are skipped, so only one problem is reported
                // per click.
                if (checkAccountEmpty()) {
                    DenaStoreCnUtil.showShortToast(getContext(), R.getString("dena_store_cn_auth_account_account_empty"));
                    ((View) accountEditText.getParent()).setBackgroundResource(R
                            .getDrawableForId("dena_store_cn_common_et_bg_error"));
                } else if (checkPasswordEmpty()) {
                    DenaStoreCnUtil.showShortToast(getContext(), R.getString("dena_store_cn_auth_account_password_empty"));
                    ((View) passwordEditText.getParent()).setBackgroundResource(R
                            .getDrawableForId("dena_store_cn_common_et_bg_error"));

                } else if (!isValid()) {
                    DenaStoreCnUtil.showShortToast(getContext(),
                            R.getString("dena_store_cn_auth_account_account_not_validity"));
                    ((View) accountEditText.getParent()).setBackgroundResource(R
                            .getDrawableForId("dena_store_cn_common_et_bg_error"));
                } else if (!DenaStoreCnUtil.isPwdValid(passwordEditText.getText()
                        .toString().trim())) {
                    ((View) passwordEditText.getParent()).setBackgroundResource(R
                            .getDrawableForId("dena_store_cn_common_et_bg_error"));
                    DenaStoreCnUtil.showShortToast(getContext(), R.getString("settings_modify_pwd_error_invalid_pwd"));
                } else {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(getContext());
                    }
                    progressDialog.show();
                    ((View) accountEditText.getParent()).setBackgroundResource(R.getDrawableForId
                            ("dena_store_cn_common_et_bg_normal"));
                    ((View) passwordEditText.getParent()).setBackgroundResource(R.getDrawableForId
                            ("dena_store_cn_common_et_bg_normal"));
                    // Disables both fields and the button so no second request can start while one
                    // is pending; onError undoes this, while onGetToken closes the dialog instead.
                    enableButton(false);
                    // The outer JSON holds the credential as a string value, so the inner JSON
                    // arrives escaped inside it rather than as a nested object.
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("loginMethod", "pwd");
                    map.put("credential", genCredential());
                    JSONObject loginJSON = new JSONObject(map);
                    AuthTask.getInstance((Activity) mContext);
                    // mContext is cast to Activity, so the dialog must have been created with an
                    // Activity context or this click throws ClassCastException.
                    AuthTask.getInstance((Activity) mContext)
                            .loginAndCallback("pwd", loginJSON.toString(), new OnGetCredential() {
                                @Override
                                public void onGetToken(String method, String token) {
                                    // The token is forwarded before the progress dialog and this
                                    // dialog are dismissed.
                                    onGetCredential.onGetToken(method, token);
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    AccountLoginDialog.this.dismiss();
                                }

                                @Override
                                public void onError(int err, String errMsg) {
                                    DenaStoreCnLog.e(TAG, "errorCode:" + err);
                                    DenaStoreCnLog.e(TAG, "errorMsg:" + errMsg);
                                    // ErrorMapping.get never yields an empty message; codes
                                    // without an entry fall back to the unknown-error text.
                                    DenaStoreCnUtil.showShortToast(mContext, errorMapping.get(err));
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    // The dialog stays open with inputs enabled again so the user
                                    // can correct input and retry.
                                    enableButton(true);
                                }
                            });
                }
            }
        });
    }

    /**
     * enable or disable the input fields and the login button
     *
     * @param enable true to enable, false to disable
     */
    private void enableButton(boolean enable) {
        // The edit texts are disabled too, so the text watcher cannot be triggered by typing and
        // re-enable the button mid-request.
        accountEditText.setEnabled(enable);
        passwordEditText.setEnabled(enable);
        loginButton.setEnabled(enable);
    }

    /**
     * show the dialog
     *
     * @param context
     */
    public static AccountLoginDialog showDialog(Context context, OnGetCredential onGetCredential) {
        // R is assigned here before the constructor runs, which ErrorMapping requires.
        R = LCMResource.getInstance(context);
        int styleId = R.getStyle("Dena_Store_Cn_TransparentDialog");
        final AccountLoginDialog comDialog = new AccountLoginDialog(context, onGetCredential, styleId);
        // Not cancelable, so the back key and outside touches do not close it; only the back
        // layout or a successful login dismisses it.
        comDialog.setCancelable(false);
        comDialog.show();
        return comDialog;
    }

    /**
     * check whether the userName is empty
     *
     * @return true:empty; false:nonempty
     */
    public boolean checkAccountEmpty() {
        // The text is trimmed first, so an account of only spaces counts as empty.
        return TextUtils.isEmpty(accountEditText.getText().toString().trim()) ? true : false;
    }

    /**
     * check whether the password is empty
     *
     * @return true:empty; false:nonempty
     */
    public boolean checkPasswordEmpty() {
        return TextUtils.isEmpty(passwordEditText.getText().toString().trim()) ? true : false;
    }

    /**
     * Account not validity
     *
     * @return true:validity; false:no validity
     */
    public boolean isValid() {
        // Accounts that are all digits pass only if they are 14 digits starting with 086, 13
        // digits starting with 86, or exactly 11 digits, and in each case the rest after the
        // prefix is a valid phone number. For example, 8613812345678 has length 13 and
        // isPhoneNumber is applied to 13812345678. Digit strings shorter than 11 that are not
        // caught by a prefix rule fall through to true. Other accounts need +086 with length 15 or
        // +86 with length 14 plus a valid phone remainder; otherwise they are judged as email.
        boolean isOK = false;
        String account = accountEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(account)) {
            if (account.matches("\\d+")) {
                int len = account.length();
                if ((account.startsWith("086") && len != 14)
                        || (account.startsWith("086") && !DenaStoreCnUtil.isPhoneNumber(account.substring(3)))
                        || (account.startsWith("86") && len >= 11 && len != 13)
                        || (account.startsWith("86") && len == 13 && !DenaStoreCnUtil.isPhoneNumber(account.substring(2)))
                        || (len == 11 && !DenaStoreCnUtil.isPhoneNumber(account))
                        || ((!account.startsWith("086") && !account.startsWith("86")) && len > 11)) {
                    return isOK;
                }
            } else {
                if ((account.startsWith("+086") && account.length() != 15)
                        || (account.startsWith("+086") && !DenaStoreCnUtil.isPhoneNumber(account.substring(4)))
                        || (account.startsWith("+86") && account.length() != 14)
                        || (account.startsWith("+86") && !DenaStoreCnUtil.isPhoneNumber(account.substring(3)))) {
                    return isOK;
                }
                // Reached with a + prefix only when the length and phone checks above passed, so
                // only accounts with no + prefix go to the email check.
                if (!account.startsWith("+086") && !account.startsWith("+86")) {
                    return DenaStoreCnUtil.isEmail(account);
                }
            }
            isOK = true;
        }
        return isOK;
    }

    /**
     * account and password assemble to credential
     */
    private String genCredential() {
        // The account is normalized by getAccount. The password is trimmed, hashed by
        // MD5.encode2Base64 and then run through Uri.encode, which percent-escapes Base64
        // characters such as +, / and =.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("account", getAccount());
        map.put("password", Uri.encode(MD5.encode2Base64(passwordEditText.getText().toString().trim())));
        String credential = new JSONObject(map).toString();
        // Only the account is logged; the password hash is kept out of the log.
        DenaStoreCnLog.i(TAG, "credential generated for account:" + map.get("account"));
        return credential;
    }

    private String getAccount() {
        String account = accountEditText.getText().toString().trim();
        // Strips the country prefixes that isValid accepts, so the server receives the bare
        // number. For example, 08613812345678 becomes 13812345678 and +8613812345678 becomes
        // 13812345678. A digit string starting with 86 but shorter than 11, such as 8612345, is
        // left unchanged.
        if (account.matches("\\d+")) { //当account全部是数字的时候
            if (account.startsWith("086")) {
                account = account.substring(3);
            } else if (account.length() >= 11 && account.startsWith("86")) {
                account = account.substring(2);
            }
        } else {
            if (account.startsWith("+086")) {
                account = account.substring(4);
            } else if (account.startsWith("+86")) {
                account = account.substring(3);
            }
        }
        return account;
    }

    class TextWatcher implements android.text.TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Checks both fields on every keystroke in either one, so clearing either field
            // disables the button again.
            boolean isEnable = true;
            if (TextUtils.isEmpty(accountEditText.getText().toString().trim())
                    || (TextUtils.isEmpty(passwordEditText.getText().toString().trim()))) {
                isEnable = false;
            }
            loginButton.setEnabled(isEnable);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }

    class OnFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The background goes on the field's parent, the same container the click handler
            // marks as error, so a focus change replaces any error background.
            View parentView = (View) v.getParent();
            if (hasFocus) {
                parentView.setBackgroundResource(R.getDrawableForId("dena_store_cn_common_et_bg_focus"));
            } else {
                parentView.setBackgroundResource(R.getDrawableForId("dena_store_cn_common_et_bg_normal"));
            }
        }
    }

    /**
     * Maps the err value passed to onError to a localized message, resolved once when the map is
     * built. Codes 429 and 500 share the server-error text.
     */
    static class ErrorMapping extends HashMap<Integer, String> {

        public ErrorMapping() {
            put(ErrorCode.ERROR_CODE_CREDENTIAL_FAILED, R.getString("dena_store_cn_auth_account_err_msg_credential_failed_403"));
            put(ErrorCode.ERROR_CODE_PARAMS_ERROR, R.getString("dena_store_cn_auth_account_err_msg_params_error_404"));
            put(ErrorCode.ERROR_CODE_SERVER_ERROR, R.getString("dena_store_cn_auth_account_err_msg_server_error_500"));
            put(ErrorCode.ERROR_CODE_TOO_MANY, R.getString("dena_store_cn_auth_account_err_msg_server_error_500"));
            put(ErrorCode.ERROR_CODE_NETWORK_ERROR, R.getString("dena_store_cn_auth_account_err_msg_network_error"));
            put(ErrorCode.ERROR_CODE_UNKNOWN_ERROR, R.getString("dena_store_cn_auth_account_err_msg_unknow_error"));
        }

        @Override
        public String get(Object key) {
            // A missing key gives null, which TextUtils.isEmpty treats as empty, so any unmapped
            // code returns the unknown-error message.
            String value = super.get(key);
            if (TextUtils.isEmpty(value)) {
                value = R.getString("dena_store_cn_auth_account_err_msg_unknow_error");
            }
            return value;
        }
    }

    /**
     * Keys for ErrorMapping, compared against the err value the auth callback reports.
     */
    static class ErrorCode {
        public static final int ERROR_CODE_CREDENTIAL_FAILED = 403;
        public static final int ERROR_CODE_PARAMS_ERROR = 404;
        public static final int ERROR_CODE_SERVER_ERROR = 500;
        public static final int ERROR_CODE_TOO_MANY = 429;
        public static final int ERROR_CODE_NETWORK_ERROR = 903;
        public static final int ERROR_CODE_UNKNOWN_ERROR = -1;
    }
}
