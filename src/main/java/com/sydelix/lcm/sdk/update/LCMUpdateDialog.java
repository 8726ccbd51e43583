/*
 * A custom update dialog that inflates its own layout through LCMResource and uses those views in
 * place of the AlertDialog's standard title, message and buttons. The constructor reads the device
 * size and orientation, defaults the dialog to 80% of each dimension and builds the views;
 * onCreate later installs the view at that size and centers it. setButton stores the listeners
 * that the layout's buttons forward to, and showDialog applies cancelability, title, message and
 * buttons before showing. Getters expose the progress bar, percent text and the button, progress
 * and install containers to callers. getInstance shares one dialog per activity.
 */
package com.sydelix.lcm.sdk.update;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydelix.lcm.common.LCMResource;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.sdk.LCMLog;

public class LCMUpdateDialog extends AlertDialog {
	/**
	 * Shared dialog, replaced whenever getInstance receives a different activity.
	 */
	private static LCMUpdateDialog mInstance;
	private LCMResource R;
	private final static String TAG = LCMUpdateDialog.class.getSimpleName();

	private View dialogView;
	private TextView titleTv;
	private TextView messageTv;
	private Button buttonPositive;
	private Button buttonNegative;
	private Button installBtn;

	private RelativeLayout buttonParent;
	private RelativeLayout pbParent;
	private RelativeLayout installParent;
	private DialogInterface.OnClickListener positiveClickListener;
	private DialogInterface.OnClickListener negativeClickListener;
	private ProgressBar pb;
	private TextView percentTv;
	private int orientation;
	/**
	 * The activity this dialog was made for; getInstance compares the shared instance's one.
	 */
	private Activity mActivity;
	/**
	 * Read only in onCreate, so a size set by the three-argument constructor takes effect at first
	 * show.
	 */
	private int DIALOG_WIDTH;
	private int DIALOG_HEIGHT;

	// dialog在点击外部区域是否会关闭
	private final static boolean CANCELED_ON_TOUCH_OUTSIDE = false;

	private LinearLayout.LayoutParams dialogParams;

	public LCMUpdateDialog(Activity activity) {
		super(activity);
		R = LCMResource.getInstance(activity);
		mActivity = activity;
		int deviceWidth = Utils.getDeviceWidth(activity);
		int deviceHeight = Utils.getDeviceHeight(activity);
		orientation = Utils.getDeviceOrientation(activity);
		// The cast truncates: a 1366-pixel dimension gives 1092.8, stored as 1092.
		DIALOG_WIDTH = (int) (deviceWidth * 0.8);
		DIALOG_HEIGHT = (int) (deviceHeight * 0.8);

		setCanceledOnTouchOutside(CANCELED_ON_TOUCH_OUTSIDE);
		// Views are built here rather than in onCreate, so the setters work before the dialog is
		// shown.
		initView();
	}

	public LCMUpdateDialog(Activity activity, int width, int height) {
		// The delegated constructor has already built the views with the default 80% size; only
		// the stored dimensions change.
		this(activity);
		DIALOG_WIDTH = width;
		DIALOG_HEIGHT = height;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dialogParams = new LinearLayout.LayoutParams(DIALOG_WIDTH, DIALOG_HEIGHT);
		setContentView(dialogView, dialogParams);

		// center the dialog content and clear the background of the outer container
		View parent = (View) dialogView.getParent();

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		params.gravity = Gravity.CENTER;
		if (parent != null) {
			// The container gets wrap-content size with center gravity, so the dialog keeps its
			// fixed size in the middle.
			parent.setLayoutParams(params);

			parent = (View) parent.getParent();
		}

		if (parent != null) {

			// The background is cleared two levels above the centered container, three above
			// dialogView.
			parent = (View) parent.getParent();

			if (parent != null) {
				parent.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	private void initView() {
		dialogView = R.getLayoutForView("lcm_update_dialog");
		titleTv = (TextView) dialogView.findViewById(R.getId("update_dialog_title"));
		messageTv = (TextView) dialogView.findViewById(R.getId("update_dialog_msg"));
		messageTv.setMovementMethod(ScrollingMovementMethod.getInstance());


        // Portrait caps the message at 13 lines; the scrolling movement method set above lets
        // longer text scroll.
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            messageTv.setMaxLines(13);
        }

        buttonPositive = (Button) dialogView.findViewById(R.getId("update_button_positive"));
        buttonNegative = (Button) dialogView.findViewById(R.getId("update_button_negative"));
		installBtn = (Button) dialogView.findViewById(R.getId("update_button_install"));
		buttonParent = (RelativeLayout) dialogView
				.findViewById(R.getId("update_button_parent"));
		installParent = (RelativeLayout) dialogView
				.findViewById(R.getId("update_install_parent"));
		pbParent = (RelativeLayout) dialogView.findViewById(R.getId("update_pb_parent"));
		pb = (ProgressBar) dialogView.findViewById(R.getId("update_dialog_pb"));
		percentTv = (TextView) dialogView.findViewById(R.getId("update_dialog_percent"));

		setClickListener();
	}

	private void setClickListener() {
		// Clicks forward this dialog and the standard button constant to the stored listener;
		// without one a click does nothing, and the dialog is never dismissed here.
		buttonPositive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null != positiveClickListener) {
					positiveClickListener.onClick(LCMUpdateDialog.this,
							DialogInterface.BUTTON_POSITIVE);
				}
			}
		});
		buttonNegative.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null != negativeClickListener) {
					negativeClickListener.onClick(LCMUpdateDialog.this,
							DialogInterface.BUTTON_NEGATIVE);
				}
			}
		});
	}

	@Override
	public void setTitle(CharSequence title) {
		// A null or empty title keeps whatever text the layout already shows.
		if (null != title && !"".equals(title)) {
			titleTv.setText(title);
		}
	}

	@Override
	public void setMessage(CharSequence message) {
		messageTv.setText(message);
	}

	@Override
	public void setButton(int which, CharSequence text, OnClickListener listener) {
		switch (which) {
		case BUTTON_NEGATIVE:
			if (null != listener) {
				setButtonVisibility(BUTTON_NEGATIVE, View.VISIBLE);
				if (null != text && !"".equals(text)) {
					buttonNegative.setText(text);
				}
				negativeClickListener = listener;
			}
			break;
		case BUTTON_POSITIVE:
			if (null != listener) {
				setButtonVisibility(BUTTON_POSITIVE, View.VISIBLE);
				if (null != text && !"".equals(text)) {
					buttonPositive.setText(text);
				}
				positiveClickListener = listener;
			}
			break;
		default:
			LCMLog.e(TAG, "invalid button id, please check.");
			break;
		}
	}

	public void setButtonVisibility(int which, int visibility) {
		switch (which) {
		case BUTTON_NEGATIVE:
			if (null != buttonNegative) {
				buttonNegative.setVisibility(visibility);
			}
			break;
		case BUTTON_POSITIVE:
			if (null != buttonPositive) {
				buttonPositive.setVisibility(visibility);
			}
			break;
		default:
			LCMLog.e(TAG, "invalid button id, please check.");
			break;
		}
	}

	public static LCMUpdateDialog getInstance(Activity activity) {
		// Activities are compared by reference, so a recreated activity gets a new dialog.
		if (null == mInstance || mInstance.mActivity != activity) {
			mInstance = new LCMUpdateDialog(activity);
		}
		return mInstance;
	}

	public ProgressBar getProgressBar() {
		return pb;
	}

	public TextView getPercentTextView() {
		return percentTv;
	}

	public RelativeLayout getButtonParent() {
		return buttonParent;
	}

	public RelativeLayout getProgressBarParent() {
		return pbParent;
	}

	public RelativeLayout getInstallParent() {
		return installParent;
	}

	public void setInstallBtnOnClick(View.OnClickListener listener) {
		if (null != installBtn) {
			installBtn.setOnClickListener(listener);
		}
	}

	public void showDialog(String title, String msg,
			String positiveButtonRes, OnClickListener positiveButtonOnClickListener,
			String negativeButtonRes, OnClickListener negativeButtonOnClickListener,
			boolean cancelable) {
		// A null listener leaves that button as the layout or an earlier call set it.
		setCancelable(cancelable);
		setTitle(title);
		setMessage(msg);
		setButton(BUTTON_POSITIVE, positiveButtonRes, positiveButtonOnClickListener);
		setButton(BUTTON_NEGATIVE, negativeButtonRes, negativeButtonOnClickListener);
		// The first show runs onCreate, which installs the content view at the stored size.
		show();
	}
}
