/*
 * Shows a square dialog that lets the user pay for one purchase with AliPay or WeChat and reports
 * the outcome through PayTask.notify to the OnPurchase listener held by DenaStoreCnProvider.
 * onCreate parses the purchase JSON from the intent extras, reads its "payway" array into
 * supportedPayType, builds the view, then creates one PaymentProvider per supported type in
 * payInsMap and passes it the activity lifecycle. Both maps use the same integer keys, 1 for
 * AliPay and 2 for WeChat, taken from each entry's "type" field. A click on a provider icon starts
 * that provider's purchase and records the key in mSelectedPayType so later activity results reach
 * the same provider. Close, back, failure and success each end in a notify call.
 */
package com.sydelix.lcm.store.dena.cn.payment.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.DenaStoreCnProvider;
import com.sydelix.lcm.store.dena.cn.OnPurchase;
import com.sydelix.lcm.store.dena.cn.payment.DPurchaseResult;
import com.sydelix.lcm.store.dena.cn.payment.PayTask;
import com.sydelix.lcm.store.dena.cn.payment.PaymentProvider;
import com.sydelix.lcm.store.dena.cn.payment.alipay.AliPayProvider;
import com.sydelix.lcm.store.dena.cn.payment.bean.AliPay;
import com.sydelix.lcm.store.dena.cn.payment.bean.Payment;
import com.sydelix.lcm.store.dena.cn.payment.bean.WeChat;
import com.sydelix.lcm.store.dena.cn.payment.wechat.WeChatProvider;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnUtil;
import com.sydelix.lcm.store.dena.cn.util.LCMResource;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentPickerActivity extends Activity {

    /**
     * Log tag for every message in this class, which is the simple class name.
     */
    private static final String TAG = PaymentPickerActivity.class.getSimpleName();

    private Activity mActivity;
    private String mDomain;
    private boolean mSandbox;
    private JSONObject mJson;
    /**
     * Looks up layouts and view ids by their string names through LCMResource rather than through
     * a generated resource class; it is set in onCreate only after the purchase JSON parses.
     */
    private LCMResource R;
    /**
     * Read once in onCreate and passed to every notify call, so every outcome of this screen goes
     * to the same listener.
     */
    private OnPurchase mOnPurchase;

    private TextView amount;
    private View dialogView;
    private ImageView close;
    private ImageView alipay;
    private ImageView wechat;
    private TextView alipayTv;
    private TextView wechatTv;

    /**
     * Key of the provider whose purchase was started last. It stays 0 until a click, and because
     * payInsMap only holds keys 1 and 2, a result that arrives before any click matches no
     * provider and is dropped.
     */
    private int mSelectedPayType;

    /**
     * Payment descriptions from the "payway" array, keyed 1 for AliPay and 2 for WeChat. A later
     * entry of the same type replaces an earlier one, and entries of any other type are skipped.
     */
    private Map<Integer, Payment> supportedPayType = new HashMap<Integer, Payment>();

    /**
     * Provider instances built from supportedPayType, with the same keys. They get onCreate,
     * onDestroy and onActivityResult from this activity and are used by the icon click handlers.
     */
    private Map<Integer, PaymentProvider> payInsMap = new HashMap<Integer, PaymentProvider>();


    /**
     * Expects the extras "sandbox", "domain" and "purchaseJson". If the JSON does not parse, the
     * screen finishes and reports a failure with an empty transaction id, and it returns before
     * any view or provider is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DenaStoreCnLog.i(TAG, "onCreate()");
        mActivity = this;
        mOnPurchase = DenaStoreCnProvider.getOnPurchase();
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        mSandbox = extras.getBoolean("sandbox");
        mDomain = extras.getString("domain");
        String jsonStr = extras.getString("purchaseJson");
        DenaStoreCnLog.d(TAG, "mSandbox: " + mSandbox);
        DenaStoreCnLog.d(TAG, "jsonStr: " + jsonStr);
        try {
            mJson = new JSONObject(jsonStr);
        } catch (JSONException e) {
            String errorMsg = "Parse JSONObject from String failure";
            DenaStoreCnLog.e(TAG, errorMsg, e);
            mActivity.finish();
            // mJson could not be parsed, so there is no transaction id to report
            PayTask.getInstance(mActivity).notify("", "", 0, 0, null, DPurchaseResult.D_PURCHASE_FAILURE, mOnPurchase);
            return;
        }

        R = LCMResource.getInstance(this);
        initView();
        // Picks a square side of 80% of the device width, or of the device height in landscape.
        // For example, a reading of 1080 gives width = (int) (1080 * 0.8) = 864, so the dialog is
        // 864 by 864.
        int deviceWidth = DenaStoreCnUtil.getDeviceWidth(mActivity);
        int orientation = DenaStoreCnUtil.getDeviceOrientation(mActivity);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            deviceWidth = DenaStoreCnUtil.getDeviceHeight(mActivity);
        }
        int width = (int) (deviceWidth * 0.8);
        int height = width;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        setContentView(dialogView, layoutParams);
        // Providers are built only for the types found by getSupportedPayment, which runs inside
        // initView. That is why initView must come before this block.
        try {
            if (supportedPayType.containsKey(1)) {
                JSONObject paymentInfo = supportedPayType.get(1).toJSONObject();
                payInsMap.put(1, getPaymentInstance(this, "AliPay", paymentInfo, mSandbox, mDomain));
            }

            if (supportedPayType.containsKey(2)) {
                JSONObject paymentInfo = supportedPayType.get(2).toJSONObject();
                payInsMap.put(2, getPaymentInstance(this, "WeChat", paymentInfo, mSandbox, mDomain));
            }
        } catch (JSONException e) {
            String errorMsg = "Parse payment info which is used by initiation of payment instance error";
            DenaStoreCnLog.e(TAG, errorMsg, e);
            mActivity.finish();
            // Here the transaction id is read from the parsed JSON, which is known to exist at
            // this point, unlike the parse failure above.
            PayTask.getInstance(mActivity).notify(mJson.optString("d_transactionId"), "", 0, 0, null, DPurchaseResult.D_PURCHASE_FAILURE, mOnPurchase);
            mActivity.finish();
        }

        // Each provider gets the activity's onCreate and onDestroy so it can set up and release
        // whatever it needs for this screen.
        if (payInsMap != null && !payInsMap.isEmpty()) {
            for (Map.Entry<Integer, PaymentProvider> entry : payInsMap.entrySet()) {
                entry.getValue().onCreate(this);
            }
        }
    }

    /**
     * Passes onDestroy to every provider in payInsMap so each one can release what it set up in
     * its own onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DenaStoreCnLog.i(TAG, "onDestroy()");
        if (payInsMap != null && !payInsMap.isEmpty()) {
            for (Map.Entry<Integer, PaymentProvider> entry : payInsMap.entrySet()) {
                entry.getValue().onDestroy(this);
            }
        }
    }

    /**
     * Any back key event reports a cancel with the transaction id and no payment details. Then the
     * default handling in super runs, and it returns the result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            PayTask.getInstance(mActivity).notify(mJson.optString("d_transactionId"), "", 0, 0, null, DPurchaseResult.D_PURCHASE_CANCEL, mOnPurchase);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends the result to the provider whose icon was clicked last, which lets a provider finish a
     * flow it started from this activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DenaStoreCnLog.i(TAG, "selectedPayType: " + mSelectedPayType + ". This onActivityResult event will be handled by " + mSelectedPayType);
        if (payInsMap != null && payInsMap.get(mSelectedPayType) != null) {
            payInsMap.get(mSelectedPayType).onActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * Fills supportedPayType first, because the visibility of each icon and label depends on it.
     * Then it inflates the layout by name and wires the close button and the two payment icons.
     * The icons and labels are only made visible here, never hidden, so their starting visibility
     * comes from the layout.
     */
    private void initView() {

        getSupportedPayment();

        dialogView = R.getLayoutForView("dena_store_cn_payment_picker");

        amount = (TextView) dialogView.findViewById((R.getId("dena_store_cn_payment_amount_tv")));
        // Shows the "price" field exactly as given, or an empty string if it is missing.
        amount.setText(mJson.optString("price"));

        alipayTv = (TextView) dialogView.findViewById(R.getId("dena_store_cn_payment_alipay_tv"));
        wechatTv = (TextView) dialogView.findViewById(R.getId("dena_store_cn_payment_wechat_tv"));

        close = (ImageView) dialogView.findViewById(R.getId("close"));

        wechat = (ImageView) dialogView.findViewById(R.getId("wechat"));
        if (supportedPayType.containsKey(2)) {
            wechat.setVisibility(View.VISIBLE);
            wechatTv.setVisibility(View.VISIBLE);
        }

        alipay = (ImageView) dialogView.findViewById(R.getId("alipay"));
        if (supportedPayType.containsKey(1)) {
            alipay.setVisibility(View.VISIBLE);
            alipayTv.setVisibility(View.VISIBLE);
        }

        // Finishes the screen and reports a cancel with no payment details.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
                PayTask.getInstance(mActivity).notify(mJson.optString("d_transactionId"), "", 0, 0, null, DPurchaseResult.D_PURCHASE_CANCEL, mOnPurchase);
            }
        });

        alipay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DenaStoreCnLog.i(TAG, "Selected payType: alipay");

                // Starts the AliPay flow with the whole purchase JSON. This needs key 1 in
                // payInsMap, which onCreate adds whenever AliPay was in the "payway" array.
                payInsMap.get(1).purchase(mActivity, mJson, new PaymentProvider.OnPurchase() {

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        DenaStoreCnLog.e(TAG, "purchase error. \nerrorCode: " + errorCode + "\nerrorMsg: " + errorMsg);
                        Map<String, Object> payInfoMap = new HashMap<String, Object>();
                        payInfoMap.put("errorCode", errorCode);
                        payInfoMap.put("errorMsg", errorMsg);
                        JSONObject payInfo = new JSONObject(payInfoMap);
                        // Error code 1002 is handled as a user cancel: the picker stays open and
                        // nothing is reported, so the user can try again or pick the other method.
                        // Any other code finishes the screen and reports a failure, with the code
                        // and message packed into payInfo.
                        if (errorCode == 1002) {
                            DPurchaseResult intentPurchaseResult = DPurchaseResult.D_PURCHASE_CANCEL;
                            DenaStoreCnLog.w(TAG, "AliPay result: canceled. Do not close picker and do not notify to D-Server");
                        } else {
                            DPurchaseResult intentPurchaseResult = DPurchaseResult.D_PURCHASE_FAILURE;
                            DenaStoreCnLog.w(TAG, "AliPay result: failed. Close picker and return result to LCMSDK");
                            mActivity.finish();
                            PayTask.getInstance(mActivity).notify(
                                    mJson.optString("d_transactionId"),
                                    supportedPayType.get(1).getName(),
                                    supportedPayType.get(1).getType(),
                                    supportedPayType.get(1).getSubtype(),
                                    payInfo,
                                    intentPurchaseResult,
                                    mOnPurchase);
                        }

                    }

                    // On success it reports the provider's response with the AliPay entry's name,
                    // type and subtype.
                    @Override
                    public void onComplete(JSONObject response) {
                        DenaStoreCnLog.d(TAG, "purchase succeed. response=" + response);
                        DenaStoreCnLog.w(TAG, "Purchase by AliPay succeeded, close picker and notify to D-Server");
                        mActivity.finish();
                        PayTask.getInstance(mActivity).notify(
                                mJson.optString("d_transactionId"),
                                supportedPayType.get(1).getName(),
                                supportedPayType.get(1).getType(),
                                supportedPayType.get(1).getSubtype(),
                                response,
                                DPurchaseResult.D_PURCHASE_SUCCESS,
                                mOnPurchase);
                    }
                });
                // Set after purchase() returns, and onActivityResult reads it to find the
                // provider.
                mSelectedPayType = 1;
            }
        });

        wechat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DenaStoreCnLog.i(TAG, "Selected payType: wechat");

                // Same flow as the AliPay handler, but with key 2 in both maps for the WeChat
                // provider and its description.
                payInsMap.get(2).purchase(mActivity, mJson, new PaymentProvider.OnPurchase() {

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        DenaStoreCnLog.e(TAG, "purchase error. \nerrorCode: " + errorCode + "\nerrorMsg: " + errorMsg);
                        Map<String, Object> payInfoMap = new HashMap<String, Object>();
                        payInfoMap.put("errorCode", errorCode);
                        payInfoMap.put("errorMsg", errorMsg);
                        JSONObject payInfo = new JSONObject(payInfoMap);
                        // Same rule as for AliPay: code 1002 keeps the picker open without
                        // reporting, and any other code finishes and reports a failure.
                        if (errorCode == 1002) {
                            DPurchaseResult intentPurchaseResult = DPurchaseResult.D_PURCHASE_CANCEL;
                            DenaStoreCnLog.w(TAG, "WeChat pay result: canceled. Do not close picker and do not notify to D-Server");
                        } else {
                            DPurchaseResult intentPurchaseResult = DPurchaseResult.D_PURCHASE_FAILURE;
                            DenaStoreCnLog.w(TAG, "WeChat pay result: failed. Close picker and notify to D-Server");
                            mActivity.finish();
                            PayTask.getInstance(mActivity).notify(
                                    mJson.optString("d_transactionId"),
                                    supportedPayType.get(2).getName(),
                                    supportedPayType.get(2).getType(),
                                    supportedPayType.get(2).getSubtype(),
                                    payInfo,
                                    intentPurchaseResult,
                                    mOnPurchase);
                        }
                    }

                    @Override
                    public void onComplete(JSONObject response) {
                        DenaStoreCnLog.d(TAG, "purchase succeed. response=" + response);
                        DenaStoreCnLog.w(TAG, "Purchase by WeChat succeeded, close picker and return result to LCMSDK");
                        mActivity.finish();
                        PayTask.getInstance(mActivity).notify(
                                mJson.optString("d_transactionId"),
                                supportedPayType.get(2).getName(),
                                supportedPayType.get(2).getType(),
                                supportedPayType.get(2).getSubtype(),
                                response,
                                DPurchaseResult.D_PURCHASE_SUCCESS,
                                mOnPurchase);
                    }
                });
                // Makes onActivityResult send later results to the WeChat provider.
                mSelectedPayType = 2;
            }

        });

    }

    /**
     * Turns each object in the "payway" array into an AliPay or WeChat description, copying name,
     * type, subtype, priority and params. Missing fields fall back to the optX defaults, 0 or an
     * empty string. If the array is absent, nothing is added and both icons keep their layout
     * visibility.
     */
    private void getSupportedPayment() {
        JSONArray paymentArr = mJson.optJSONArray("payway");
        DenaStoreCnLog.d(TAG, "paymentArr:" + paymentArr);
        if (paymentArr != null) {
            for (int i = 0; i < paymentArr.length(); i++) {
                try {
                    JSONObject payJson = (JSONObject) paymentArr.get(i);
                    if (payJson.optInt("type") == 1) {
                        AliPay payment = new AliPay();
                        payment.setName(payJson.optString("name"));
                        payment.setType(payJson.optInt("type"));
                        payment.setSubtype(payJson.optInt("subtype"));
                        payment.setPriority(payJson.optInt("priority"));
                        JSONObject params = payJson.optJSONObject("params");
                        payment.setParams(params);
                        supportedPayType.put(1, payment);
                    } else if (payJson.optInt("type") == 2) {
                        WeChat payment = new WeChat();
                        payment.setName(payJson.optString("name"));
                        payment.setType(payJson.optInt("type"));
                        payment.setSubtype(payJson.optInt("subtype"));
                        payment.setPriority(payJson.optInt("priority"));
                        JSONObject params = payJson.optJSONObject("params");
                        payment.setParams(params);
                        supportedPayType.put(2, payment);
                    }
                } catch (JSONException e) {
                    String errorMsg = "Parse supported payment array error";
                    DenaStoreCnLog.e(TAG, errorMsg, e);
                    mActivity.finish();
                    PayTask.getInstance(mActivity).notify(
                            mJson.optString("d_transactionId"),
                            "",
                            0,
                            0,
                            null,
                            DPurchaseResult.D_PURCHASE_FAILURE,
                            mOnPurchase);
                }
            }
        }
    }

    /**
     * Throws IllegalArgumentException if the activity, payType, paymentInfo or domain is null or
     * empty. For a payType other than "AliPay" or "WeChat" it returns null.
     */
    private PaymentProvider getPaymentInstance(Activity activity, String payType, JSONObject paymentInfo, boolean sandbox, String domain) throws IllegalArgumentException {
        if (payType == null || "".equals(payType) || activity == null || paymentInfo == null || "".equals(domain) || domain == null) {
            String msg = "activity & payType & paymentInfo & domain can not be null";
            DenaStoreCnLog.e(TAG, msg);
            throw new IllegalArgumentException(msg);
        }
        PaymentProvider provider = null;
        if ("AliPay".equals(payType)) {
            provider = new AliPayProvider(activity, paymentInfo, sandbox, domain);
        } else if ("WeChat".equals(payType)) {
            provider = new WeChatProvider(activity, paymentInfo, sandbox, domain);
        }
        return provider;
    }
}
