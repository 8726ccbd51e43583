/*
 * Models one purchasable virtual-currency bundle and runs its whole purchase flow. getAsList
 * fetches the bundle list through LCMBankTask. purchase asks the server to create an order. When
 * the environment is sandbox or the user is whitelisted, it skips straight to doNotify; otherwise
 * doPurchase first runs the store flow. doNotify reports the client result to the server and turns
 * the client status plus the server order status into a single WalletCallback result. It retries
 * through recallIfNecessary_DoNotify until pollTimes attempts are used. purchase must run first,
 * because it sets mApplication, storeInfoMap and ignoreRealPurchase, which the later steps read;
 * polledTimes is shared by all notify attempts of one purchase.
 */
package com.sydelix.lcm.sdk.bank;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.advertisementprovider.AdvertisementProvider;
import com.sydelix.lcm.common.PreferencesUtils;
import com.sydelix.lcm.common.TimerManager;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.sdk.HostConfig;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMError.ErrorType;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.bank.LCMBankTask.OnCreateOrder;
import com.sydelix.lcm.sdk.bank.LCMBankTask.OnGetVCBundles;
import com.sydelix.lcm.sdk.bank.LCMBankTask.OnNotifyListener;
import com.sydelix.lcm.sdk.bank.Wallet.WalletCallback;
import com.sydelix.lcm.store.StoreProvider;
import com.sydelix.lcm.store.StoreProvider.OnPurchase;
import com.sydelix.lcm.store.StoreProviderException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <strong>Virtual Currency Bundle</strong>
 * <p>
 * An object of VCBundle contains the following attributes:<br/>
 * <p>01\tsku<br/>
 * The unique key of a VC purchase item. Invoke getSku() to get the value.<br/>
 * <p>02\titemName<br/>
 * The product name. Invoke getItemName() to get the value.<br/>
 * <p>03\tbundleDesc<br/>
 * The product description. Invoke getBundleDesc() to get the value.<br/>
 * <p>04\tpriceTier<br/>
 * Invoke getPriceTier() to get the value.<br/>
 * <p>05\tvalue<br/>
 * The number of VC it has. Invoke getValue() to get the value.<br/>
 * <p>06\tdisplayPrice<br/>
 * The price string for display. Invoke getDisplayPrice() to get the value.<br/>
 * <p>07\tprice<br/>
 * The price number. Invoke getPrice() to get the value.<br/>
 * <p>08\tcurrency<br/>
 * The currency code. Invoke getCurrency() to get the value.<br/>
 */
public class VCBundle {

    /**
     * Log tag used by every log call in this class, so all purchase-flow output can be filtered
     * under the simple class name.
     */
    public static final String TAG = VCBundle.class.getSimpleName();

    /**
     * Client-side purchase states passed to the server's notify call and used to pick the branch
     * in doNotify. genFinalNotifyErrorCode also uses them as the leading digit of error codes,
     * which matches the leading digit of the orderStatus strings checked in each branch (0200,
     * 1200, 2200).
     */
    public static final int PURCHASE_STATE_SUCCESS = 0;
    public static final int PURCHASE_STATE_FAILURE = 1;
    public static final int PURCHASE_STATE_CANCEL = 2;

    /**
     * Set only by purchase from the activity's Application; the createOrder callback reads the
     * sandbox flag from it, so it must be assigned before the order is created.
     */
    private LCMApplication mApplication;

    /**
     * Written once per purchase in the createOrder callback as sandbox OR whitelisted. The store
     * callbacks in doPurchase read this field, while doNotify receives it as a parameter. When
     * true, no store purchase happens and no advertisement tracking is sent.
     */
    private boolean ignoreRealPurchase;

    /**
     * The descriptive fields below are assigned only by the constructor and never changed
     * afterwards, so a bundle's data stays as the server list delivered it.
     */
    private String sku;
    private String itemName;
    private String bundleDesc;
    private String priceTier;
    private int value;
    private String displayPrice;
    private double price;
    private String currency;

    /**
     * Store configuration copied from the application in purchase. Its "apiProvider" entry is
     * written as storeType into every tracking record, and the whole map is handed to
     * StoreProvider.getInstance to choose the store.
     */
    Map<String, String> storeInfoMap;
    /**
     * Counts notify attempts for the purchase in progress. doNotify increments it before each
     * request, so the first attempt sees 1, and recallIfNecessary_DoNotify compares it with
     * pollTimes. Every terminal outcome resets it to 0, so the next purchase on the same object
     * starts counting afresh.
     */
    private int polledTimes = 0;

    /**
     * Stores every argument exactly as given with no validation; null strings or a zero price are
     * kept and later sent as-is to the store and the tracking payloads.
     */
    public VCBundle(String sku, String itemName, String bundleDesc,
                    String priceTier, int value, String displayPrice, double price,
                    String currency) {
        this.sku = sku;
        this.itemName = itemName;
        this.bundleDesc = bundleDesc;
        this.priceTier = priceTier;
        this.value = value;
        this.displayPrice = displayPrice;
        this.price = price;
        this.currency = currency;
    }

    /**
     * This method returns a list of {@link VCBundle} object, which
     * represents the VC purchase item list.
     *
     * @param activity The Activity instance of the client call.
     * @param callback A callback to return result.
     */
    public static void getAsList(Activity activity,
                                 final VCBundleCallback callback) {
        LCMLog.d(TAG, "Invoke getAsList()");
        // With a null activity or callback nothing is requested. A non-null callback still gets
        // PARAMETER_ERROR, while a null callback only produces a log line, since there is nothing
        // to report to.
        if (activity == null || callback == null) {
            LCMLog.e(TAG, "activity & callback could not be null");
            if (callback != null) {
                callback.onComplete(null, new LCMError(ErrorType.PARAMETER_ERROR));
            }
            return;
        }
        // The list comes from the LCMBankTask instance for this activity. This method only logs
        // the result and hands it to the caller unchanged, so ordering and filtering are decided
        // there.
        LCMBankTask.getInstance(activity).getVCBundles(new OnGetVCBundles() {
            @Override
            public void onComplete(List<VCBundle> bundles) {
                // Each bundle is logged through toString between START and END markers before the
                // caller sees the list.
                LCMLog.d(TAG,
                        "getAsList success. Bundle list size :"
                                + bundles.size());
                LCMLog.d(TAG,
                        "====================== bundles START ======================");
                for (VCBundle cell : bundles) {
                    LCMLog.d(TAG, "bundle: " + cell);
                }
                LCMLog.d(TAG,
                        "====================== bundles END ======================");
                // Success always passes a null error, so callers can branch on which of the two
                // arguments is non-null.
                callback.onComplete(bundles, null);
            }

            @Override
            public void onError(LCMError error) {
                LCMLog.e(TAG, "getAsList error. errorMsg="
                        + error.getErrorMsg());
                // Failure passes a null list with the error from LCMBankTask, unchanged.
                callback.onComplete(null, error);
            }
        });
    }

    /**
     * purchase.<br/>
     * 支付
     *
     * @param activity 当前Activity <br/>
     *                 The Activity instance of the client call.
     * @param memo     当前支付备注 <br/>
     *                 The memo of this operation.
     * @param callback 结果回调 <br/>
     *                 A callback to return result.
     */
    public void purchase(final Activity activity, final String memo,
                         final WalletCallback callback) {
        LCMLog.d(TAG, "Invoke purchase()");
        // Same guard as getAsList. The callback gets four nulls except for a PARAMETER_ERROR, and
        // no order is created.
        if (activity == null || callback == null) {
            LCMLog.e(TAG, "activity & callback could not be null");
            if (callback != null) {
                callback.onComplete(null, null, null,
                        new LCMError(ErrorType.PARAMETER_ERROR));
            }
            return;
        }

        // The cast requires the host app's Application to be an LCMApplication. Both fields are
        // assigned here, before createOrder, because its asynchronous callbacks read them.
        mApplication = (LCMApplication) activity.getApplication();
        storeInfoMap = mApplication.getStoreInfoMap();

        //Create order and make purchase
        LCMBankTask.getInstance(activity).createOrder(
                getSku(),
                String.valueOf(1),
                memo,
                new OnCreateOrder() {
                    @Override
                    public void onComplete(JSONObject res) {
                        // Values are read with opt calls, so missing keys fall back to defaults
                        // instead of throwing. With pollTimes defaulting to 0, the first notify
                        // that needs a retry finds polledTimes 1 >= 0 and reports the final error
                        // at once.
                        String transactionId = res.optString("transactionId");
                        int pollTimes = res.optInt("pollTimes", 0);
                        int pollInterval = res.optInt("pollInterval", 0);
                        // Only an integer 1 under lidWhite marks the user as whitelisted; a
                        // missing key or any other number leaves isWhite false.
                        boolean isWhite = res.optInt("lidWhite", 0) == 1;
                        // May be null when the response has no purchaseInfo object. It is passed
                        // on to the store payload and the tracking record as it is.
                        JSONObject purchaseInfo = res.optJSONObject("purchaseInfo");

                        //Change pollInterval unit from seconds to milliseconds.
                        pollInterval = res.optInt("pollInterval", 0) * 1000;
                        // The server gives the interval in seconds, and recallIfNecessary_DoNotify
                        // compares it with elapsed milliseconds. For example, a pollInterval of 3
                        // becomes 3000 ms, and a missing value becomes 0, which makes every retry
                        // fire immediately.
                        LCMLog.d(TAG, "Convert seconds-measured pollInterval into milliseconds-measured pollInterval. pollInterval=" + pollInterval);
                        try {
                            boolean isSandbox = mApplication.getSandbox();

                            // Stored in the field, not only a local, because the store callbacks
                            // in doPurchase and the tracking in the finally block read it later.
                            ignoreRealPurchase = isSandbox || isWhite;
                            LCMLog.d(TAG, "isSandbox: " + isSandbox);
                            LCMLog.d(TAG, "isWhite: " + isWhite);
                            LCMLog.d(TAG, "ignoreRealPurchase: " + ignoreRealPurchase);

                            if (ignoreRealPurchase) { //若是沙盒环境或白名单用户，则跳过真实支付
                                LCMLog.e(TAG, "Current environment is sandbox or lid is in white list, do not run real purchasing flow!");
                                // The skip path reports a client success with a null store
                                // response and quantity 1, so the server's orderStatus alone
                                // decides the outcome. Because the response is null, the payType
                                // in the later payInfo is null too.
                                doNotify(activity, callback, transactionId, PURCHASE_STATE_SUCCESS, null, //errorTypeOfStorePurchase不关心
                                        pollTimes, pollInterval, null, 1, ignoreRealPurchase);
                            } else {//若非沙盒且非白名单，则需执行真实支付
                                // Only the real path opens the store; quantity is fixed at 1 here
                                // as well.
                                doPurchase(activity, callback, storeInfoMap, transactionId, purchaseInfo, pollTimes,
                                        pollInterval, 1);
                            }
                        } catch (Exception e) {
                            // Exceptions thrown synchronously by doPurchase, such as JSON,
                            // illegal-argument or store-provider errors, become
                            // BANK_CREATE_ORDER_ERROR for the caller. Asynchronous store results
                            // do not come through here.
                            LCMLog.e(TAG, e.getMessage(), e);
                            callback.onComplete(null, null, null, new LCMError(ErrorType.BANK_CREATE_ORDER_ERROR));
                        } finally {
                            // The finally block records the created order on both the normal and
                            // the exception path, after the purchase or notify has already been
                            // launched. pollInterval is logged here in milliseconds.
                            try {
                                JSONObject info = new JSONObject();
                                info.put("storeType", storeInfoMap.get("apiProvider"));
                                info.put("pollTimes", pollTimes);
                                info.put("pollInterval", pollInterval);
                                info.put("ignoreRealPurchase", ignoreRealPurchase);
                                info.put("sku", getSku());
                                info.put("quantity", 1);
                                info.put("memo", memo);
                                info.put("purchaseInfo", purchaseInfo);
                                LCMBankTask.getInstance(activity).trackOnGoingPurchase("L-createOrder", null, transactionId, info);
                            } catch (JSONException e) {
                                LCMLog.e(TAG, "Track order status failed", e);
                            }
                        }
                    }

                    @Override
                    public void onError(LCMError error) {
                        // Order creation failed, so no purchase or notify follows. The attempt is
                        // tracked with an empty transactionId, since no order exists, and only
                        // then reported to the caller.
                        String errorMsg = error.getErrorMsg();
                        LCMLog.e(TAG, "createOrder error. errorMsg="
                                + errorMsg);

                        try {
                            JSONObject info = new JSONObject();
                            info.put("storeType", storeInfoMap.get("apiProvider"));
                            info.put("sku", getSku());
                            info.put("quantity", 1);
                            info.put("memo", memo);
                            LCMBankTask.getInstance(activity)
                                    .trackOnGoingPurchase("L-createOrder", errorMsg, "", info);
                        } catch (JSONException e) {
                            LCMLog.e(TAG, "Track order status failed", e);
                        }

                        // Hands the LCMBankTask error to the caller unchanged, with no wallet,
                        // payInfo or memo.
                        callback.onComplete(null, null, null, error);
                    }
                });
    }

    /**
     * 真正执行支付
     */
    private void doPurchase(final Activity activity, final WalletCallback callback, final Map<String, String> storeInfoMap,
                            final String transactionId,
                            JSONObject purchaseInfo, final int pollTimes, final int pollInterval, final int bundleNum)
            throws JSONException, IllegalArgumentException, StoreProviderException {

        LCMLog.d(TAG, "Begin to invoke real purchase, set mBlockResume to 'TRUE'");
        // Set before the store flow opens. It is cleared in both store callbacks, and when no store
        // provider can be had, before doNotify runs.
        LCMSDK.shouldBlockResume(true);

        // Payload for the store purchase. The transactionId goes in twice, once as transactionId
        // and once as developerPayLoad, and purchaseInfo from createOrder is passed through,
        // possibly as null.
        JSONObject jo = new JSONObject();
        jo.put("transactionId", transactionId);
        jo.put("sku", getSku());
        jo.put("price", getPrice());
        jo.put("description", getBundleDesc());
        jo.put("itemName", getItemName());
        jo.put("currency", getCurrency());
        jo.put("developerPayLoad", transactionId);
        jo.put("purchaseInfo", purchaseInfo);

        try {
            // The store is chosen from storeInfoMap and the host domain. An LCMException from
            // getInstance or purchase is handled by the catch below, which still notifies the
            // server with a failure state.
            StoreProvider storeProvider = StoreProvider.getInstance(activity, storeInfoMap, HostConfig.getInstance().getDomain());
            storeProvider.purchase(activity, jo, new OnPurchase() {
                @Override
                public void onComplete(JSONObject res) {
                    // The store's result object becomes the response sent to notify. Its payType
                    // later goes to the caller in payInfo on a 0200 outcome.
                    LCMLog.d(TAG, "Purchase success. response:"
                            + res.toString());
                    LCMLog.d(TAG, "Retrieve purchase success response, set mBlockResume to 'FALSE'");
                    LCMSDK.shouldBlockResume(false);
                    doNotify(activity, callback, transactionId, PURCHASE_STATE_SUCCESS, null, //errorTypeOfStorePurchase不关心
                            pollTimes, pollInterval, res, bundleNum, ignoreRealPurchase);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    LCMLog.e(TAG, "Purchase failed/canceled. errorCode: "
                            + errorCode + "; errorMsg: " + errorMsg);
                    // Store error code 1002 is the only one treated as a cancellation; every other
                    // code counts as a failure.
                    String msg = errorCode == 1002 ? "Retrieve purchase CANCELED response" : "Retrieve purchase FAILED response";
                    LCMLog.d(TAG, msg + ", set mBlockResume to 'FALSE'");
                    LCMSDK.shouldBlockResume(false);

                    JSONObject finalErrorJson = new JSONObject();
                    try {
                        // The store error message is sent to the server as JSON when it parses.
                        // Otherwise the empty object created above is sent, for example when the
                        // message is plain text.
                        finalErrorJson = new JSONObject(errorMsg);
                    } catch (Exception e) {
                        LCMLog.w(TAG, "Parse errorMsg to JSONObject error(purchase maybe canceled by user),invoke 'notify()' without passing 'type' and 'subtype'.");
                    }
                    // The mapping follows the code: 1002 gives CANCEL with PURCHASE_CANCEL, 1003
                    // gives FAILURE with PURCHASE_CONSUME_FAILURE, 1004 gives FAILURE with
                    // PURCHASE_QUERY_INVENTORY_FAILURE, and any other code gives FAILURE with
                    // PURCHASE_FAILURE.
                    int status = errorCode == 1002 ? PURCHASE_STATE_CANCEL : PURCHASE_STATE_FAILURE;
                    String errorTypeOfStorePurchase =
                            errorCode == 1002 ? "PURCHASE_CANCEL"
                                    : (errorCode == 1003 ? "PURCHASE_CONSUME_FAILURE"
                                    : (errorCode == 1004 ? "PURCHASE_QUERY_INVENTORY_FAILURE"
                                    : "PURCHASE_FAILURE"));

                    // The store error is tracked under "Store-purchase" before notify runs, so it
                    // is recorded even if notify itself fails.
                    try {
                        JSONObject info = new JSONObject();
                        info.put("storeType", storeInfoMap.get("apiProvider"));
                        info.put("ignoreRealPurchase", ignoreRealPurchase);
                        info.put("sku", getSku());
                        info.put("quantity", bundleNum);
                        info.put("errorTypeOfStorePurchase", errorTypeOfStorePurchase);
                        LCMBankTask.getInstance(activity).trackOnGoingPurchase("Store-purchase", errorMsg, transactionId, info);
                    } catch (JSONException e) {
                        LCMLog.e(TAG, "Track order status failed", e);
                    }

                    // Passes the error type along so every later L-notify tracking record carries
                    // it too.
                    doNotify(activity, callback, transactionId, status, errorTypeOfStorePurchase, pollTimes, pollInterval, finalErrorJson, bundleNum, ignoreRealPurchase);
                }

            });
        } catch (LCMException e) {
            // When no store provider can be had, the server is still told of a client failure,
            // with an empty JSON response and no store error type.
            LCMLog.e(TAG, e.getMessage(), e);
            LCMSDK.shouldBlockResume(false);
            JSONObject finalErrorJson = new JSONObject();
            doNotify(activity, callback, transactionId, PURCHASE_STATE_FAILURE, null,
                    pollTimes, pollInterval, finalErrorJson, bundleNum, ignoreRealPurchase);
        }
    }

    /**
     * 通知服务器此交易情况
     *
     * @param status                      客户端得到的真实支付状态
     * @param pollTimes                   向WebServer发送Notify的次数
     * @param pollInterval                Notify发送的延迟时间 单位：毫秒
     * @param ignoreRealPurchase          沙盒环境或白名单用户为true， true=跳过执行真实支付，false=已经执行了真实支付
     */
    private void doNotify(final Activity activity, final WalletCallback callback, final String transactionId,
                          final int status, final String errorTypeOfStorePurchase, final int pollTimes, final int pollInterval, final JSONObject response, final int bundleNum,
                          final boolean ignoreRealPurchase) {

        // Counted before the request is sent, so the first notify of a purchase runs as attempt 1,
        // and the value is already raised when the retry check reads it.
        polledTimes++; //向WebServer发送Notify累计次数+1
        LCMLog.d(TAG, "Start to call doNotify() for the " + polledTimes + " times!");

        // Start time of this request; recallIfNecessary_DoNotify subtracts it from the response
        // time to shorten the wait before the next attempt.
        final long requestTime = System.currentTimeMillis();
        LCMBankTask.getInstance(activity).notify(transactionId, status, response,
                new OnNotifyListener() {
                    @Override
                    public void onComplete(int paidBalance,
                                           int freeBalance, String orderStatus, String memo) {

                        LCMLog.d(TAG, "notify retrieve 'onComplete' callback. paidBalance:" + paidBalance + "; freeBalance: " + freeBalance
                                + "; orderStatus: " + orderStatus + "; memo: " + memo);
                        // The outer switch is on the client state this notify sent. Inside it, the
                        // server orderStatus chooses the result: the 200 suffix is order success,
                        // 201 is not yet credited, 202 is cancelled, and anything else falls to
                        // the failure branch.
                        switch (status) {
                            case PURCHASE_STATE_SUCCESS:
                                // The only outcome in this method that gives the caller a Wallet
                                // and no error.
                                if ("0200".equals(orderStatus)) { //客户端成功 服务器端订单成功
                                    LCMLog.d(TAG, "0200\t客户端成功 服务器端订单成功");

                                    // Advertisement tracking runs only when a real store purchase
                                    // happened, so sandbox and whitelisted orders never count as
                                    // revenue.
                                    if (!ignoreRealPurchase) {
                                        LCMLog.w(TAG, "Not sandbox, purchase success and notify success, so track this purchase event!");
                                        LCMLog.d(TAG, "LCMSDK.advTypeList.size()=" + LCMSDK.advTypeList.size());
                                        //Track the purchase with every advertisement provider
                                        for (String advType : LCMSDK.advTypeList) {
                                            LCMApplication application = (LCMApplication) activity.getApplication();
                                            String storeType = application.getStoreInfoMap().get("storeType");
                                            String productId = application.getProductId();
                                            String affcode = application.loadAppInfo(activity).get("affcode");
                                            try {
                                                JSONObject json = new JSONObject();
                                                // Revenue is the bundle's unit price as a string,
                                                // such as "0.99", and quantity is the bundle count
                                                // passed through the flow, always 1 from purchase.
                                                json.put("revenue", String.valueOf(getPrice()));
                                                json.put("sku", getSku());
                                                json.put("orderId", transactionId);
                                                json.put("quantity", bundleNum);
                                                json.put("currency", getCurrency());
                                                json.put("storeType", storeType);
                                                json.put("productId", productId);
                                                json.put("affcode", affcode);
                                                AdvertisementProvider.getInstance(activity, advType).trackingPurchase(activity, json);
                                            } catch (JSONException e) {
                                                LCMLog.e(TAG, "Generate JSONObject error, can not track this purchase by AppsFlyer", e);
                                            }
                                        }
                                    }

                                    // The balances come from the server's notify reply, while the
                                    // currency comes from this bundle's own field.
                                    Wallet wallet = new Wallet(paidBalance, freeBalance, currency);
                                    JSONObject payInfo = new JSONObject();
                                    try {
                                        payInfo.put("orderId", transactionId);
                                        // payType is null when no store response exists, which is
                                        // the case on the sandbox or whitelist path.
                                        payInfo.put("payType", response == null ? null : response.optString("payType"));
                                    } catch (JSONException e) {
                                        LCMLog.e(TAG, "Json error", e);
                                    }
                                    LCMLog.d(TAG, "polledTimes=" + polledTimes + ", pollTimes=" + pollTimes);
                                    // The caller learns of the success before tracking runs, so a
                                    // tracking error cannot hold back or change the result.
                                    callback.onComplete(wallet, payInfo, memo, null); //支付成功
                                    try {
                                        JSONObject info = new JSONObject();
                                        info.put("storeType", storeInfoMap.get("apiProvider"));
                                        info.put("pollTimes", pollTimes);
                                        info.put("polledTimes", polledTimes);
                                        info.put("pollInterval", pollInterval);
                                        info.put("memo", memo);
                                        info.put("ignoreRealPurchase", ignoreRealPurchase);
                                        info.put("clientPurchaseStatus", status);
                                        info.put("orderStatus", orderStatus);
                                        if (!TextUtils.isEmpty(errorTypeOfStorePurchase)) {
                                            info.put("errorTypeOfStorePurchase", errorTypeOfStorePurchase);
                                        }
                                        info.put("payInfo", response);
                                        LCMBankTask.getInstance(activity).trackOnGoingPurchase("L-notify", null, transactionId, info);
                                    } catch (JSONException e) {
                                        LCMLog.e(TAG, "Track order status failed", e);
                                    }
                                    LCMLog.d(TAG, "Notify result " + orderStatus + " and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
                                    // A confirmed order ends the purchase, so the attempt counter
                                    // goes back to 0 for the next purchase.
                                    polledTimes = 0; //今次notify已经tracked，因此此处累计次数置0

                                } else if ("0201".equals(orderStatus)) { //客户端成功 服务器端订单未到账
                                    LCMLog.d(TAG, "0201\t客户端成功 服务器端订单未到账");
                                    // The code is the orderStatus parsed as a decimal, so "0201"
                                    // becomes 201. The client paid but the server has not credited
                                    // the order yet, so this is the one orderStatus branch that
                                    // may notify again.
                                    LCMError lcmError = new LCMError(Integer.parseInt(orderStatus), ErrorType.BANK_PURCHASE_SUCCESS_WITH_SERVER_ORDER_UNKNOWN.getErrorMsg(), ErrorType.BANK_PURCHASE_SUCCESS_WITH_SERVER_ORDER_UNKNOWN);
                                    // Either schedules another notify or, once pollTimes attempts
                                    // are used, reports this error and resets polledTimes. The
                                    // tracking below runs afterwards, so it may record an already
                                    // reset count of 0.
                                    recallIfNecessary_DoNotify(activity, callback, transactionId, status, errorTypeOfStorePurchase, pollTimes, pollInterval, response,
                                            bundleNum, ignoreRealPurchase, requestTime, lcmError);
                                    try {
                                        JSONObject info = new JSONObject();
                                        info.put("storeType", storeInfoMap.get("apiProvider"));
                                        info.put("pollTimes", pollTimes);
                                        info.put("polledTimes", polledTimes);
                                        info.put("pollInterval", pollInterval);
                                        info.put("ignoreRealPurchase", ignoreRealPurchase);
                                        info.put("clientPurchaseStatus", status);
                                        if (!TextUtils.isEmpty(errorTypeOfStorePurchase)) {
                                            info.put("errorTypeOfStorePurchase", errorTypeOfStorePurchase);
                                        }
                                        info.put("payInfo", response);
                                        LCMBankTask.getInstance(activity).trackOnGoingPurchase("L-notify", lcmError.getErrorMsg(), transactionId, info);
                                    } catch (JSONException e) {
                                        LCMLog.e(TAG, "Track order status failed", e);
                                    }

                                } else if ("0202".equals(orderStatus)) { //客户端成功 服务器端订单取消
                                    LCMLog.d(TAG, "0202\t客户端成功 服务器端订单取消");
                                    // A store-paid order that the server cancelled is saved
                                    // locally with its store response before the error goes to the
                                    // caller, so it is kept for later reconciliation.
                                    storeNotifyErrorPurchase(activity, transactionId, response);
                                    LCMError lcmError = new LCMError(Integer.parseInt(orderStatus), ErrorType.BANK_PURCHASE_SUCCESS_WITH_SERVER_ORDER_CANCEL.getErrorMsg(), ErrorType.BANK_PURCHASE_SUCCESS_WITH_SERVER_ORDER_CANCEL);
                                    callback.onComplete(null, null, null, lcmError);
                                    try {
                                        JSONObject info = new JSONObject();
                                        info.put("storeType", storeInfoMap.get("apiProvider"));
                                        info.put("pollTimes", pollTimes);
                                        info.put("polledTimes", polledTimes);
                                        info.put("pollInterval", pollInterval);
                                        info.put("memo", memo);
                                        info.put("ignoreRealPurchase", ignoreRealPurchase);
                                        info.put("clientPurchaseStatus", status);
                                        info.put("orderStatus", orderStatus);
                                        if (!TextUtils.isEmpty(errorTypeOfStorePurchase)) {
                                            info.put("errorTypeOfStorePurchase", errorTypeOfStorePurchase);
                                        }
                                        info.put("payInfo", response);
                                        LCMBankTask.getInstance(activity).trackOnGoingPurchase("L-notify", lcmError.getErrorMsg(), transactionId, info);
                                    } catch (JSONException e) {
                                        LCMLog.e(TAG, "Track order status failed", e);
                                    }
                                    LCMLog.d(TAG, "Notify result " + orderStatus + " and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
                                    polledTimes = 0; //今次notify已经tracked，因此此处累计次数置0

                                } else {
                                    // Catches 0203 and any other orderStatus under a client
                                    // success. The order is saved locally like the cancel case,
                                    // and the status string is parsed as the error code.
                                    LCMLog.d(TAG, "0203\t客户端成功 服务器端订单失败");
                                    storeNotifyErrorPurchase(activity, transactionId, response);
                                    LCMError lcmError = new LCMError(Integer.parseInt(orderStatus), ErrorType.BANK_PURCHASE_SUCCESS_WITH_SERVER_ORDER_FAILURE.getErrorMsg(), ErrorType.BANK_PURCHASE_SUCCESS_WITH_SERVER_ORDER_FAILURE);
                                    callback.onComplete(null, null, null, lcmError);
                                    try {
                                        JSONObject info = new JSONObject();
                                        info.put("storeType", storeInfoMap.get("apiProvider"));
                                        info.put("pollTimes", pollTimes);
                                        info.put("polledTimes", polledTimes);
                                        info.put("pollInterval", pollInterval);
                                        info.put("memo", memo);
                                        info.put("ignoreRealPurchase", ignoreRealPurchase);
                                        info.put("clientPurchaseStatus", status);
                                        info.put("orderStatus", orderStatus);
                                        if (!TextUtils.isEmpty(errorTypeOfStorePurchase)) {
                                            info.put("errorTypeOfStorePurchase", errorTypeOfStorePurchase);
                                        }
                                        info.put("payInfo", response);
                                        LCMBankTask.getInstance(activity).trackOnGoingPurchase("L-notify", lcmError.getErrorMsg(), transactionId, info);
                                    } catch (JSONException e) {
                                        LCMLog.e(TAG, "Track order status failed", e);
                                    }
                                    LCMLog.d(TAG, "Notify result " + orderStatus + " and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
                                    polledTimes = 0; //今次notify已经tracked，因此此处累计次数置0
                                }
                                break;
                            case PURCHASE_STATE_FAILURE:
                                // None of the failure outcomes retry or save the order locally;
                                // each one reports straight to the caller, is tracked, and resets
                                // the counter.
                                if ("1200".equals(orderStatus)) { //客户端失败 服务器端订单成功
                                    LCMLog.d(TAG, "1200\t客户端失败 服务器端订单成功");
                                    LCMError lcmError = new LCMError(Integer.parseInt(orderStatus), ErrorType.BANK_PURCHASE_FAILURE_WITH_SERVER_ORDER_SUCCESS.getErrorMsg(), ErrorType.BANK_PURCHASE_FAILURE_WITH_SERVER_ORDER_SUCCESS);
                                    callback.onComplete(null, null, null, lcmError);
                                    try {
                                        JSONObject info = new JSONObject();
                                        info.put("storeType", storeInfoMap.get("apiProvider"));
                                        info.put("pollTimes", pollTimes);
                                        info.put("polledTimes", polledTimes);
                                        info.put("pollInterval", pollInterval);
                                        info.put("memo", memo);
                                        info.put("ignoreRealPurchase", ignoreRealPurchase);
                                        info.put("clientPurchaseStatus", status);
                                        info.put("orderStatus", orderStatus);
                                        if (!TextUtils.isEmpty(errorTypeOfStorePurchase)) {
                                            info.put("errorTypeOfStorePurchase", errorTypeOfStorePurchase);
                                        }
                                        info.put("payInfo", response);
                                        LCMBankTask.getInstance(activity).trackOnGoingPurchase("L-notify", lcmError.getErrorMsg(), transactionId, info);
                                    } catch (JSONException e) {
                                        LCMLog.e(TAG, "Track order status failed", e);
                                    }
                                    LCMLog.d(TAG, "Notify result " + orderStatus + " and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
                                    polledTimes = 0; //今次notify已经tracked，因此此处累计次数置0

                                } else if ("1201".equals(orderStatus)) { //客户端失败 服务器端订单未到账
                                    // Unlike 0201 under a client success, a not-yet-credited order
                                    // after a client failure is reported at once and not polled
                                    // again.
                                    LCMLog.d(TAG, "1201\t客户端失败 服务器端订单未到账");
                                    LCMError lcmError = new LCMError(Integer.parseInt(orderStatus), ErrorType.BANK_PURCHASE_FAILURE_WITH_SERVER_ORDER_UNKNOWN.getErrorMsg(), ErrorType.BANK_PURCHASE_FAILURE_WITH_SERVER_ORDER_UNKNOWN);
                                    callback.onComplete(null, null, null, lcmError);
                                    try {
                                        JSONObject info = new JSONObject();
                                        info.put("storeType", storeInfoMap.get("apiProvider"));
                                        info.put("pollTimes", pollTimes);
                                        info.put("polledTimes", polledTimes);
                                        info.put("pollInterval", pollInterval);
                                        info.put("memo", memo);
                                        info.put("ignoreRealPurchase", ignoreRealPurchase);
                                        info.put("clientPurchaseStatus", status);
                                        info.put("orderStatus", orderStatus);
                                        if (!TextUtils.isEmpty(errorTypeOfStorePurchase)) {
                                            info.put("errorTypeOfStorePurchase", errorTypeOfStorePurchase);
                                        }
                                        info.put("payInfo", response);
                                        LCMBankTask.getInstance(activity).trackOnGoingPurchase("L-notify", lcmError.getErrorMsg(), transactionId, info);
                                    } catch (JSONException e) {
                                        LCMLog.e(TAG, "Track order status failed", e);
                                    }
                                    LCMLog.d(TAG, "Notify result " + orderStatus + " and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
                                    polledTimes = 0; //今次notify已经tracked，因此此处累计次数置0

                                } else if ("1202".equals(orderStatus)) { //客户端失败 服务器端订单取消
                                    LCMLog.d(TAG, "1202\t客户端失败 服务器端订单取消");
                                    LCMError lcmError = new LCMError(Integer.parseInt(orderStatus), ErrorType.BANK_PURCHASE_FAILURE_WITH_SERVER_ORDER_CANCEL.getErrorMsg(), ErrorType.BANK_PURCHASE_FAILURE_WITH_SERVER_ORDER_CANCEL);
                                    callback.onComplete(null, null, null, lcmError);
                                    try {
                                        JSONObject info = new JSONObject();
                                        info.put("storeType", storeInfoMap.get("apiProvider"));
                                        info.put("pollTimes", pollTimes);
                                        info.put("polledTimes", polledTimes);
                                        info.put("pollInterval", pollInterval);
                                        info.put("memo", memo);
                                        info.put("ignoreRealPurchase", ignoreRealPurchase);
                                        info.put("clientPurchaseStatus", status);
                                        info.put("orderStatus", orderStatus);
                                        if (!TextUtils.isEmpty(errorTypeOfStorePurchase)) {
                                            info.put("errorTypeOfStorePurchase", errorTypeOfStorePurchase);
                                        }
                                        info.put("payInfo", response);
                                        LCMBankTask.getInstance(activity).trackOnGoingPurchase("L-notify", lcmError.getErrorMsg(), transactionId, info);
                                    } catch (JSONException e) {
                                        LCMLog.e(TAG, "Track order status failed", e);
                                    }
                                    LCMLog.d(TAG, "Notify result " + orderStatus + " and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
                                    polledTimes = 0; //今次notify已经tracked，因此此处累计次数置0

                                } else {
                                    // Catches 1203 and any other orderStatus after a client
                                    // failure.
                                    LCMLog.d(TAG, "1203\t客户端失败 服务器端订单失败");
                                    LCMError lcmError = new LCMError(Integer.parseInt(orderStatus), ErrorType.BANK_PURCHASE_FAILURE_WITH_SERVER_ORDER_FAILURE.getErrorMsg(), ErrorType.BANK_PURCHASE_FAILURE_WITH_SERVER_ORDER_FAILURE);
                                    callback.onComplete(null, null, null, lcmError);
                                    try {
                                        JSONObject info = new JSONObject();
                                        info.put("storeType", storeInfoMap.get("apiProvider"));
                                        info.put("pollTimes", pollTimes);
                                        info.put("polledTimes", polledTimes);
                                        info.put("pollInterval", pollInterval);
                                        info.put("memo", memo);
                                        info.put("ignoreRealPurchase", ignoreRealPurchase);
                                        info.put("clientPurchaseStatus", status);
                                        info.put("orderStatus", orderStatus);
                                        if (!TextUtils.isEmpty(errorTypeOfStorePurchase)) {
                                            info.put("errorTypeOfStorePurchase", errorTypeOfStorePurchase);
                                        }
                                        info.put("payInfo", response);
                                        LCMBankTask.getInstance(activity).trackOnGoingPurchase("L-notify", lcmError.getErrorMsg(), transactionId, info);
                                    } catch (JSONException e) {
                                        LCMLog.e(TAG, "Track order status failed", e);
                                    }
                                    LCMLog.d(TAG, "Notify result " + orderStatus + " and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
                                    polledTimes = 0; //今次notify已经tracked，因此此处累计次数置0
                                }
                                break;
                            case PURCHASE_STATE_CANCEL:
                                // The cancel outcomes behave like the failure ones: one report to
                                // the caller, one tracking record and a counter reset, with no
                                // retry and no local save.
                                if ("2200".equals(orderStatus)) { //客户端取消 服务器端订单成功
                                    LCMLog.d(TAG, "2200\t客户端取消 服务器端订单成功");
                                    LCMError lcmError = new LCMError(Integer.parseInt(orderStatus), ErrorType.BANK_PURCHASE_CANCEL_WITH_SERVER_ORDER_SUCCESS.getErrorMsg(), ErrorType.BANK_PURCHASE_CANCEL_WITH_SERVER_ORDER_SUCCESS);
                                    callback.onComplete(null, null, null, lcmError);
                                    try {
                                        JSONObject info = new JSONObject();
                                        info.put("storeType", storeInfoMap.get("apiProvider"));
                                        info.put("pollTimes", pollTimes);
                                        info.put("polledTimes", polledTimes);
                                        info.put("pollInterval", pollInterval);
                                        info.put("memo", memo);
                                        info.put("ignoreRealPurchase", ignoreRealPurchase);
                                        info.put("clientPurchaseStatus", status);
                                        info.put("orderStatus", orderStatus);
                                        if (!TextUtils.isEmpty(errorTypeOfStorePurchase)) {
                                            info.put("errorTypeOfStorePurchase", errorTypeOfStorePurchase);
                                        }
                                        info.put("payInfo", response);
                                        LCMBankTask.getInstance(activity).trackOnGoingPurchase("L-notify", lcmError.getErrorMsg(), transactionId, info);
                                    } catch (JSONException e) {
                                        LCMLog.e(TAG, "Track order status failed", e);
                                    }
                                    LCMLog.d(TAG, "Notify result " + orderStatus + " and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
                                    polledTimes = 0; //今次notify已经tracked，因此此处累计次数置0

                                } else if ("2201".equals(orderStatus)) { //客户端取消 服务器端订单未到账
                                    LCMLog.d(TAG, "2201\t客户端取消 服务器端订单未到账");
                                    LCMError lcmError = new LCMError(Integer.parseInt(orderStatus), ErrorType.BANK_PURCHASE_CANCEL_WITH_SERVER_ORDER_UNKNOWN.getErrorMsg(), ErrorType.BANK_PURCHASE_CANCEL_WITH_SERVER_ORDER_UNKNOWN);
                                    callback.onComplete(null, null, null, lcmError);
                                    try {
                                        JSONObject info = new JSONObject();
                                        info.put("storeType", storeInfoMap.get("apiProvider"));
                                        info.put("pollTimes", pollTimes);
                                        info.put("polledTimes", polledTimes);
                                        info.put("pollInterval", pollInterval);
                                        info.put("memo", memo);
                                        info.put("ignoreRealPurchase", ignoreRealPurchase);
                                        info.put("clientPurchaseStatus", status);
                                        info.put("orderStatus", orderStatus);
                                        if (!TextUtils.isEmpty(errorTypeOfStorePurchase)) {
                                            info.put("errorTypeOfStorePurchase", errorTypeOfStorePurchase);
                                        }
                                        info.put("payInfo", response);
                                        LCMBankTask.getInstance(activity).trackOnGoingPurchase("L-notify", lcmError.getErrorMsg(), transactionId, info);
                                    } catch (JSONException e) {
                                        LCMLog.e(TAG, "Track order status failed", e);
                                    }
                                    LCMLog.d(TAG, "Notify result " + orderStatus + " and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
                                    polledTimes = 0; //今次notify已经tracked，因此此处累计次数置0

                                } else if ("2202".equals(orderStatus)) { //客户端取消 服务器端订单取消
                                    LCMLog.d(TAG, "2202\t客户端取消 服务器端订单取消");
                                    LCMError lcmError = new LCMError(Integer.parseInt(orderStatus), ErrorType.BANK_PURCHASE_CANCEL_WITH_SERVER_ORDER_CANCEL.getErrorMsg(), ErrorType.BANK_PURCHASE_CANCEL_WITH_SERVER_ORDER_CANCEL);
                                    callback.onComplete(null, null, null, lcmError);
                                    try {
                                        JSONObject info = new JSONObject();
                                        info.put("storeType", storeInfoMap.get("apiProvider"));
                                        info.put("pollTimes", pollTimes);
                                        info.put("polledTimes", polledTimes);
                                        info.put("pollInterval", pollInterval);
                                        info.put("memo", memo);
                                        info.put("ignoreRealPurchase", ignoreRealPurchase);
                                        info.put("clientPurchaseStatus", status);
                                        info.put("orderStatus", orderStatus);
                                        if (!TextUtils.isEmpty(errorTypeOfStorePurchase)) {
                                            info.put("errorTypeOfStorePurchase", errorTypeOfStorePurchase);
                                        }
                                        info.put("payInfo", response);
                                        LCMBankTask.getInstance(activity).trackOnGoingPurchase("L-notify", lcmError.getErrorMsg(), transactionId, info);
                                    } catch (JSONException e) {
                                        LCMLog.e(TAG, "Track order status failed", e);
                                    }
                                    LCMLog.d(TAG, "Notify result " + orderStatus + " and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
                                    polledTimes = 0; //今次notify已经tracked，因此此处累计次数置0

                                } else {
                                    // Catches 2203 and any other orderStatus after a client
                                    // cancel.
                                    LCMLog.d(TAG, "2203\t客户端取消 服务器端订单失败");
                                    LCMError lcmError = new LCMError(Integer.parseInt(orderStatus), ErrorType.BANK_PURCHASE_CANCEL_WITH_SERVER_ORDER_FAILURE.getErrorMsg(), ErrorType.BANK_PURCHASE_CANCEL_WITH_SERVER_ORDER_FAILURE);
                                    callback.onComplete(null, null, null, lcmError);
                                    try {
                                        JSONObject info = new JSONObject();
                                        info.put("storeType", storeInfoMap.get("apiProvider"));
                                        info.put("pollTimes", pollTimes);
                                        info.put("polledTimes", polledTimes);
                                        info.put("pollInterval", pollInterval);
                                        info.put("memo", memo);
                                        info.put("ignoreRealPurchase", ignoreRealPurchase);
                                        info.put("clientPurchaseStatus", status);
                                        info.put("orderStatus", orderStatus);
                                        if (!TextUtils.isEmpty(errorTypeOfStorePurchase)) {
                                            info.put("errorTypeOfStorePurchase", errorTypeOfStorePurchase);
                                        }
                                        info.put("payInfo", response);
                                        LCMBankTask.getInstance(activity).trackOnGoingPurchase("L-notify", lcmError.getErrorMsg(), transactionId, info);
                                    } catch (JSONException e) {
                                        LCMLog.e(TAG, "Track order status failed", e);
                                    }
                                    LCMLog.d(TAG, "Notify result " + orderStatus + " and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
                                    polledTimes = 0; //今次notify已经tracked，因此此处累计次数置0
                                }
                                break;
                            default:
                                LCMLog.e(TAG, "status=" + status + ", not in (PURCHASE_STATE_SUCCESS, PURCHASE_STATE_FAILURE, PURCHASE_STATE_CANCEL), please check it");
                                LCMError lcmError = new LCMError(Integer.parseInt(orderStatus), ErrorType.BANK_PURCHASE_RESULT_UNKNOWN.getErrorMsg(), ErrorType.BANK_PURCHASE_RESULT_UNKNOWN);
                                callback.onComplete(null, null, null, lcmError);
                                try {
                                    JSONObject info = new JSONObject();
                                    info.put("storeType", storeInfoMap.get("apiProvider"));
                                    info.put("pollTimes", pollTimes);
                                    info.put("polledTimes", polledTimes);
                                    info.put("pollInterval", pollInterval);
                                    info.put("memo", memo);
                                    info.put("ignoreRealPurchase", ignoreRealPurchase);
                                    info.put("clientPurchaseStatus", status);
                                    info.put("orderStatus", orderStatus);
                                    if (!TextUtils.isEmpty(errorTypeOfStorePurchase)) {
                                        info.put("errorTypeOfStorePurchase", errorTypeOfStorePurchase);
                                    }
                                    info.put("payInfo", response);
                                    LCMBankTask.getInstance(activity).trackOnGoingPurchase("L-notify", lcmError.getErrorMsg(), transactionId, info);
                                } catch (JSONException e) {
                                    LCMLog.e(TAG, "Track order status failed", e);
                                }
                                LCMLog.d(TAG, "Notify result " + orderStatus + " and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
                                polledTimes = 0; //今次notify已经tracked，因此此处累计次数置0
                                break;
                        }
                    }

                    @Override
                    public void onError(LCMError error) {
                        // Here the notify request itself failed, so there is no orderStatus. The
                        // client state alone decides whether to retry.
                        LCMLog.e(TAG, "notify error. LCMError: " + error);
                        switch (status) {
                            case PURCHASE_STATE_SUCCESS:
                                LCMLog.d(TAG, "notify.onError(). status:" + PURCHASE_STATE_SUCCESS + "\t支付成功");
                                // The client state is put before the server error code. For
                                // example, status 0 with code 500 makes "0500", which parses to
                                // 500, so the leading zero is lost.
                                int errorCode = genFinalNotifyErrorCode(status, error.getErrorCode());
                                LCMError lcmError = new LCMError(errorCode, error.getErrorMsg(), ErrorType.BANK_PURCHASE_SUCCESS_WITH_NOTIFY_ERROR);
                                // Only a client success retries after a notify error, so paid
                                // orders get up to pollTimes attempts. The tracking after the call
                                // may see polledTimes already reset to 0 if the limit was reached.
                                recallIfNecessary_DoNotify(activity, callback, transactionId, status, errorTypeOfStorePurchase, pollTimes, pollInterval, response,
                                        bundleNum, ignoreRealPurchase, requestTime, lcmError);
                                try {
                                    JSONObject info = new JSONObject();
                                    info.put("storeType", storeInfoMap.get("apiProvider"));
                                    info.put("pollTimes", pollTimes);
                                    info.put("polledTimes", polledTimes);
                                    info.put("pollInterval", pollInterval);
                                    info.put("ignoreRealPurchase", ignoreRealPurchase);
                                    info.put("clientPurchaseStatus", status);
                                    if (!TextUtils.isEmpty(errorTypeOfStorePurchase)) {
                                        info.put("errorTypeOfStorePurchase", errorTypeOfStorePurchase);
                                    }
                                    info.put("payInfo", response);
                                    LCMBankTask.getInstance(activity).trackOnGoingPurchase("L-notify", lcmError.getErrorMsg(), transactionId, info);
                                } catch (JSONException e) {
                                    LCMLog.e(TAG, "Track order status failed", e);
                                }
                                break;
                            case PURCHASE_STATE_FAILURE:
                                LCMLog.d(TAG, "notify.onError(). status:" + PURCHASE_STATE_FAILURE + "\t支付失败");
                                // For example, status 1 with code 500 gives 1500. A failed
                                // purchase whose notify also failed is reported once, with no
                                // retry.
                                int errorCode1 = genFinalNotifyErrorCode(status, error.getErrorCode());
                                LCMError lcmError1 = new LCMError(errorCode1, error.getErrorMsg(), ErrorType.BANK_PURCHASE_FAILURE_WITH_NOTIFY_ERROR);
                                callback.onComplete(null, null, null, lcmError1);
                                try {
                                    JSONObject info = new JSONObject();
                                    info.put("storeType", storeInfoMap.get("apiProvider"));
                                    info.put("pollTimes", pollTimes);
                                    info.put("polledTimes", polledTimes);
                                    info.put("pollInterval", pollInterval);
                                    info.put("ignoreRealPurchase", ignoreRealPurchase);
                                    info.put("clientPurchaseStatus", status);
                                    if (!TextUtils.isEmpty(errorTypeOfStorePurchase)) {
                                        info.put("errorTypeOfStorePurchase", errorTypeOfStorePurchase);
                                    }
                                    info.put("payInfo", response);
                                    LCMBankTask.getInstance(activity).trackOnGoingPurchase("L-notify", lcmError1.getErrorMsg(), transactionId, info);
                                } catch (JSONException e) {
                                    LCMLog.e(TAG, "Track order status failed", e);
                                }
                                LCMLog.d(TAG, "Notify failed and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
                                polledTimes = 0; //今次notify已经tracked，因此此处累计次数置0
                                break;
                            case PURCHASE_STATE_CANCEL:
                                LCMLog.d(TAG, "notify.onError(). status:" + PURCHASE_STATE_CANCEL + "\t支付取消");
                                // For example, status 2 with code 500 gives 2500; a cancel is
                                // reported once, like a failure.
                                int errorCode2 = genFinalNotifyErrorCode(status, error.getErrorCode());
                                LCMError lcmError2 = new LCMError(errorCode2, error.getErrorMsg(), ErrorType.BANK_PURCHASE_CANCEL_WITH_NOTIFY_ERROR);
                                callback.onComplete(null, null, null, lcmError2);
                                try {
                                    JSONObject info = new JSONObject();
                                    info.put("storeType", storeInfoMap.get("apiProvider"));
                                    info.put("pollTimes", pollTimes);
                                    info.put("polledTimes", polledTimes);
                                    info.put("pollInterval", pollInterval);
                                    info.put("ignoreRealPurchase", ignoreRealPurchase);
                                    info.put("clientPurchaseStatus", status);
                                    if (!TextUtils.isEmpty(errorTypeOfStorePurchase)) {
                                        info.put("errorTypeOfStorePurchase", errorTypeOfStorePurchase);
                                    }
                                    info.put("payInfo", response);
                                    LCMBankTask.getInstance(activity).trackOnGoingPurchase("L-notify", lcmError2.getErrorMsg(), transactionId, info);
                                } catch (JSONException e) {
                                    LCMLog.e(TAG, "Track order status failed", e);
                                }
                                LCMLog.d(TAG, "Notify failed and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
                                polledTimes = 0; //今次notify已经tracked，因此此处累计次数置0
                                break;
                            default:
                                LCMLog.e(TAG, "status=" + status + ", not in (PURCHASE_STATE_SUCCESS, PURCHASE_STATE_FAILURE, PURCHASE_STATE_CANCEL), please check it");
                                int errorCode3 = genFinalNotifyErrorCode(status, error.getErrorCode());
                                LCMError lcmError3 = new LCMError(errorCode3, error.getErrorMsg(), ErrorType.BANK_PURCHASE_RESULT_UNKNOWN);
                                callback.onComplete(null, null, null, lcmError3);
                                try {
                                    JSONObject info = new JSONObject();
                                    info.put("storeType", storeInfoMap.get("apiProvider"));
                                    info.put("pollTimes", pollTimes);
                                    info.put("polledTimes", polledTimes);
                                    info.put("pollInterval", pollInterval);
                                    info.put("ignoreRealPurchase", ignoreRealPurchase);
                                    info.put("clientPurchaseStatus", status);
                                    if (!TextUtils.isEmpty(errorTypeOfStorePurchase)) {
                                        info.put("errorTypeOfStorePurchase", errorTypeOfStorePurchase);
                                    }
                                    info.put("payInfo", response);
                                    LCMBankTask.getInstance(activity).trackOnGoingPurchase("L-notify", lcmError3.getErrorMsg(), transactionId, info);
                                } catch (JSONException e) {
                                    LCMLog.e(TAG, "Track order status failed", e);
                                }
                                LCMLog.d(TAG, "Notify failed and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
                                polledTimes = 0; //今次notify已经tracked，因此此处累计次数置0
                                break;
                        }
                    }
                });
    }

    /**
     * Decides what follows a pending or failed notify for a client success. Below pollTimes it
     * calls doNotify again, either now or after the rest of pollInterval. At the limit it saves
     * the order locally, gives the caller lcmError and resets the counter. The lcmError argument
     * is only used in that final case.
     */
    private void recallIfNecessary_DoNotify(final Activity activity, final WalletCallback callback, final String transactionId,
                                            final int status, final String errorTypeOfStorePurchase, final int pollTimes, final int pollInterval, final JSONObject response, final int bundleNum, final boolean ignoreRealPurchase,
                                            final long requestTime, LCMError lcmError) {
        // For example, with pollTimes 3, attempts 1 and 2 lead to another notify, and attempt 3
        // takes the final branch.
        if (polledTimes < pollTimes) { //若向WebServer累计发送次数 < pollTimes，则重新发起 doNotify()

            LCMLog.d(TAG, "polledTimes=" + polledTimes + ", pollTimes=" + pollTimes + ", pollInterval=" + pollInterval);

            LCMLog.d(TAG, "PollTimes not reached, recall doNotifyAfterPurchaseSuccess()");
            long responseTime = System.currentTimeMillis();
            // Time in milliseconds between sending this notify and getting its reply, narrowed to
            // int.
            int responseInterval = (int) (responseTime - requestTime); //本次响应时间
            LCMLog.d(TAG, "responseInterval=" + responseInterval + ", pollInterval=" + pollInterval);

            // Waits only the remaining time. With pollInterval 3000, a reply after 3500 ms retries
            // at once, while a reply after 1200 ms waits 1800 ms.
            if (responseInterval >= pollInterval) { //若本次响应时间大于等于notify参数指定的下一次发起时间，则立即发起 doNotify()
                LCMLog.d(TAG, "Response interval already over, call doNotifyAfterPurchaseSuccess() right now!");
                doNotify(activity, callback, transactionId, status, errorTypeOfStorePurchase, pollTimes, pollInterval, response, bundleNum,
                        ignoreRealPurchase);
            } else { //若本次响应时间小于notify参数指定的下一次发起时间，则定时器到设定的时间再发起 doNotify()
                LCMLog.d(TAG, "Response interval has not reached pollInterval, wait (" + pollInterval + " - " + responseInterval + ")= "
                        + (pollInterval - responseInterval) + " ms to recall doNotifyAfterPurchaseSuccess()!");
                // The no-argument Handler binds to the Looper of the thread running this callback,
                // so the retry later runs on that same thread. The timer gets the remaining delay,
                // pollInterval minus responseInterval.
                TimerManager tm = new TimerManager(
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                // Only message code 0 triggers the next notify; any other code is
                                // ignored.
                                switch (msg.what) {
                                    case 0:
                                        LCMLog.d(TAG, "Response interval reaches pollInterval, call doNotifyAfterPurchaseSuccess() right now!");
                                        doNotify(activity, callback, transactionId, status, errorTypeOfStorePurchase, pollTimes, pollInterval, response, bundleNum,
                                                ignoreRealPurchase);
                                        break;
                                    default:
                                        break;
                                }
                                super.handleMessage(msg);
                            }
                        }, pollInterval - responseInterval, 1, 1);
                // The retry happens only once the timer is started; building the TimerManager
                // alone sends nothing.
                tm.startTimer();
            }
        } else { //若向WebServer累计发送次数 >= pollTimes，则执行notify error逻辑
            // The order is saved before the caller hears of it, so the unconfirmed paid order is
            // kept even if the caller's code throws.
            storeNotifyErrorPurchase(activity, transactionId, response);
            LCMLog.d(TAG, "polledTimes=" + polledTimes + ", pollTimes=" + pollTimes);
            LCMLog.d(TAG, "PollTimes already reached, return the final result to client");
            // Reports whichever error the last attempt produced: the 0201 pending error, or the
            // notify error with its 0-prefixed code.
            callback.onComplete(null, null, null, lcmError);
            LCMLog.d(TAG, "Notify limit reached and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
            polledTimes = 0; //今次notify已经tracked，因此此处累计次数置0
        }
    }

    /**
     * 将notify失败的订单保存到SharedPreferences
     */
    private void storeNotifyErrorPurchase(Activity activity, String transactionId, JSONObject res) {
        // Adds one {transactionId, payInfo} record to the string set stored under
        // lcm_notify_error_purchases. It is called for server-cancelled or failed paid orders and
        // when the retry limit is reached.
        LCMLog.d(TAG, "=======>Store notify-error purchase into SharedPreferences.");
        JSONObject notifyErroredPurchase = new JSONObject();
        try {
            notifyErroredPurchase.put("transactionId", transactionId);
            notifyErroredPurchase.put("payInfo", res);

            PreferencesUtils pUtil = new PreferencesUtils(activity);
            Set<String> set = pUtil.getCommonStringSet("lcm_notify_error_purchases");
            // A missing or empty stored set is replaced by a new HashSet, so the first saved order
            // starts a fresh set.
            if (set == null || set.isEmpty()) {
                set = new HashSet<String>();
            }

            // Records are compared as JSON strings, so saving the same transactionId with an
            // identical payInfo twice leaves a single entry.
            set.add(notifyErroredPurchase.toString());
            LCMLog.d(TAG, "Store the following purchases into SharedPreferences: ");
            outputStringSet(set);

            // The whole set, including earlier records, is written back under the same key.
            pUtil.setCommonStringSet("lcm_notify_error_purchases", set);
        } catch (JSONException e) {
            final String errorMsg = "Store notify-error purchase locally error.";
            // A JSON error stops the save; it is only logged, and the purchase outcome is not
            // affected.
            LCMLog.e(TAG, errorMsg, e);
        }
    }

    /**
     * Logs every saved record between START and END markers for debugging; a null or empty set
     * prints only the two markers.
     */
    private void outputStringSet(Set<String> set) {
        LCMLog.d(TAG, "====================== SP_NOTIFY_ERROR_PURCHASES START ======================");
        if (set != null && !set.isEmpty()) {
            Iterator<String> iter = set.iterator();
            while (iter.hasNext()) {
                LCMLog.d(TAG, iter.next());
            }
        }
        LCMLog.d(TAG, "====================== SP_NOTIFY_ERROR_PURCHASES END ======================");
    }

    /**
     * 获取SKU - 游戏内商品编号
     *
     * @return the sku
     */
    public String getSku() {
        // The sku identifies the bundle in createOrder, in the store payload, in every tracking
        // record and in advertisement tracking.
        return sku;
    }

    /**
     * 获取商品名
     *
     * @return the itemName
     */
    public String getItemName() {
        return itemName;
    }

    /**
     * 获取商品描述
     *
     * @return the bundleDesc
     */
    public String getBundleDesc() {
        return bundleDesc;
    }

    /**
     * Returns the price tier string as the server list gave it; the purchase flow here never reads
     * it.
     */
    public String getPriceTier() {
        return priceTier;
    }

    /**
     * 获取购买的VC数量
     *
     * @return the value
     */
    public int getValue() {
        // Returns the VC count as given to the constructor.
        return value;
    }

    /**
     * 显示的单品价格
     *
     * @return the displayPrice
     */
    public String getDisplayPrice() {
        // Display text as supplied; the numeric price returned by getPrice is the value sent to
        // the store and trackers.
        return displayPrice;
    }

    /**
     * 获取单品的数字价格
     *
     * @return the price
     */
    public double getPrice() {
        // Sent as the store payload's price and, as a string, as advertisement revenue.
        return price;
    }

    /**
     * 获取单品对应的货币单位
     *
     * @return the currency
     */
    public String getCurrency() {
        // Used in the store payload, in the Wallet built on a 0200 outcome and in advertisement
        // tracking.
        return currency;
    }

    @Override
    public String toString() {
        // Used by getAsList's logging. The price is printed through double concatenation, so 1
        // shows as "1.0".
        return "{sku:" + sku + ", itemName:" + itemName + ", bundleDesc:"
                + bundleDesc + ", priceTier:" + priceTier + ", value:" + value
                + ", displayPrice:" + displayPrice + ", price:" + price
                + ", currency:" + currency + "}";
    }

    /**
     * getAsList always fills exactly one argument: the list with a null error on success, or a
     * null list with the error otherwise.
     */
    public interface VCBundleCallback {
        void onComplete(List<VCBundle> bundles, LCMError error);
    }

    /**
     * 将客户端支付状态作为前缀拼接到服务器返回的错误码前
     *
     * @return the final notify error code
     */
    private int genFinalNotifyErrorCode(int status, int errorCode) {
        // Builds the code by joining the decimal texts of both numbers and parsing the result. For
        // example, status 2 with errorCode 404 gives "2404", which is 2404, while status 0 with
        // 404 gives "0404", which is 404.
        String orderStatus = "" + status + errorCode;
        LCMLog.i(TAG, "final notify errorCode = " + orderStatus);
        int finalErrorCode = Integer.parseInt(orderStatus);

        // Only logging differs for status 0: the code lost its leading zero, so it shows no
        // client-state prefix.
        if (status == 0) {
            LCMLog.i(TAG, "The first code is 0, so purchase succeeded, but final notify errorCode returned to client will be " + finalErrorCode);
        }

        return finalErrorCode;
    }
}
