/*
 * Client for the bank endpoints: each public call builds its URL through getApi, wraps a JSON body
 * in an LCMJsonObjectRequest, hands it to VolleyManager and reports back through that call's own
 * listener interface. When the domain is empty, getApi throws, and the call reports the error to
 * the listener at once, before returning, with no request sent. Purchase tracking runs on a second
 * path: trackOnGoingPurchase wraps one step as JSON and sends it through track with isLocal false.
 * A failed send stores the step in preferences under the current user's key, and a later track
 * call with isLocal true sends the stored set and clears it on success.
 */
package com.sydelix.lcm.sdk.bank;

import android.content.Context;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.common.BaseApiConst;
import com.sydelix.lcm.common.PreferencesUtils;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.http.LCMJsonObjectRequest;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMError.ErrorType;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bank task: VC bundle list, orders, notify, balance, recovery and purchase tracking on the L
 * server.
 */
public class LCMBankTask {

    private static final String TAG = LCMBankTask.class.getSimpleName();

    /**
     * Prefix of the preferences key that keeps the tracks which could not be sent, per lid (e.g.
     * "lcm_track12345"). LCMSDK resends them after login.
     */
    private static final String LOCAL_TRACK_PREFIX = "lcm_track";

    private Context mContext;
    private static LCMBankTask mInstance;

    public interface OnGetVCBundles {
        void onComplete(List<VCBundle> bundles);

        void onError(LCMError error);
    }

    public interface OnCreateOrder {
        void onComplete(JSONObject response);

        void onError(LCMError error);
    }

    public interface OnNotifyListener {
        void onComplete(int paidBalance, int freeBalance, String orderStatus, String memo);

        void onError(LCMError error);
    }

    public interface OnRecovery {
        void onComplete(JSONObject response);

        /**
         * Unlike the other listeners, this one gets its error as plain text rather than as an
         * LCMError.
         */
        void onError(String errorMsg);
    }

    public interface OnGetBalance {
        void onComplete(int paidBalance, int freeBalance, String currency);

        void onError(LCMError error);
    }

    private LCMBankTask(Context context) {
        mContext = context;
    }

    /**
     * Return an instance of LCMBankTask
     *
     * @param context Context This is the instance to Application or Activity context.
     * @return Instance of the LCMBankTask.
     */
    public static LCMBankTask getInstance(Context context) {
        // The context is kept only when the instance is first created; later calls return that
        // instance and ignore the context they pass.
        if (mInstance == null) {
            mInstance = new LCMBankTask(context);
        }
        return mInstance;
    }

    /**
     * Appends the path to the configured domain, e.g. domain D and "/bank/balance" give D +
     * "/bank/balance". An empty domain raises LCMException, which each caller catches and turns
     * into its own listener error.
     */
    private static String getApi(String path) throws LCMException {
        if (Utils.isEmpty(BaseApiConst.getDomain())) {
            throw new LCMException("domain is null");
        }
        return BaseApiConst.getDomain() + path;
    }

    /**
     * 获取VC商品列表
     */
    public void getVCBundles(final OnGetVCBundles listener) {
        try {
            String baseUrl = getApi("/bank/vcbundle/list");
            LCMLog.i(TAG, "getVCBundles url: " + baseUrl);
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Method.GET, baseUrl, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LCMLog.i(TAG, "getVCBundles response:" + response);
                            List<VCBundle> bundles = new ArrayList<VCBundle>();
                            try {
                                // getJSONArray throws when "vcBundles" is missing or not an array,
                                // so that case reports an error; an empty array instead reaches
                                // onComplete with an empty list.
                                JSONArray array = response.getJSONArray("vcBundles");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jo = array.getJSONObject(i);
                                    // Fields are read with opt methods, so a missing field becomes
                                    // an empty string, 0 for value, or NaN for price, and the
                                    // bundle is still added.
                                    bundles.add(new VCBundle(jo.optString("sku"), jo.optString("itemName"),
                                            jo.optString("bundleDesc"), jo.optString("priceTier"), jo.optInt("value"),
                                            jo.optString("displayPrice"), jo.optDouble("price"), jo.optString("currency")));
                                }
                            } catch (JSONException e) {
                                LCMLog.e(TAG, "getVCBundles json error", e);
                                listener.onError(new LCMError(ErrorType.BANK_GET_VCBUNDLE_ERROR));
                                // The return keeps onComplete from also running after the error
                                // has been reported.
                                return;
                            }
                            listener.onComplete(bundles);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(TAG, "getVCBundles error", error);
                            listener.onError(new LCMError(error, ErrorType.BANK_GET_VCBUNDLE_ERROR));
                        }
                    });
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (LCMException e) {
            LCMLog.e(TAG, "getVCBundles failed", e);
            // No network response exists on this path, so the LCMError carries only the error
            // type.
            listener.onError(new LCMError(ErrorType.BANK_GET_VCBUNDLE_ERROR));
        }
    }

    /**
     * 创建订单. The response carries transactionId, pollTimes, pollInterval (seconds), lidWhite
     * and purchaseInfo.
     */
    public void createOrder(String sku, String quantity, String memo, final OnCreateOrder listener) {
        try {
            String baseUrl = getApi("/bank/order/create");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("sku", sku);
            params.put("quantity", quantity);
            params.put("memo", memo);
            JSONObject jsonParams = new JSONObject(params);
            LCMLog.i(TAG, "createOrder url: " + baseUrl + ", params: " + jsonParams);
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Method.POST, baseUrl, jsonParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LCMLog.i(TAG, "createOrder response:" + response);
                            // The raw response is passed on unchanged; reading transactionId, the
                            // poll fields and purchaseInfo is left to the caller.
                            listener.onComplete(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(TAG, "createOrder error", error);
                            listener.onError(new LCMError(error, ErrorType.BANK_CREATE_ORDER_ERROR));
                        }
                    });
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (LCMException e) {
            LCMLog.e(TAG, "createOrder failed", e);
            listener.onError(new LCMError(ErrorType.BANK_CREATE_ORDER_ERROR));
        }
    }

    /**
     * 通知服务器此交易情况
     *
     * @param status  客户端支付状态 0 success, 1 failure, 2 cancel
     * @param payInfo the store's result, or null when the store was skipped
     */
    public void notify(String transactionId, int status, JSONObject payInfo, final OnNotifyListener listener) {
        try {
            String baseUrl = getApi("/bank/order/notify");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("transactionId", transactionId);
            // The status int is boxed and sent as a JSON number.
            params.put("status", status);
            params.put("payInfo", payInfo);
            JSONObject jsonParams = new JSONObject(params);
            LCMLog.i(TAG, "notify url: " + baseUrl + ", params: " + jsonParams);
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Method.POST, baseUrl, jsonParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LCMLog.i(TAG, "notify response:" + response);
                            // Missing fields arrive as 0 balances and empty strings, so a response
                            // without them still counts as complete.
                            listener.onComplete(response.optInt("paidBalance"), response.optInt("freeBalance"),
                                    response.optString("orderStatus"), response.optString("memo"));
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(TAG, "notify error", error);
                            listener.onError(new LCMError(error, ErrorType.BANK_NOTIFY_ERROR));
                        }
                    });
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (LCMException e) {
            LCMLog.e(TAG, "notify failed", e);
            listener.onError(new LCMError(ErrorType.BANK_NOTIFY_ERROR));
        }
    }

    /**
     * 查询当前余额
     */
    public void getBalance(final OnGetBalance listener) {
        try {
            String baseUrl = getApi("/bank/balance");
            LCMLog.i(TAG, "getBalance url: " + baseUrl);
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Method.GET, baseUrl, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LCMLog.i(TAG, "getBalance response:" + response);
                            // As in notify, absent balances become 0 and an absent currency
                            // becomes an empty string.
                            listener.onComplete(response.optInt("paidBalance"), response.optInt("freeBalance"),
                                    response.optString("currency"));
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(TAG, "getBalance error", error);
                            listener.onError(new LCMError(error, ErrorType.BANK_GET_CURRENT_BALANCE_ERROR));
                        }
                    });
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (LCMException e) {
            LCMLog.e(TAG, "getBalance failed", e);
            listener.onError(new LCMError(ErrorType.BANK_GET_CURRENT_BALANCE_ERROR));
        }
    }

    /**
     * 补单: sends {"recoveryList":[{"transactionId","payInfo"}...]} as it is.
     */
    public void recovery(JSONObject recoveryJson, final OnRecovery listener) {
        try {
            String baseUrl = getApi("/bank/recovery");
            LCMLog.i(TAG, "recovery url: " + baseUrl + ", params: " + recoveryJson);
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Method.POST, baseUrl, recoveryJson,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LCMLog.i(TAG, "recovery response:" + response);
                            listener.onComplete(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(TAG, "recovery error", error);
                            // Errors are turned into text by Utils.getErrorMsgFromVolleyError,
                            // matching the String type of OnRecovery.onError.
                            listener.onError(Utils.getErrorMsgFromVolleyError(error));
                        }
                    });
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (LCMException e) {
            LCMLog.e(TAG, "recovery failed", e);
            // On this path the message is the one getApi throws, "domain is null".
            listener.onError(e.getMessage());
        }
    }

    /**
     * Tracks one step of the purchase in progress ("L-createOrder", "Store-purchase", "L-notify").
     * A track that cannot be sent is kept locally and resent after the next login.
     */
    public void trackOnGoingPurchase(String step, String errorMsg, String transactionId, JSONObject info) {
        try {
            JSONObject track = new JSONObject();
            track.put("step", step);
            track.put("errorMsg", errorMsg);
            track.put("transactionId", transactionId);
            track.put("info", info);
            // Client clock time in epoch milliseconds, taken when the track is built rather than
            // when it is sent.
            track.put("time", System.currentTimeMillis());
            Set<String> set = new HashSet<String>();
            // A one-element set lets a new track share the path used for stored ones; track then
            // stores it if it cannot be sent.
            set.add(track.toString());
            track(false, set);
        } catch (JSONException e) {
            // A JSON error here drops the step: it is neither sent nor stored.
            LCMLog.e(TAG, "trackOnGoingPurchase json error", e);
        }
    }

    /**
     * Sends tracks to the server.
     *
     * @param isLocal true when the tracks are the ones kept locally: they are removed once sent.
     *                false for new tracks: they are kept locally when they cannot be sent.
     * @param tracks  JSON texts of the tracks
     */
    public void track(final boolean isLocal, final Set<String> tracks) {
        // The user is read once, before the request, so both callbacks clear or store tracks under
        // the user who was current when the request was made, even if the login changes while it
        // runs.
        final User user = LCMSDK.getCurrentUser();
        try {
            String baseUrl = getApi("/bank/track");
            JSONArray array = new JSONArray();
            // Each stored string is parsed back into JSON; one entry that does not parse throws
            // JSONException, which ends the call at the catch below with only a log line and no
            // request or storage.
            for (String str : tracks) {
                array.put(new JSONObject(str));
            }
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("tracks", array);
            LCMLog.i(TAG, "track url: " + baseUrl + ", params: " + jsonParams);
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Method.POST, baseUrl, jsonParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LCMLog.i(TAG, "track response:" + response);
                            // Only stored tracks need clearing on success, done by writing null
                            // under that user's key; new tracks were never stored. Without a user
                            // there is no key to clear.
                            if (isLocal && user != null) {
                                new PreferencesUtils(mContext).setCommonStringSet(LOCAL_TRACK_PREFIX + user.getUserId(), null);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(TAG, "track error", error);
                            // Stored tracks that fail again are left where they are rather than
                            // written a second time; only new tracks are added to storage.
                            if (!isLocal) {
                                storeLocalTracks(user, tracks);
                            }
                        }
                    });
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (LCMException e) {
            LCMLog.e(TAG, "track failed", e);
            // A missing domain also keeps new tracks for a later retry, as a network failure does.
            if (!isLocal) {
                storeLocalTracks(user, tracks);
            }
        } catch (JSONException e) {
            LCMLog.e(TAG, "track json error", e);
        }
    }

    /**
     * Merges tracks into the set kept under the user's key, e.g. stored {a} plus new {b} gives {a,
     * b}; because it is a set, an identical JSON string is kept once. Without a user there is no
     * key, so the tracks are discarded.
     */
    private void storeLocalTracks(User user, Set<String> tracks) {
        if (user == null) {
            LCMLog.w(TAG, "No user, tracks are dropped");
            return;
        }
        PreferencesUtils pUtil = new PreferencesUtils(mContext);
        String name = LOCAL_TRACK_PREFIX + user.getUserId();
        // A new HashSet is filled and written back instead of adding to the set that was read, so
        // the object returned by getCommonStringSet is not changed.
        Set<String> set = new HashSet<String>();
        Set<String> saved = pUtil.getCommonStringSet(name);
        // The null check covers a key under which nothing has been stored yet.
        if (saved != null) {
            set.addAll(saved);
        }
        set.addAll(tracks);
        pUtil.setCommonStringSet(name, set);
    }
}
