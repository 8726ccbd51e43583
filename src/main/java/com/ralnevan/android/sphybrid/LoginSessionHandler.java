/*
 * Posts the signed-in user's verifier to the request-token URL and reports the outcome through
 * OnCreateSessionComplete. createToken makes a fresh basic-auth client and attaches the persisted
 * cookie store when there is one, then hands over to sendVerifier, which adds the token and the
 * platform user ID and posts the form. A JSON reply with success true syncs the session cookies
 * into the web view before onSuccess; a 503 boots the game by another route without calling back;
 * any other failure reports error 500.
 */
package com.ralnevan.android.sphybrid;

import com.sydelix.lcm.sdk.user.User;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnevan.android.sphybrid.utils.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.DotBootController;
import jp.obtarel.dot.DotLoginSession;
import jp.obtarel.dot.NetworkUtil;
import jp.obtarel.dot.PersistentCookie;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginSessionHandler {
	
	private Dot activity;
	
	public static enum ConnectionState {
		NONE,
		AUTHORIZING,
		SENDING_VERIFIER,
	};
	
	private AsyncHttpClient client;
	private static String TAG = "LoginSessionHandler";
	public LoginSessionHandler(Dot controller) {
		activity = controller;
		client = NetworkUtil.createAsyncHttpClientWithBasicAuth(activity);
	}
	
	/**
	 * Cancels through whichever client is current, and createToken replaces that client on each
	 * call.
	 */
	public void cancelRequests() {
		client.cancelRequests(activity, true);
	}
	
	public void createToken(Map<String, String> paramMap, String token, final OnCreateSessionComplete onComplete) {
		if(Log.isShowDebugLog()){
			Log.i(TAG, "begin authorizeToken");
		}
		RequestParams reqParams;
		if (paramMap != null){
			reqParams = new RequestParams(paramMap);
		}
		else {
			reqParams = new RequestParams();
		}
		if(Log.isShowDebugLog()){
			Log.i(TAG, "Postbody" + reqParams.toString());
		}
		client = NetworkUtil.createAsyncHttpClientWithBasicAuth(activity);
		
		// Reusing the persisted store sends its stored cookies along with the post.
		CookieStore cookieStore = PersistentCookie.getSessionId();
		if (cookieStore != null) {
			client.setCookieStore(cookieStore);
		}

		this.sendVerifier(paramMap, token, onComplete);
	}
	
	private void sendVerifier(Map<String, String> paramMap, String token, final OnCreateSessionComplete onComplete) {
		if(Log.isShowDebugLog()){
			Log.i(TAG, "begin createSession");
		}
		
		User user = Dot.getAppController().getPlatformUser().getUser();
		long uid = user.getUserId();
		
		// The caller's map is modified: oauth_token and sdk_uid are put into it, replacing any
		// entries with those names, and a null map is replaced by a new one.
		if (paramMap == null) {
			paramMap = new HashMap<String, String>();
		}
		paramMap.put("oauth_token", token);
		paramMap.put("sdk_uid", String.valueOf(uid));
		
		RequestParams reqParams = new RequestParams();
		Set<String> set = paramMap.keySet();
		for (String key : set) {
			reqParams.put(key, paramMap.get(key));
		}
		
		if(Log.isShowDebugLog()){
			// Only the keys are logged so the token does not end up in the log
			Log.i(TAG, "Postbody" + set.toString());
		}
		String tokenUrl =AppConfig.getCurRequestTokenURL();
		Log.i(TAG, tokenUrl);
		client.post(tokenUrl,  reqParams, new AsyncHttpResponseHandler() {
			public void onSuccess(String content) {
				try {
					JSONObject jObj = new JSONObject(content);
					// optBoolean yields false when "success" is missing or not true, so such
					// replies count as failures.
					boolean result = jObj.optBoolean("success");
					if (result) {
						// Cookies are synced before onSuccess, so the web view already carries the
						// session when the caller continues.
						PersistentCookie.syncCookiesWithWebview(DotLoginSession.getSessionCookieStore(), null);
						onComplete.onSuccess();
					}
					else {
						onComplete.onError(new WGFError(500, "failed to get access token"));
					}
				} catch (JSONException e) {
					onComplete.onError(new WGFError(500, "server returns unexpected non-JSON result"));
				}
			}
			public void onFailure (Throwable error, String content) {
				// On maintenance the boot path takes over and onComplete is never called.
				if (checkMaintenanceMode(error)) {
					return;
				}
				String errorMessage = "\u672a\u77e5\u95ee\u9898";//Unknown error
				// ConnectException is a subclass of IOException, so it must be tested first or it
				// would get the generic network message.
				if (error instanceof ConnectException) {
					errorMessage = "\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25" ; //Server connection failure
				} else if (error instanceof IOException) {
					errorMessage = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25" ; //Network connection failure
				} 				
				onComplete.onError(new WGFError(500, errorMessage));
			}					
		});
	}

	// A 503 response means maintenance: the game is booted without Ralnevan instead
	private boolean checkMaintenanceMode(Throwable error)
	{
		// Errors that are not an HttpResponseException keep status 0 and never count as
		// maintenance.
		int statusCode = 0; 
		if (error instanceof HttpResponseException) {
	        statusCode = ((HttpResponseException) error).getStatusCode();
	    }		
		if (statusCode == 503) {
			DotBootController.bootGameWithoutRalnevan(Dot.getAppController());
			return true;
		}
		return false;
	}
	
	public static interface OnCreateSessionComplete {
		public void onSuccess();
		public void onError(WGFError error);
	}
}
