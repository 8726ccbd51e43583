/*
 * Builds the two payment endpoint URLs by appending a fixed path to the domain that
 * BaseApiConst.getDomain returns for the activity. The domain is resolved again on each call.
 */
package com.sydelix.lcm.store.dena.cn.payment;

import android.app.Activity;

import com.sydelix.lcm.store.dena.cn.util.BaseApiConst;

public class PayApiConst extends BaseApiConst {

    /**
     * 获取支付订单信息
     */
    private static final String API_GET_PURCHASE_INFO = "/cn/payment/order";

    /**
     * 支付结果通知
     */
    private static final String API_NOTIFY = "/cn/payment/notify";

    public static String getPurchaseInfoApi(Activity activity) {
        return getDomain(activity) + API_GET_PURCHASE_INFO;
    }

    public static String getNotifyApi(Activity activity) {
        return getDomain(activity) + API_NOTIFY;
    }
}
