package com.sydelix.lcm.sdk.bank;

import android.app.Activity;

import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMError.ErrorType;
import com.sydelix.lcm.sdk.LCMLog;

import org.json.JSONObject;

/**
 * <strong>Wallet</strong>
 * <p>
 * The VC balance of the current user: paid balance, free balance and their currency.
 */
public class Wallet {

    public static final String TAG = Wallet.class.getSimpleName();

    private int paidBalance;
    private int freeBalance;
    private String currency;

    public Wallet(int paidBalance, int freeBalance, String currency) {
        this.paidBalance = paidBalance;
        this.freeBalance = freeBalance;
        this.currency = currency;
    }

    /**
     * 查询当前余额<br/>
     * Gets the current balance of the user: onComplete(wallet, null, null, null), or
     * onComplete(null, null, null, error).
     *
     * @param activity The Activity instance of the client call.
     * @param callback A callback to return result.
     */
    public static void getCurrentBalance(Activity activity, final WalletCallback callback) {
        LCMLog.d(TAG, "Invoke getCurrentBalance()");
        if (activity == null || callback == null) {
            LCMLog.e(TAG, "activity & callback could not be null");
            if (callback != null) {
                callback.onComplete(null, null, null, new LCMError(ErrorType.PARAMETER_ERROR));
            }
            return;
        }
        LCMBankTask.getInstance(activity).getBalance(new LCMBankTask.OnGetBalance() {
            @Override
            public void onComplete(int paidBalance, int freeBalance, String currency) {
                callback.onComplete(new Wallet(paidBalance, freeBalance, currency), null, null, null);
            }

            @Override
            public void onError(LCMError error) {
                LCMLog.e(TAG, "getCurrentBalance error. errorMsg=" + error.getErrorMsg());
                callback.onComplete(null, null, null, error);
            }
        });
    }

    /**
     * 获取付费余额
     */
    public int getPaidBalance() {
        return paidBalance;
    }

    /**
     * 获取免费余额
     */
    public int getFreeBalance() {
        return freeBalance;
    }

    /**
     * 获取货币单位
     */
    public String getCurrency() {
        return currency;
    }

    public interface WalletCallback {
        void onComplete(Wallet wallet, JSONObject payInfo, String memo, LCMError error);
    }
}
