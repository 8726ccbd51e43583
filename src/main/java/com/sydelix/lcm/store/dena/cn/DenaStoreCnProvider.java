/*
 * Bridges the SDK's StoreProvider listeners to the D-Store's own listener types by wrapping each
 * one and keeping the wrapper in a static field. getStoreCredential must run before
 * getStoreAccount, since the store user id comes from the credential it delivers.
 * setOnLogoutListener likewise stores the wrapper that logout later passes on. The purchase
 * wrapper is exposed through the static getOnPurchase, and onResume shows the login picker again
 * while launchLoginPicker is set.
 */
package com.sydelix.lcm.store.dena.cn;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.sydelix.lcm.store.StoreProvider;
import com.sydelix.lcm.store.dena.cn.auth.AuthTask;
import com.sydelix.lcm.store.dena.cn.auth.ui.LoginMethodPickerDialog;
import com.sydelix.lcm.store.dena.cn.menubar.MenubarController;
import com.sydelix.lcm.store.dena.cn.payment.ui.PaymentPickerActivity;
import com.sydelix.lcm.store.dena.cn.settings.accountinfo.AccountInfoActivity;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnPreferencesUtil;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store provider of the D-Store CN: logs in with the saved sso token or through the login picker,
 * pays through the payment picker and shows the menubar. Adapts the D-Store's own callbacks to the
 * SDK's StoreProvider listeners.
 */
public class DenaStoreCnProvider extends StoreProvider {

    private static final String TAG = DenaStoreCnProvider.class.getSimpleName();

    /**
     * Preference key of the saved sso token; a non-empty value makes getStoreCredential log in
     * without showing the picker.
     */
    private static final String SSO_TOKEN_KEY = "sso_token_dena_store_cn";

    /** D-Store access token of the logged-in account, sent as Bearer token. */
    public static String mAccessToken;

    /** Set when the login picker must be shown again (e.g. WeChat login denied or cancelled). */
    public static boolean launchLoginPicker = false;

    /**
     * These listener fields are static, so they outlive this instance; each call of purchase,
     * getStoreCredential or setOnLogoutListener replaces the previous wrapper.
     */
    private static com.sydelix.lcm.store.dena.cn.OnPurchase mOnPurchase;

    private static com.sydelix.lcm.store.dena.cn.OnGetCredential mOnGetCredential;

    /**
     * openId from the last credential read, null until one arrives; getStoreAccount returns it as
     * is.
     */
    private static String mStoreUserId;

    private static com.sydelix.lcm.store.dena.cn.OnLogoutListener mOnLogoutListener;

    private String mDomain;

    public DenaStoreCnProvider(Activity activity, String domain) {
        DenaStoreCnLog.d(TAG, "Instantiate " + TAG + ". domain=" + domain);
        mDomain = domain;
    }

    public static com.sydelix.lcm.store.dena.cn.OnPurchase getOnPurchase() {
        return mOnPurchase;
    }

    @Override
    public void onResume(Activity activity) {
        // Needs a credential listener from an earlier getStoreCredential and no picker already on
        // screen; the flag is cleared first so the next resume does not show the picker again.
        if (launchLoginPicker && mOnGetCredential != null && !LoginMethodPickerDialog.isShown()) {
            DenaStoreCnLog.d(TAG, "launchLoginPicker is true, show login picker again");
            launchLoginPicker = false;
            LoginMethodPickerDialog.showDialog(activity, mOnGetCredential, false);
        }
    }

    @Override
    public void getStoreCredential(Activity activity, final StoreProvider.OnGetCredential onGetCredential) {
        DenaStoreCnLog.d(TAG, "getStoreCredential");
        mOnGetCredential = new com.sydelix.lcm.store.dena.cn.OnGetCredential() {
            @Override
            public void onGetToken(String extension, String credential) {
                try {
                    // For {"credential":{"openId":"u1"}} this stores "u1"; a missing openId stores
                    // "", while a missing credential object throws, is logged and keeps the
                    // previous id. The token is forwarded either way.
                    mStoreUserId = new JSONObject(credential).getJSONObject("credential").optString("openId");
                } catch (JSONException e) {
                    DenaStoreCnLog.e(TAG, "Error reading openId from credential.", e);
                }
                onGetCredential.onGetToken(extension, credential);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                onGetCredential.onError(errorCode, errorMsg);
            }
        };
        String ssoToken = DenaStoreCnPreferencesUtil.getInstance(activity).getCommonString(SSO_TOKEN_KEY);
        // An empty or missing token leaves no earlier login to reuse, so the user picks a login
        // method.
        if (TextUtils.isEmpty(ssoToken)) {
            LoginMethodPickerDialog.showDialog(activity, mOnGetCredential, false);
        } else {
            DenaStoreCnLog.d(TAG, "sso token found, do sso login");
            try {
                JSONObject ssoCredential = new JSONObject();
                ssoCredential.put("loginMethod", "sso");
                ssoCredential.put("credential", ssoToken);
                // The credential text is {"loginMethod":"sso","credential":<saved token>}, sent
                // with the same wrapper so success and errors reach the SDK listener.
                AuthTask.getInstance(activity).loginAndCallbackToLSDK("sso", ssoCredential.toString(), mOnGetCredential);
            } catch (JSONException e) {
                DenaStoreCnLog.e(TAG, "Error generating sso credential.", e);
                // If the JSON cannot be built, the flow falls back to the picker instead of
                // failing.
                LoginMethodPickerDialog.showDialog(activity, mOnGetCredential, false);
            }
        }
    }

    @Override
    public void getStoreAccount(Activity activity, OnGetStoreAccount onGetStoreAccount) {
        // The device token and advertising id are always null for this store.
        onGetStoreAccount.onSuccess(mStoreUserId, null, null);
    }

    @Override
    public void setOnLogoutListener(Activity activity, final StoreProvider.OnLogoutListener onLogoutListener) {
        mOnLogoutListener = new com.sydelix.lcm.store.dena.cn.OnLogoutListener() {
            @Override
            public void onLogout(String extra) {
                onLogoutListener.onLogout(extra);
            }
        };
        // logout passes this same wrapper, which stays null if this method was never called.
        AccountInfoActivity.setOnLogoutListener(activity, mDomain, mOnLogoutListener);
    }

    @Override
    public void logout(Activity activity) {
        DenaStoreCnLog.d(TAG, "logout");
        DenaStoreCnUtil.logout(activity, mOnLogoutListener);
    }

    @Override
    public void quit(Activity activity, OnQuitListener onQuitListener) {
        // Completes at once with no extra data.
        onQuitListener.onQuitComplete(null);
    }

    @Override
    public void storeRecovery(Activity activity, List<String> skus, OnStoreRecovery onStoreRecovery) {
        // D-Store payments are notified by the payment picker; the store keeps none to recover.
        onStoreRecovery.onFinish(null);
    }

    @Override
    public void purchase(Activity activity, JSONObject purchaseJson, final StoreProvider.OnPurchase onPurchase) {
        DenaStoreCnLog.d(TAG, "purchase. purchaseJson=" + purchaseJson);
        // Stored before the order check, so the immediate error below also goes through the
        // wrapper.
        mOnPurchase = new com.sydelix.lcm.store.dena.cn.OnPurchase() {
            @Override
            public void onComplete(JSONObject response) {
                onPurchase.onComplete(response);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                onPurchase.onError(errorCode, errorMsg);
            }
        };
        // The D-Store order (d_transactionId, price, itemName, payway) comes with the LCM order.
        JSONObject dOrder = purchaseJson.optJSONObject("purchaseInfo");
        // Without a purchaseInfo object no payment screen opens; 1001 is among the other failures
        // of OnPurchase.
        if (dOrder == null) {
            String errorMsg = "No D-Store order in purchaseInfo";
            DenaStoreCnLog.e(TAG, errorMsg);
            mOnPurchase.onError(1001, errorMsg);
            return;
        }
        // Boolean.valueOf is true only for "true" in any letter case, so a missing sandbox entry
        // gives false.
        boolean sandbox = Boolean.valueOf(DenaStoreCnUtil.getAppInfoFromApplication(activity).get("sandbox"));
        Intent intent = new Intent(activity, PaymentPickerActivity.class);
        intent.putExtra("sandbox", sandbox);
        intent.putExtra("domain", mDomain);
        // Only the D-Store order is passed, as JSON text; no listener goes into the Intent and the
        // screen is started without a result request.
        intent.putExtra("purchaseJson", dOrder.toString());
        activity.startActivity(intent);
    }

    @Override
    public void showMenubar(Activity activity) {
        // Menubar calls are forwarded to MenubarController, with no state kept here.
        MenubarController.showMenubar(activity);
    }

    @Override
    public void showMenubar(Activity activity, int position) {
        MenubarController.showMenubar(activity, position);
    }

    @Override
    public void hideMenubar(Activity activity) {
        MenubarController.hideMenubar(activity);
    }
}
