/*
 * Watches the SMS provider and, on each change, reads the newest inbox message and passes its
 * first six-digit code to MobileLinkDialog.setCode. register and unRegister must be paired, since
 * the registered observer holds the Activity. The static verifyCode is separate shared state, set
 * and read only through the static accessors.
 */
package com.sydelix.lcm.socialprovider.cellphone.cellphone;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.sydelix.lcm.socialprovider.cellphone.SPLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Watches the SMS inbox while the link dialog is open and fills the newest six-digit code into it.
 * Also keeps the code the server reported for the last request.
 */
public class SmsContent extends ContentObserver {
    private static final String TAG = SmsContent.class.getSimpleName();
    private static final Uri SMS_URI = Uri.parse("content://sms/");
    private static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");

    private static String verifyCode;

    private Activity mActivity;

    public SmsContent(Handler handler, Activity activity) {
        super(handler);
        mActivity = activity;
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
            // Sorted newest first, so moveToFirst lands on the latest message; only the body
            // column is fetched.
            cursor = mActivity.getContentResolver().query(SMS_INBOX_URI, new String[]{"body"}, null, null, "date desc");
            if (cursor != null && cursor.moveToFirst()) {
                String body = cursor.getString(cursor.getColumnIndex("body"));
                // The lookarounds reject six digits inside a longer number: in "ref 1234567, code
                // 482913" only 482913 matches. A null body is matched as empty.
                Matcher matcher = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)").matcher(body == null ? "" : body);
                if (matcher.find()) {
                    SPLog.d(TAG, "verify code read from sms");
                    MobileLinkDialog.setCode(matcher.group());
                }
            }
        } catch (Exception e) {
            // Any failure, such as a SecurityException without SMS read permission, is logged and
            // ignored so the observer keeps running.
            SPLog.e(TAG, "read sms error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static String getVerifyCode() {
        return verifyCode;
    }

    public static void setVerifyCode(String code) {
        verifyCode = code;
    }
}
