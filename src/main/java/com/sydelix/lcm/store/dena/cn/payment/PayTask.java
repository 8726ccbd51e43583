/*
 * Sends the two payment calls to the store server through the shared Volley queue and reports the
 * outcome through callbacks. getPurchaseInfo posts the transaction id, payway type and subtype
 * together with the caller's payInfo. It passes either the raw response or a wrapped DStoreError
 * to OnGetPurchaseInfo. notify posts the final result, then turns that result into an OnPurchase
 * call carrying the posted JSON. Each instance is bound to the activity used for the URLs and the
 * request queue.
 */
package com.sydelix.lcm.store.dena.cn.payment;

import android.app.Activity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.OnPurchase;
import com.sydelix.lcm.store.dena.cn.http.LCMJsonObjectRequest;
import com.sydelix.lcm.store.dena.cn.http.VolleyManager;
import com.sydelix.lcm.store.dena.cn.util.DStoreError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * D-Store payment requests: the payment order of one payway (getPurchaseInfo) and the result of
 * the purchase (notify), which is then handed on to the caller's OnPurchase.
 */
public class PayTask {

    private static final String TAG = PayTask.class.getSimpleName();

    /**
     * Error codes handed to OnPurchase.onError: 1002 is a cancel, 1001 a failure.
     */
    private static final int ERROR_CODE_FAILURE = 1001;
    private static final int ERROR_CODE_CANCEL = 1002;

    private Activity mActivity;

    private static PayTask mInstance;

    private PayTask(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Each call builds a new instance for the given activity and stores it in mInstance, so an
     * earlier PayTask is never reused.
     */
    public static PayTask getInstance(Activity activity) {
        mInstance = new PayTask(activity);
        return mInstance;
    }

    public interface OnGetPurchaseInfo {
        void onSuccess(JSONObject response);

        void onError(DStoreError dStoreError);
    }

    // 获取支付订单信息
    public void getPurchaseInfo(String type, String subtype, JSONObject purchaseJson, JSONObject payInfo,
                                final OnGetPurchaseInfo onGetPurchaseInfo) {
        String api = PayApiConst.getPurchaseInfoApi(mActivity);
        Map<String, Object> params = new HashMap<String, Object>();
        // The transaction id is taken from the caller's purchase JSON. org.json's optString gives
        // an empty string when the key is absent, and the request is still sent.
        params.put("d_transactionId", purchaseJson.optString("d_transactionId"));
        params.put("type", type);
        params.put("subtype", subtype);
        params.put("payInfo", payInfo);
        // new JSONObject(Map) nests payInfo as an object, so the body reads {d_transactionId,
        // type, subtype, payInfo:{...}}.
        JSONObject json = new JSONObject(params);
        DenaStoreCnLog.d(TAG, "getPurchaseInfo: " + json);

        LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, api,
                json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DenaStoreCnLog.i(TAG, "getPurchaseInfo success.");
                onGetPurchaseInfo.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DenaStoreCnLog.e(TAG, "getPurchaseInfo error", error);
                // Every network or HTTP error is reported with the PAYMENT_GET_PURCHASE_INFO_ERROR
                // type, wrapping Volley's error.
                onGetPurchaseInfo.onError(new DStoreError(error, DStoreError.DErrorType.PAYMENT_GET_PURCHASE_INFO_ERROR));
            }
        });
        VolleyManager.getInstance(mActivity).onRunHttp(request);
    }

    // 通知支付结果. The result goes on to onPurchase once the D-Store has answered, whatever it
    // answered: success as onComplete, cancel as onError(1002), failure as onError(1001), each
    // with the JSON of the payment (as text for onError).
    public void notify(final String dTransactionId, final String payName, final int type, final int subtype,
                       final JSONObject payInfo, final DPurchaseResult result, final OnPurchase onPurchase) {
        String api = PayApiConst.getNotifyApi(mActivity);
        // Final so that both listeners can hand the same posted body on to the caller.
        final JSONObject json = new JSONObject();
        try {
            json.put("d_transactionId", dTransactionId);
            json.put("payType", payName);
            json.put("type", type);
            json.put("subtype", subtype);
            json.put("payInfo", payInfo);
            // Sent as the enum constant's name, for example D_PURCHASE_CANCEL.
            json.put("result", result.name());
        } catch (JSONException e) {
            DenaStoreCnLog.e(TAG, "Error generate notify params.", e);
        }
        DenaStoreCnLog.d(TAG, "notify: " + json);

        LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, api,
                json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DenaStoreCnLog.i(TAG, "notify success. response=" + response);
                callback(json, result, onPurchase);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DenaStoreCnLog.e(TAG, "notify error", error);
                // A failed notify is only logged; the caller gets the same callback it would get
                // after a successful one.
                callback(json, result, onPurchase);
            }
        });
        VolleyManager.getInstance(mActivity).onRunHttp(request);
    }

    private void callback(JSONObject json, DPurchaseResult result, OnPurchase onPurchase) {
        // D_PURCHASE_FAILURE falls to the default branch. For example, a cancel of transaction t1
        // reaches onError(1002, "{\"d_transactionId\":\"t1\",...}").
        switch (result) {
            case D_PURCHASE_SUCCESS:
                onPurchase.onComplete(json);
                break;
            case D_PURCHASE_CANCEL:
                onPurchase.onError(ERROR_CODE_CANCEL, json.toString());
                break;
            default:
                onPurchase.onError(ERROR_CODE_FAILURE, json.toString());
                break;
        }
    }
}
