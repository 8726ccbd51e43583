/*
 * Builds and shows a centred announcement dialog through showDialog. showDialog first loads the
 * shared LCMResource. The constructor then sizes the dialog and inflates its views through that
 * resource. The setters fill in the title, message and buttons, and show() finally runs onCreate,
 * which attaches the view and clears the window background. Calling the setters before show is
 * safe because initView has already looked up every view in the constructor.
 */
package com.sydelix.lcm.sdk.announcement;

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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydelix.lcm.common.LCMResource;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.sdk.LCMLog;

/**
 * LCMAnnouncementDialog represents the dialog of an announcement. The dialog includes title,
 * message, a confirm button and an exit button; only the buttons given a listener are shown.
 *
 */
public class LCMAnnouncementDialog extends Dialog {

    /**
     * Static and shared by all dialogs. showDialog assigns it before calling the constructor,
     * because initView resolves the layout and view ids through it.
     */
    private static LCMResource R;

    private DialogInterface.OnClickListener positiveClickListener;
    private DialogInterface.OnClickListener negativeClickListener;

    private View dialogView;
    private TextView announcementDialogTitle;
    private TextView announcementDialogMsg;
    private Button announcementButtonPositive;
    private Button announcementButtonNegative;

    private LinearLayout.LayoutParams params;

    private static final String TAG = LCMAnnouncementDialog.class.getSimpleName();

    private boolean canceledOnTouchOutside = false;

    /**
     * Pixel width kept until onCreate builds the layout params. A base width of 1080 pixels gives
     * (int) (1080 * 0.8) = 864.
     */
    private int DIALOG_WIDTH;
    private int DIALOG_HEIGHT;

    public LCMAnnouncementDialog(Activity activity, int theme) {
        super(activity, theme);

        // In landscape mode, base the dialog width on the device height instead.
        int screenWidth = Utils.getDeviceWidth(activity);
        if (Utils.getDeviceOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = Utils.getDeviceHeight(activity);
        }
        DIALOG_WIDTH = (int) (screenWidth * 0.8);
        DIALOG_HEIGHT = LinearLayout.LayoutParams.WRAP_CONTENT;

        // Touches outside the window never close the dialog. Whether the back key can cancel it is
        // set separately by showDialog through setCancelable.
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        initView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs on the first show(), so the view is attached only then, with the width
        // computed in the constructor and a height that wraps its content.
        params = new LinearLayout.LayoutParams(DIALOG_WIDTH, DIALOG_HEIGHT);
        setContentView(dialogView, params);
        // Walks up the view's ancestors. The first parent gets centred wrap-content params, and
        // the ancestor two levels above that gets a transparent background. Each step is
        // null-checked, so a shorter hierarchy just skips the later steps.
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

        dialogView = R.getLayoutForView("lcm_announcement_dialog");
        announcementDialogTitle =
                (TextView) dialogView.findViewById(R.getId("announcement_dialog_title"));
        announcementDialogMsg = (TextView) dialogView.findViewById(R.getId("announcement_dialog_msg"));

        // Lets a message longer than the text view's height scroll inside the view instead of
        // being cut off.
        announcementDialogMsg.setMovementMethod(ScrollingMovementMethod.getInstance());

        announcementButtonPositive =
                (Button) dialogView.findViewById(R.getId("announcement_button_positive"));
        announcementButtonNegative =
                (Button) dialogView.findViewById(R.getId("announcement_button_negative"));

        setClickListener();
    }

    private void setClickListener() {

        announcementButtonPositive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener runs first, with this dialog and BUTTON_POSITIVE. The dialog is
                // then dismissed whatever the listener does, so a listener cannot keep it open.
                if (positiveClickListener != null) {
                    positiveClickListener.onClick(LCMAnnouncementDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
                dismiss();
            }
        });

        announcementButtonNegative.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (negativeClickListener != null) {
                    negativeClickListener.onClick(LCMAnnouncementDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
                dismiss();
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null or empty title leaves the title view as the layout inflated it. It is made
        // visible only when there is text to show. setMessage follows the same rule.
        if (title != null && !"".equals(title)) {
            announcementDialogTitle.setVisibility(View.VISIBLE);
            announcementDialogTitle.setText(title);
        }
    }

    public void setMessage(CharSequence message) {
        if (message != null && !"".equals(message)) {
            announcementDialogMsg.setVisibility(View.VISIBLE);
            announcementDialogMsg.setText(message);
        }
    }

    /**
     * A null listener leaves the button untouched: it is not made visible, and any earlier
     * listener is kept. A null or empty text keeps the layout's own label.
     */
    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {

        switch (whichButton) {

            case DialogInterface.BUTTON_POSITIVE:
                if (listener != null) {
                    setButtonVisibility(DialogInterface.BUTTON_POSITIVE, View.VISIBLE);
                    if (text != null && !"".equals(text)) {
                        announcementButtonPositive.setText(text);
                    }
                    positiveClickListener = listener;
                }
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                if (listener != null) {
                    setButtonVisibility(DialogInterface.BUTTON_NEGATIVE, View.VISIBLE);
                    if (text != null && !"".equals(text)) {
                        announcementButtonNegative.setText(text);
                    }
                    negativeClickListener = listener;
                }
                break;

            // Any other id, such as BUTTON_NEUTRAL, is only logged, and nothing changes.
            default:
                LCMLog.e(TAG, "invalid button id, please check.");
                break;
        }
    }

    public void setButtonVisibility(int whichButton, int visibility) {

        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                if (announcementButtonPositive != null) {
                    announcementButtonPositive.setVisibility(visibility);
                }
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                if (announcementButtonNegative != null) {
                    announcementButtonNegative.setVisibility(visibility);
                }
                break;

            default:
                LCMLog.e(TAG, "invalid button id, please check.");
                break;
        }
    }

    /**
     * A null title, message or listener skips that part, so passing only a positive listener shows
     * a single button. The cancelable flag decides whether the back key closes the dialog.
     */
    public static void showDialog(Activity activity, String title, String msg, String positiveButtonRes,
                                  DialogInterface.OnClickListener positiveButtonOnClickListener, String negativeButtonRes,
                                  DialogInterface.OnClickListener negativeButtonOnClickListener, boolean cancelable) {
        R = LCMResource.getInstance(activity);
        // The theme is looked up by name through the newly loaded resource, before the
        // constructor, which needs it.
        int theme = R.getStyle("LCM_TransparentDialog");
        LCMAnnouncementDialog comDialog = new LCMAnnouncementDialog(activity, theme);
        comDialog.setCancelable(cancelable);

        comDialog.setTitle(title);
        comDialog.setMessage(msg);
        comDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonRes, positiveButtonOnClickListener);
        comDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonRes, negativeButtonOnClickListener);

        // show() triggers onCreate, which attaches the view already filled in by the calls above.
        comDialog.show();
    }
}
