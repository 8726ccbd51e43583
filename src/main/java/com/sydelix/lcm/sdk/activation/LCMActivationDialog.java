/*
 * Builds a modal activation dialog from a layout resource looked up by name, with a title, a
 * scrollable message, a code input and two buttons. The static showDialog is the entry point: it
 * fills the shared resource helper, constructs the dialog, applies title, message and button
 * listeners, then shows it. Each button click forwards to the supplied DialogInterface listener
 * and then dismisses the dialog. The code input is kept in a static field, so getActivateCode
 * reads the most recently constructed dialog and needs one to exist first.
 */
package com.sydelix.lcm.sdk.activation;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydelix.lcm.common.LCMResource;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.sdk.LCMLog;

/**
 * LCMActivationDialog represents the dialog of activation. The dialog includes title, message,
 * activate button and cancel button. User input the received activation code to the input text area
 * and press the activate button to continue processing.
 *
 */
public class LCMActivationDialog extends Dialog {

    /**
     * Shared by every instance and assigned in showDialog; the constructors call initView, which
     * reads it, so it must be set before any dialog is built.
     */
    private static LCMResource R;

    private DialogInterface.OnClickListener positiveClickListener;
    private DialogInterface.OnClickListener negativeClickListener;

    private View dialogView;
    private TextView activateDialogTitle;
    private TextView activateDialogMsg;
    /**
     * Static so getActivateCode can be called without an instance; each new dialog overwrites it
     * with its own input field.
     */
    private static EditText activateCodeInput;
    private Button activateButtonPositive;
    private Button activateButtonNegative;

    private LinearLayout.LayoutParams params;

    private static final String TAG = LCMActivationDialog.class.getSimpleName();

    /**
     * Applied in the constructor, so a touch outside the dialog does not dismiss it.
     */
    private boolean canceledOnTouchOutside = false;

    /**
     * Read only in onCreate, so values set after construction but before show still take effect.
     */
    private int DIALOG_WIDTH;
    private int DIALOG_HEIGHT;

    public LCMActivationDialog(Activity activity, int theme) {
        super(activity, theme);

        // In landscape mode, base the dialog width on the device height instead.
        int screenWidth = Utils.getDeviceWidth(activity);
        if (Utils.getDeviceOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = Utils.getDeviceHeight(activity);
        }
        // Uses 80 percent of the chosen dimension, truncated by the cast; for example, a base of
        // 1080 gives 864.
        DIALOG_WIDTH = (int) (screenWidth * 0.8);
        DIALOG_HEIGHT = LinearLayout.LayoutParams.WRAP_CONTENT;

        setCanceledOnTouchOutside(canceledOnTouchOutside);
        initView();
    }

    /**
     * @param activity
     * @param theme
     * @param width dialog width
     * @param height dialog height
     */
    public LCMActivationDialog(Activity activity, int theme, int width, int height) {
        // The chained constructor has already built the views and computed the default size, which
        // these arguments then overwrite.
        this(activity, theme);

        DIALOG_WIDTH = width;
        DIALOG_HEIGHT = height;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The size fields are read here, when the dialog is first shown, rather than in the
        // constructor.
        params = new LinearLayout.LayoutParams(DIALOG_WIDTH, DIALOG_HEIGHT);
        setContentView(dialogView, params);
        // Walks up from the content view. The direct parent is centered with wrap-content size,
        // and the view two levels above it gets a transparent background. Each null check stops
        // the walk early.
        View parent = (View) dialogView.getParent();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        if (parent != null) {
            parent.setLayoutParams(layoutParams);
            parent = (View) parent.getParent();
        }
        if (parent != null) {
            parent = (View) parent.getParent();
            if (parent != null) {
                parent.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    private void initView() {

        // Each view is looked up by resource name through R, so the layout must define these ids.
        dialogView = R.getLayoutForView("lcm_activation_dialog");
        activateDialogTitle =
                (TextView) dialogView.findViewById(R.getId("activate_dialog_title"));
        activateDialogMsg = (TextView) dialogView.findViewById(R.getId("activate_dialog_msg"));

        // Lets a message longer than its view scroll instead of being cut off.
        activateDialogMsg.setMovementMethod(ScrollingMovementMethod.getInstance());

        activateCodeInput = (EditText) dialogView.findViewById(R.getId("activate_code_input"));
        activateButtonPositive =
                (Button) dialogView.findViewById(R.getId("activate_button_positive"));
        activateButtonNegative =
                (Button) dialogView.findViewById(R.getId("activate_button_negative"));

        setClickListener();
    }

    private void setClickListener() {

        // Installed once during construction. The listener fields are read at click time, so
        // setButton can assign them later.
        activateButtonPositive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (positiveClickListener != null) {
                    positiveClickListener.onClick(LCMActivationDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
                // Dismisses even when no listener was set.
                dismiss();
            }
        });

        activateButtonNegative.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (negativeClickListener != null) {
                    negativeClickListener.onClick(LCMActivationDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
                dismiss();
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null or empty title leaves the title view as the layout defines it. The view is made
        // visible only when there is text.
        if (title != null && !"".equals(title)) {
            activateDialogTitle.setVisibility(View.VISIBLE);
            activateDialogTitle.setText(title);
        }
    }

    public void setMessage(CharSequence message) {
        if (message != null && !"".equals(message)) {
            activateDialogMsg.setVisibility(View.VISIBLE);
            activateDialogMsg.setText(message);
        }
    }

    /**
     * A null listener leaves that button untouched. Text replaces the label only when it is
     * non-empty, so the null labels passed by showDialog keep the layout's labels. Any other
     * button id is only logged.
     */
    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {

        switch (whichButton) {

            case DialogInterface.BUTTON_POSITIVE:
                if (listener != null) {
                    setButtonVisibility(DialogInterface.BUTTON_POSITIVE, View.VISIBLE);
                    if (text != null && !"".equals(text)) {
                        activateButtonPositive.setText(text);
                    }
                    positiveClickListener = listener;
                }
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                if (listener != null) {
                    setButtonVisibility(DialogInterface.BUTTON_NEGATIVE, View.VISIBLE);
                    if (text != null && !"".equals(text)) {
                        activateButtonNegative.setText(text);
                    }
                    negativeClickListener = listener;
                }
                break;

            default:
                LCMLog.e(TAG, "invalid button id, please check.");
                break;
        }
    }

    /**
     * Skips a button field that is still null.
     */
    public void setButtonVisibility(int whichButton, int visibility) {

        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                if (activateButtonPositive != null) {
                    activateButtonPositive.setVisibility(visibility);
                }
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                if (activateButtonNegative != null) {
                    activateButtonNegative.setVisibility(visibility);
                }
                break;

            default:
                LCMLog.e(TAG, "invalid button id, please check.");
                break;
        }
    }

    /**
     * Get the activation code.
     * @return activation code
     */
    public static String getActivateCode() {
        // Returns an empty string when the field holds no text object.
        return activateCodeInput.getText() == null ? "" : activateCodeInput.getText().toString();
    }

    public static void showDialog(Activity activity, String title, String msg, String positiveButtonRes,
                                  DialogInterface.OnClickListener positiveButtonOnClickListener, String negativeButtonRes,
                                  DialogInterface.OnClickListener negativeButtonOnClickListener, boolean cancelable) {
        // Assigned before construction because the constructor's initView reads this static field.
        R = LCMResource.getInstance(activity);
        int theme = R.getStyle("LCM_TransparentDialog");
        LCMActivationDialog comDialog = new LCMActivationDialog(activity, theme);
        // Controls only the back key; touches outside are already disabled in the constructor.
        comDialog.setCancelable(cancelable);

        comDialog.setTitle(title);
        comDialog.setMessage(msg);
        comDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonRes, positiveButtonOnClickListener);
        comDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonRes, negativeButtonOnClickListener);

        comDialog.show();
    }
}
