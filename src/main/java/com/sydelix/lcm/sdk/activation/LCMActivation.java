package com.sydelix.lcm.sdk.activation;

import android.app.Activity;
import android.content.DialogInterface;

import com.sydelix.lcm.common.LCMResource;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.LCMSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * With LCMActivation user can input activation code sent by server. Game developer can determine
 * which type of activation UI to be shown. It supports customize layout and default UI.
 *
 */
public class LCMActivation {

    private static final String TAG = LCMActivation.class.getSimpleName();

    private Activity mActivity;

    private LCMResource R;

    private String layoutJson;

    /**
     * Get the layout json of activation.
     * @return layoutJson
     */
    public String getLayoutJson() {
        return layoutJson;
    }

    /**
     * @param layoutJson the layout json of activation.
     */
    public LCMActivation(Activity activity, String layoutJson) {
        R = LCMResource.getInstance(activity);
        mActivity = activity;
        this.layoutJson = layoutJson;
    }

    /**
     * Show a default activation UI, user can input activation code in a EditText.
     * After user finish inputing activation code, activation code will be obtained and be set to SDK.
     * Then will continue the original processing.
     */
    public void showDefaultUI(ActivationCallback activationCallback) {
        // Every path shows the dialog. A null or malformed layoutJson falls back to the
        // lcm_default_activation_content resource. A missing "content" key yields "", which
        // setMessage ignores, so the layout's own message text stays.
        if (layoutJson != null) {
            try {
                JSONObject layoutObj = new JSONObject(layoutJson);
                String title = layoutObj.optString("title");
                String msg = layoutObj.optString("content");
                showDialog(null, msg, activationCallback);
            } catch (JSONException e) {
                LCMLog.e(TAG,
                        "showDefaultUI error, layoutJson has wrong format, please check", e);
                LCMLog.e(TAG, "Start to show a content specified default UI");
                String msg = R.getString("lcm_default_activation_content");
                showDialog(null, msg, activationCallback);
            }
        } else {
            LCMLog.e(TAG, "Activation layoutJson is null");
            LCMLog.e(TAG, "Start to show a content specified default UI");
            String msg = R.getString("lcm_default_activation_content");
            showDialog(null, msg, activationCallback);
        }
    }
    
    /**
     * Lifts the resume block and then starts session creation. It runs only after the user
     * confirms an activation code.
     */
    public void continueProcessing() {
        LCMLog.w(TAG, "continueProcessing");
        LCMSDK.shouldBlockResume(false);
        LCMSDK.createSession();
    }
    
    /**
     * The dialog is not cancelable, so only its two buttons close it. Null button labels keep the
     * labels from the layout.
     */
    private void showDialog(String title, String msg, final ActivationCallback callback) {
        DialogInterface.OnClickListener positiveButtonOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LCMLog.d(TAG, "Positive button clicked");
                String activateCode = LCMActivationDialog.getActivateCode();
                // The code is handed to LCMSDK before continueProcessing, so it is already set
                // when createSession runs.
                LCMSDK.setAuthCode(activateCode);
                continueProcessing();
                // The callback is optional. It runs after session creation has been started, and
                // it receives the same code that was passed to LCMSDK.
                if (callback != null) {
                    callback.onDismiss(activateCode);
                }
            }
        };

        DialogInterface.OnClickListener negativeButtonOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LCMLog.d(TAG, "Negative button clicked");
                // Declining ends the whole process. Without an activation code there is no other
                // way to continue.
                System.exit(0);
            }
        };

        LCMActivationDialog.showDialog(mActivity, title, msg, null,
                positiveButtonOnClickListener, null, negativeButtonOnClickListener, false);
    }

    /**
     * Provide a interface which can be implemented by application to do some operation after user click the positive
     * button of the activation dialog.
     */
    public interface ActivationCallback {

        /**
         * Call onDismiss() interface after user click the positive button of the activation dialog.
         * @param activateCode
         */
        public void onDismiss(String activateCode);
    }

    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer();
        sb.append("{");
        sb.append("layoutJson:").append(layoutJson).append("}");
        return sb.toString();
    }
}
