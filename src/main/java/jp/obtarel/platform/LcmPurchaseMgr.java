/*
 * Keeps purchase state for the whole process in one lazily created instance and runs the coin
 * purchase flow. purchaseItem buys a VCBundle through the wallet, then in the async callback hands
 * the order to the game server through the current PurchaseItemCommand, or reports a cancel or
 * error to it. spend(VCBundle, String) posts the order to the coin purchase endpoint; on success
 * it refreshes the balance, and on failure it records the bundle and order id in lostVcBundleList.
 * spend(LostVCBundle) resends one recorded entry and removes it from that list on success, so it
 * expects an element taken from getLostVcBundleList.
 */
package jp.obtarel.platform;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.http.LCMJsonObjectRequest;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.bank.VCBundle;
import com.sydelix.lcm.sdk.bank.Wallet;
import com.sydelix.lcm.sdk.social.SocialInfo;
import com.sydelix.lcm.sdk.user.IdBean;
import com.ralnevan.android.sphybrid.command.CommandExecutorImpl;
import com.ralnevan.android.sphybrid.command.PurchaseItemCommand;
import com.ralnevan.android.sphybrid.command.UnsupportedCommandException;
import com.ralnevan.android.sphybrid.WGFError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.obtarel.dot.Dot;

import org.json.JSONObject;

public class LcmPurchaseMgr {
    /**
     * getInstance creates this on its first call and returns the same object on every later call,
     * so all callers share the lists below.
     */
    private static LcmPurchaseMgr instance;
    /**
     * Holds purchases whose spend request failed, waiting for re-delivery. It stays null until the
     * first failed spend or a setter call.
     */
    private List<LostVCBundle> lostVcBundleList;
    /**
     * Stored and returned unchanged. resetIdBeanList sets it back to null, not to an empty list.
     */
    private List<IdBean> mIdBeanList;
    private List<SocialInfo> mLinkInfo;
    private List<VCBundle> vcBundleList;
    private String TAG = "LcmPurchaseMgr";

    public static LcmPurchaseMgr getInstance() {
        if (instance == null) {
            instance = new LcmPurchaseMgr();
        }
        return instance;
    }
    
    public List<SocialInfo> getmLinkInfo() {
        return mLinkInfo;
    }
    
    public List<IdBean> getmIdBeanList() {
        return mIdBeanList;
    }
    
    public void setmIdBeanList(List<IdBean> mIdList) {
        this.mIdBeanList = mIdList;
    }
    
    public void setLinkInfo(List<SocialInfo> mLinkInfo) {
        this.mLinkInfo = mLinkInfo;
    }
    
    public List<VCBundle> getVcBundleList() {
        return vcBundleList;
    }
    
    public void setVcBundleList(List<VCBundle> vcBundleList) {
        this.vcBundleList = vcBundleList;
    }
    
    public List<LostVCBundle> getLostVcBundleList() {
        return lostVcBundleList;
    }
    
    public void setLostVcBundleList(List<LostVCBundle> lostVcBundleList) {
        this.lostVcBundleList = lostVcBundleList;
    }
    
    public void resetIdBeanList(){
        mIdBeanList=null;
    }

    /**
     * Spend game credit to purchase virtual item
     */
    public void purchaseItem(final String itemId, final VCBundle vcBundle,
            final String createTransactionURL, final String closeTransactionURL) {
        // The purchase completes asynchronously. Everything below runs later in the callback, with
        // a non-null error marking failure.
        vcBundle.purchase(Dot.getAppController(), "memo", new Wallet.WalletCallback() {
            @Override
            public void onComplete(Wallet wallet, JSONObject resp, String memo,
                    LCMError error) {
                try {
                    // The command is looked up at callback time through the app controller, game
                    // view controller and web view client, so the instance current at completion
                    // is used. An UnsupportedCommandException thrown in this block is only
                    // printed, and the command then gets no result.
                    CommandExecutorImpl comImpl = Dot.getAppController()
                            .getGameViewController().getWebViewClient()
                            .getCommandExecutorImpl();
                    PurchaseItemCommand command = comImpl
                            .getPurchaseItemCommand();
                    if (error == null) {
                        // Purchase success
                        String orderId = null;
                        String payType = null;

                        // With a null resp both ids stay null. With a resp that lacks a key,
                        // optString gives an empty string rather than null.
                        if (resp != null) {
                            orderId = resp.optString("orderId");
                            payType = resp.optString("payType");
                        }

                        // Both transaction URLs pass through unchanged from the purchaseItem
                        // arguments.
                        command.spendToGameServer(vcBundle, itemId, orderId, payType,
                                createTransactionURL, closeTransactionURL);
                     	String msg = "Purchase success. \n" + 
     	                        "paidBalance: " + wallet.getPaidBalance() + "\n" +
     	                        "freeBalance: " + wallet.getFreeBalance() + "\n" +
     	                        "currency: " + wallet.getCurrency() + "\n" +
     	                        "orderId: " + orderId;

     	            Log.d(TAG, msg);
                    } else {
                        // Purchase failed
                        String msg = "Purchase error. \n" +
                                "error: " + error;
                          Log.e(TAG, msg);
                        // Only a cancel that also cancelled the server order becomes a WGFError
                        // with ERROR_CODE_PURCHASING_CANCELED. Every other error type goes to
                        // purchaseItemError.
                        if (error.getErrorType() == LCMError.ErrorType.BANK_PURCHASE_CANCEL_WITH_SERVER_ORDER_CANCEL) {
                            command.notifyError(new WGFError(PurchaseItemCommand.ERROR_CODE_PURCHASING_CANCELED, "purchasing canceled"));
                        } else {
                            command.purchaseItemError();
                        }
                    }
                } catch (UnsupportedCommandException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reports the spend to the server; on failure the purchase is stored for re-delivery
     * @param vcBundle Virtual product package information
     * @param orderId Payment serial number
     */
    public void spend(final VCBundle vcBundle, final String orderId) {
        // Same endpoint and body layout as the re-delivery overload, so a retry sends the same sku
        // and order_id.
        String url = "https://coin-api.example/users/coin/purchase";

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("sku", vcBundle.getSku());
        params.put("order_id", orderId);
        // Quantity is always the string "1". Each call reports a single bundle.
        params.put("quantity_num", "1");

        // The map's three entries become the JSON request body.
        JSONObject jsonRequest = new JSONObject(params);
        LCMJsonObjectRequest request = new LCMJsonObjectRequest(
                Request.Method.POST, url, jsonRequest,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Refresh the balance
                        updateBalance();

                        Toast.makeText(
                                Dot.getAppController(),
                                "spend success, resp: " + response,
                                Toast.LENGTH_LONG).show();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Cause network problem or other unknown reasons, there is no guarantee the purchase by the game server delivery
                        // Storage purchase information game server, to enable re-delivery
                        // After re-delivery is successful, please clear the stored information
                        
                        Toast.makeText(
                                Dot.getAppController(),
                                "spend error, error: " + error.getMessage(),
                                Toast.LENGTH_LONG).show();
                        // The list is created here on the first failure, so getLostVcBundleList
                        // returns null until some spend has failed or a setter has run.
                        if (lostVcBundleList == null) {
                            lostVcBundleList = new ArrayList<LostVCBundle>();
                        }
                        // The bundle and order id are stored together so spend(LostVCBundle) can
                        // rebuild the same request body.
                        lostVcBundleList.add(new LostVCBundle(vcBundle, orderId));
                    }
                });

        // The request is only queued here. The listeners above run later, once the response or the
        // error arrives.
        VolleyManager.getInstance(Dot.getAppController()).onRunHttp(request);
    }

    /**
     * Re-delivery after the delivery failure
     */
    public void spend(final LostVCBundle lostVCBundle) {
        String url = "https://coin-api.example/users/coin/purchase";

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("sku", lostVCBundle.vcBundle.getSku());
        params.put("order_id", lostVCBundle.orderId);
        params.put("quantity_num", "1");

        JSONObject jsonRequest = new JSONObject(params);
        LCMJsonObjectRequest request = new LCMJsonObjectRequest(
                Request.Method.POST, url, jsonRequest,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Toast.makeText(
                                Dot.getAppController(),
                                "spend success, resp: " + response,
                                Toast.LENGTH_LONG).show();

                        // Remove from the re-dispatch queue
                        lostVcBundleList.remove(lostVCBundle);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the entry is left in the list for another attempt. Nothing is
                        // added here, so a failed retry does not create a duplicate.
                        Toast.makeText(
                                Dot.getAppController(),
                                "spend error, error: " + error.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                });

        VolleyManager.getInstance(Dot.getAppController()).onRunHttp(request);
    }

    /**
     * Requests the current balance from the LCM platform
     */
    private void updateBalance() {
        // The callback takes no action with the returned wallet or error.
        Wallet.getCurrentBalance(Dot.getAppController(), new Wallet.WalletCallback() {
            @Override
            public void onComplete(
                    Wallet wallet, JSONObject other, String memo, LCMError error) {
            }
        });
    }

    /**
     * Pairs a bundle with its payment order id for re-delivery. Instances compare by identity.
     */
    private class LostVCBundle {
        private VCBundle vcBundle; // Virtual product package information
        private String orderId; // Storage payment serial number

        public LostVCBundle(VCBundle vcBundle, String orderId) {
            this.vcBundle = vcBundle;
            this.orderId = orderId;
        }
    }
}
