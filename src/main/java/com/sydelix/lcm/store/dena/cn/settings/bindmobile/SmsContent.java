/*
 * Watches the SMS provider and, on each change notification, reads the newest inbox message and
 * hands its first six-digit run to the code field of the mobile binding or modifying screen.
 * register must be called before notifications arrive, and unRegister stops them through the same
 * activity's resolver.
 */
package com.sydelix.lcm.store.dena.cn.settings.bindmobile;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 监听短信变化：收到新短信时取出其中的 6 位验证码，填入绑定/修改手机页面的验证码输入框。
 */
public class SmsContent extends ContentObserver {
    private static final String TAG = SmsContent.class.getSimpleName();
    private static final Uri SMS_URI = Uri.parse("content://sms/");
    private static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");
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
        Cursor cursor = mActivity.getContentResolver().query(SMS_INBOX_URI,
                new String[]{"body"}, null, null, "date desc");
        if (cursor == null) {
            return;
        }
        if (cursor.moveToFirst()) {
            String body = cursor.getString(cursor.getColumnIndex("body"));
            // Example: "Code 123456, valid for 5 minutes" gives "123456"; a longer run such as
            // "12345678" gives its first six digits, "123456".
            Matcher m = Pattern.compile("\\d{6}").matcher(body == null ? "" : body);
            if (m.find()) {
                String code = m.group();
                DenaStoreCnLog.d(TAG, "verify code from sms: " + code);
                if (mActivity instanceof ModifyMobileActivity) {
                    ModifyMobileActivity.setCode(code);
                } else {
                    BindMobileActivity.setCode(code);
                }
            }
        }
        cursor.close();
    }
}
