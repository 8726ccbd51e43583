/*
 * Fills the mobile login dialog with a verification code read from incoming SMS. After register,
 * the content resolver calls onChange on the given handler's thread for any change under the SMS
 * provider. onChange reads the body of the newest inbox message and passes its first standalone
 * six-digit run to MobileLoginDialog.setCode. unRegister must be called when the dialog closes,
 * because until then the resolver keeps this observer and the activity it holds. The static
 * verifyCode is separate state, read and written only through its two accessors.
 */
package com.sydelix.lcm.store.dena.cn.auth.mobile;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Watches the SMS inbox while the mobile login dialog is open and fills the dialog's code field
 * with the six-digit code of the newest message. Also keeps the code the D-Store sent.
 */
public class SmsContent extends ContentObserver {

    private static final String TAG = SmsContent.class.getSimpleName();

    private static final Uri SMS_URI = Uri.parse("content://sms/");
    private static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");
    /**
     * Exactly six digits with no digit on either side: "code 482913." yields 482913, while
     * "1234567" yields no match.
     */
    private static final Pattern CODE_PATTERN = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)");

    private static String verifyCode;

    private Activity mActivity;

    public SmsContent(Handler handler, Activity activity) {
        super(handler);
        mActivity = activity;
    }

    public static void setVerifyCode(String code) {
        verifyCode = code;
    }

    public static String getVerifyCode() {
        return verifyCode;
    }

    public void register() {
        mActivity.getContentResolver().registerContentObserver(SMS_URI, true, this);
    }

    public void unRegister() {
        mActivity.getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Cursor cursor = null;
        try {
            cursor = mActivity.getContentResolver().query(SMS_INBOX_URI, new String[]{"body"},
                    null, null, "date desc");
            if (cursor != null && cursor.moveToFirst()) {
                Matcher matcher = CODE_PATTERN.matcher(cursor.getString(0));
                if (matcher.find()) {
                    MobileLoginDialog.setCode(matcher.group());
                }
            }
        } catch (Exception e) {
            DenaStoreCnLog.e(TAG, "Read SMS error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
