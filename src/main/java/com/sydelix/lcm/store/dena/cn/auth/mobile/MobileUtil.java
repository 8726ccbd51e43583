/*
 * Opens the mobile login dialog for an activity and keeps the last callback in a static field for
 * later retrieval. getInstance returns a new object on each call.
 */
package com.sydelix.lcm.store.dena.cn.auth.mobile;

import android.app.Activity;

import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.OnGetCredential;

@Deprecated
public class MobileUtil {
    private static final String TAG = MobileUtil.class.getSimpleName();
    /**
     * Static, so every instance shares one callback; each authorization call replaces it.
     */
    private static OnGetCredential mOnGetCredential;
    private Activity mActivity;

    private MobileUtil(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public static MobileUtil getInstance(Activity mActivity) {
        DenaStoreCnLog.d(TAG, "Instantiate " + TAG);
        return new MobileUtil(mActivity);
    }


    public void authorization(OnGetCredential callback) {
        DenaStoreCnLog.d(TAG, "authorization");
        mOnGetCredential = callback;
        // 普通方法調用dialog
        MobileLoginDialog.showDialog(mActivity, callback, false);
    }

    /**
     * 获取用于输出凭据结果的对象
     *
     * @return 用于输出凭据结果的对象
     */
    public static OnGetCredential getOnGetCredential() {
        return mOnGetCredential;
    }
}
