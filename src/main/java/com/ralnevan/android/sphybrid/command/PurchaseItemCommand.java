/*
 * Carries out a purchase requested by page JavaScript and reports the result through
 * `purchaseCallback.dispatchCompleteEvent`. `execute` masks the view, shows a dialog, saves
 * `cbid`, checks the network and calls `createTransaction`. `createTransaction` takes an item id
 * from the billing JSON, finds the cached `VCBundle` whose meta lists that id and hands the
 * purchase to `LcmPurchaseMgr`. `spendToGameServer` and `purchaseItemError` are public and are not
 * called within this class. The first reports the purchase to the game server and completes
 * according to the server's `success` flag. Each outcome ends in `notifyComplete`, and the later
 * methods use `activity`, `client`, `mDialog` and `callbackId` as set by `execute`.
 */
package com.ralnevan.android.sphybrid.command;

import android.app.ProgressDialog;

import com.sydelix.g10000003.denacn.R;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.bank.VCBundle;
import com.sydelix.lcm.sdk.user.User;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.WGFError;
import com.ralnevan.android.sphybrid.utils.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.NetworkUtil;
import jp.obtarel.platform.LcmPurchaseMgr;
import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;
import jp.obtarel.platform.PlatformTransaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseItemCommand implements Command {
	private static String TAG = "PurchaseItemCommand";

	private ProgressDialog mDialog;
	private Dot activity;
	/**
	 * Created anew on each `execute` with basic auth, and used by `spendToGameServer` for the
	 * server request.
	 */
	private AsyncHttpClient client;

	public static int ERROR_CODE_PURCHASING_FAILED = 10002;
	public static int ERROR_CODE_PURCHASING_CANCELED = 10003;

	private String callbackId;

	public String getName() {
		return "/purchase_item";
	}

	/**
	 * `billingParams` is JSON-stringified and URI-encoded, so its `&` and `=` cannot split it in
	 * `parseFragment`, and `Uri.decode` restores the JSON there. `resultString` is set on the
	 * event in both branches.
	 */
	public String getJSInterface() {
		return "(function(){"
				+ "window.sphybrid.purchaseCallback = document.createElement('div');"
				+ "window.sphybrid.purchaseItem = function(createTransactionPath, closeTransactionPath, billingParams, callback){"
				+ "  var callbackId = window.sphybrid.callbackRegistry.length;"
				+ "  window.sphybrid.callbackRegistry[callbackId] = callback;"
				+ "  location.href=\"sphybrid://"
				+ getName()
				+ "#create_transaction_path=\" + createTransactionPath + "
				+ "\"&close_transaction_path=\" + closeTransactionPath + "
				+ "\"&billing_params=\" + encodeURIComponent(JSON.stringify(billingParams))"
				+ " + \"&cbid=\" + callbackId;" + "};"
				+ "window.sphybrid.purchaseCallback.addEventListener('onPurchaseComplete', function(event) {"
				+ "  window.sphybrid.callbackRegistry[event.callbackId]"
				+ ".call(this, event.error, event.resultString);"
				+ "}, false);"
				+ "window.sphybrid.purchaseCallback.dispatchCompleteEvent = "
				+ "function(callbackId, errorCode, description, resultString){"
				+ " var onCompleteEvent = document.createEvent(\"Event\"); "
				+ "onCompleteEvent.initEvent(\"onPurchaseComplete\", true, true); "
				+ "onCompleteEvent.callbackId = callbackId; "
				+ "if(errorCode){ "
				+ " onCompleteEvent.error = {}; "
				+ " onCompleteEvent.error.errorCode = errorCode; "
				+ " onCompleteEvent.error.description = description; "
				+ "} else { "
				+ " onCompleteEvent.error = null; "
				+ "} "
				+ "onCompleteEvent.resultString = resultString; "
				+ " window.sphybrid.purchaseCallback.dispatchEvent(onCompleteEvent);}; })();";
	}

	public void execute(Dot activity, Map<String, String> params) {
		this.activity = activity;
		this.client = NetworkUtil
				.createAsyncHttpClientWithBasicAuth(this.activity);
		this.activity.getGameViewController().addMaskView();
		if (mDialog == null) {
			mDialog = new ProgressDialog(activity);
			mDialog.setCancelable(false);
		}
		mDialog.setMessage(activity.getString(R.string.createtra));
		mDialog.show();

		this.callbackId = params.get("cbid");

		boolean isNetworkConnected = NetworkUtil
				.isNetworkConnectedOrConnecting(activity);
		// Without a connection the request completes at once with error 10002, and no transaction
		// is started.
		if (!isNetworkConnected) {
			notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED,
					"network connection is unavailable"));
		} else {
			String createTransactionURL = AppConfig.makeGameServerURL(params
					.get("create_transaction_path"));
			String closeTransactionURL = AppConfig.makeGameServerURL(params
					.get("close_transaction_path"));
			String billingParams = params.get("billing_params");

			if (Log.isShowDebugLog())
				Log.d(TAG, "execute PurchaseItemCommand");

			this.createTransaction(billingParams, createTransactionURL,
					closeTransactionURL);
		}
	}

	/**
	 * Reads the item id from billingParams, looks up the cached vcBundle whose
	 * meta contains that id and starts the purchase through LcmPurchaseMgr.
	 * @param billingParams called from JS interface
	 * @param createTransactionURL 
	 * @param closeTransactionURL
	 */
	public void createTransaction(String billingParams,
			String createTransactionURL, String closeTransactionURL) {

		if (Log.isShowDebugLog())
			Log.v(TAG, "begin createTransaction");

		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("itemData", billingParams);
		String itemId = "";
		try {
			JSONObject billingJson = new JSONObject(billingParams);
			JSONArray items = billingJson.getJSONArray("items");
			// Each entry overwrites `itemId`, so only the last item counts. With items whose ids
			// are `5` and then `7`, `itemId` ends as `7`. A missing `quantity` throws and ends the
			// loop early.
			for (int i = 0; i < items.length(); i++) {
				JSONObject entry = items.getJSONObject(i);
				entry.getString("quantity");
				JSONObject item = entry.getJSONObject("item");
				itemId = item.getString("id");
			}
			Log.d("PurchaseItemCommand%d", itemId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestParams params = new RequestParams();
        
		for (final String itr : paramMap.keySet()) {
			params.put(itr, paramMap.get(itr));
		}

		// vc bundle  
		List<VCBundle> vcBundles = LcmPurchaseMgr.getInstance().getVcBundleList();
		VCBundle vcBundle = null;
		// `itemId` must be a decimal integer: other text makes `Integer.valueOf` throw
		// `NumberFormatException`, which this method does not catch.
		int index = Integer.valueOf(itemId);
        
		// An index of 0 skips the search, so `vcBundle` stays null and the purchase fails.
		if(0 != index){
			for (int k = 0; k < vcBundles.size(); k++) {
				VCBundle vcBundle_sub = vcBundles.get(k);
				String bundleDesc = vcBundle_sub.getBundleDesc();

				boolean bFound = false;
				try {
					JSONObject jsonBd = new JSONObject(bundleDesc);
					JSONArray vcItemsArray = jsonBd.getJSONArray("meta");

					for (int i = 0; i < vcItemsArray.length(); i++) {
						JSONObject vcItem = vcItemsArray.getJSONObject(i);
						String idvc = vcItem.getString("id");
						// The id is compared in normalised form: `007` parses to 7, so it matches
						// a meta id of `7` but not one of `007`.
						if (idvc.equals(String.valueOf(index))) {
							vcBundle = vcBundle_sub;
							bFound = true;
							break;
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (bFound) {
					break;
				}

			}
		}
		
		// When no bundle lists the id, the request completes with error 10002.
		if(vcBundle == null){
			notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED,
			"purchasing item failed"));
		}else{
			// The raw `itemId` string is passed on, not the normalised index.
			LcmPurchaseMgr.getInstance().purchaseItem(itemId, vcBundle, createTransactionURL,
					closeTransactionURL);			
		}
	}

	/**
	 * Sends the purchase result to the game server with a GET request to
	 * createTransactionURL; on the server's response we notifySuccess or
	 * notifyError, and on a request failure we notifyError.
	 * @param vcBundle vc bundle, found in method createTransaction()
	 * @param itemId    item id, got from billing params at method createTransaction()
	 * @param orderId   order id of the purchase
	 * @param payType   payment type
	 * @param createTransactionURL  game server URL the request is sent to
	 * @param closeTransactionURL   not used here
	 */
	public void spendToGameServer(VCBundle vcBundle, String itemId, final String orderId,
			String payType, final String createTransactionURL, final String closeTransactionURL) {

		mDialog.dismiss();
		// close transaction
		if (mDialog == null) {
			mDialog = new ProgressDialog(activity);
			mDialog.setCancelable(false);
		}		
		mDialog.setMessage(activity.getString(R.string.closetra));
		mDialog.show();
		
		// The platform user's numeric id is sent as `sdk_uid`.
		User user = Dot.getAppController().getPlatformUser()
				.getUser();
		long uid = user.getUserId();

		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("sku", vcBundle.getSku());
		paramMap.put("order_id", orderId);
		// The quantity is always sent as `1`, whatever quantity the billing params held.
		paramMap.put("quantity_num", "1");
		paramMap.put("pay_type", payType);
		paramMap.put("oauth_token", LCMSDK.getAccessToken());
		paramMap.put("item_id", itemId);// item id is item_id
		paramMap.put("sdk_uid", String.valueOf(uid));

		RequestParams params = new RequestParams();
		for (final String itr : paramMap.keySet()) {
			params.put(itr, paramMap.get(itr));
		}
		// A GET request puts these parameters in the query string of `createTransactionURL`.
		client.get(createTransactionURL, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						try {
							JSONObject tp = new JSONObject(response);
							// `optBoolean` gives false when `success` is missing or not a boolean,
							// so only an explicit true counts as success.
							boolean success = tp.optBoolean("success");
							if (!success) {
								notifyError(new WGFError(
										ERROR_CODE_PURCHASING_FAILED,
										"purchasing item failed"));
							} else {
								// The whole response body is passed to the page as `resultString`.
								notifySuccess(response);
							}

						} catch (JSONException e) {
							// A response that is not JSON goes through the same failure path, with
							// the exception text as the description.
							this.onFailure(e, "");
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						if (Log.isShowDebugLog())
							Log.e(TAG, error.toString());
						
						notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED,
								error.toString()));
					}
				});
	}

	public void purchaseItemError() {
		mDialog.dismiss();
		notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, ""));
	}

	public void notifySuccess(String resultString) {
		String errorCode = "null";
		String description = "null";
		notifyComplete(errorCode, description, resultString);
	}

	public void notifyError(WGFError error) {
		// On error the page receives an empty string as `resultString`.
		String resultString = "";
		notifyComplete(String.valueOf(error.getCode()), error.getDescription(),
				resultString);
	}

	private void notifyComplete(String errorCode, String description,
			String resultString) {
		mDialog.dismiss();

		this.activity.getGameViewController().removeMaskView();
		// The balance button is refreshed after every outcome, including failures.
		this.activity.getGameViewController().updateBalanceButton();

		String escapedResultString = toJSString(resultString);

		this.activity
				.getGameViewController()
				.getWebView()
				.invokeJS(
						"if(window.sphybrid && window.sphybrid.purchaseCallback)  window.sphybrid.purchaseCallback.dispatchCompleteEvent("
								+ toJSString(this.callbackId)
								+ ","
								+ errorCode
								+ ","
								+ toJSString(description)
								+ ","
								+ escapedResultString
								+ ");");
	}

	private static String toJSString(String value) {
		return value == null ? "null" : JSONObject.quote(value);
	}
	
	private static void cancelTransaction(String transactionId) {
		PlatformProxy.cancelTransaction(transactionId,
				new PlatformSuccessCallback() {
					@Override
					public void onSuccess() {

					}

					@Override
					public void onSuccess(PlatformTransaction transaction) {
						Log.isShowDebugLog();
					}

					@Override
					public void onError(PlatformError error) {
						if (Log.isShowDebugLog())
							Log.w(TAG, "cancel transaction error");
					}
				});
	}

}
