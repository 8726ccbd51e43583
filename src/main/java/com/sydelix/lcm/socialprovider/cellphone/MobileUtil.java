/*
 * Keeps the Activity and account callback that the cellphone login flow shares, opens the
 * phone-link dialog from authorization, and offers static helpers for screen size, orientation,
 * phone number checks, empty strings and toasts. The Activity and callback live in static fields,
 * so every instance and the dialog see the latest values, and getOnSocialAccount hands the
 * callback to code that holds no instance.
 */
package com.sydelix.lcm.socialprovider.cellphone;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;
import android.widget.Toast;

import com.sydelix.lcm.socialprovider.cellphone.cellphone.MobileLinkDialog;

import java.util.regex.Pattern;

public class MobileUtil {
    private final static String TAG = MobileUtil.class.getSimpleName();
    private static Activity mActivity;
    private static OnGetSocialAccount mOnGetSocialAccount;

    private static MobileUtil instance;

    private Activity getActivity() {
        return mActivity;
    }

    private MobileUtil(Activity activity) {
        mActivity = activity;
    }

    /**
     * Reuses the cached instance only when the same Activity asks again and one exists. A first
     * call, or a call with any other Activity, builds a new instance whose constructor replaces
     * the static Activity. Calls with A, A, B give one object for both A calls and a fresh one for
     * B.
     */
    public static MobileUtil getInstance(Activity activity) {
        SPLog.d(TAG, "Instantiate " + TAG);
        if (mActivity != null) {
            if (mActivity.equals(activity)) {
                if (instance == null)
                    instance = new MobileUtil(activity);
            } else
                instance = new MobileUtil(activity);
        } else {
            instance = new MobileUtil(activity);
        }
        return instance;
    }

    public void authorization(OnGetSocialAccount onGetSocialAccount) {
        SPLog.d(TAG, "authorization");
        // The field is static, so getOnSocialAccount returns this callback to every caller; the
        // dialog is opened as not cancelable.
        this.mOnGetSocialAccount = onGetSocialAccount;
        MobileLinkDialog.showDialog(mActivity, onGetSocialAccount, false);
    }

    public static OnGetSocialAccount getOnSocialAccount() {
        return mOnGetSocialAccount;
    }

    private static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.
                getSystemService(Context.WINDOW_SERVICE);
    }

    public static int getDeviceWidth(Activity activity) {
        WindowManager wm = getWindowManager(activity);
        return wm.getDefaultDisplay().getWidth();
    }

    public static int getDeviceOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    public static int getDeviceHeight(Context context) {
        WindowManager wm = getWindowManager(context);
        return wm.getDefaultDisplay().getHeight();
    }

    /**
     * Accepts exactly eleven digits where the first is 1 and the second is 3 to 9: 13812345678
     * passes, while 12812345678 and 1381234567 fail.
     */
    public static boolean validatePhoneNumber(String phoneNumber) {
        Pattern pattern = Pattern.compile("^[1][3-9][0-9]{9}$"); // 验证手机号
        return pattern.matcher(phoneNumber).matches();
    }

    /**
     * Only null and the zero-length string count as empty; a string of spaces does not.
     */
    public static boolean isEmpty(String str) {
        return (str == null || "".equals(str));
    }

    public static void showLongToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void showLongToast(Context context, int res) {
        Toast.makeText(context, res, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToast(Context context, int res) {
        Toast.makeText(context, res, Toast.LENGTH_SHORT).show();
    }
}
