package com.sydelix.lcm.sdk.authorize;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request.Method;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.http.LCMJsonObjectRequest;
import com.sydelix.lcm.http.LCMStringRequest;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.social.SocialInfo;
import com.sydelix.lcm.sdk.user.IdBean;
import com.sydelix.lcm.sdk.user.User;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User Authorization task
 */
public class LCMAuthorizationTask {
	/**
	 * Both the instance and its application Context live in static storage for the rest of the
	 * process once getInstance is first called.
	 */
	private static final String TAG = LCMAuthorizationTask.class.getSimpleName();
	private Context mContext;
	private static LCMAuthorizationTask mInstance;
	private LCMApplication application;

	/**
	 * The host Application must be an LCMApplication, or this cast throws ClassCastException on
	 * the first getInstance call.
	 */
	private LCMAuthorizationTask(Context context) {
		mContext = context.getApplicationContext();
		application = (LCMApplication) context.getApplicationContext();
	}

	/**
	 * Return an instance of LCMAuthorizationTask
	 * 
	 * @param context
	 *            Context This is the instance to Application or Activity
	 *            context.
	 * @return Instance of the LCMAuthorizationTask.
	 */
	public static LCMAuthorizationTask getInstance(Context context) {
		// Only the first caller's application Context is kept. Later calls return the same instance
		// and ignore the Context they pass.
		if (mInstance == null) {
			mInstance = new LCMAuthorizationTask(context);
		}
		return mInstance;
	}

	public interface GetStoreTypeListener {
		/**
		 * Gets called when requesting the store type succeeded
		 * 
		 * @param response
		 *            The HTTP response body
		 */
		public void onSuccess(String response);

		/**
		 * Gets called when requesting the store type failed
		 * 
		 * @param error
		 *            An object of VolleyError, represent the error that HTTP
		 *            request failed.
		 */
		public void onError(VolleyError error);
	}

	/**
	 * Get the store type information for this app and device.
	 * 
	 * @param listener
	 *            An instance of {@link LCMAuthorizationTask.GetStoreTypeListener}.
	 */
	public void getStoreType(final GetStoreTypeListener listener) {
		// Builds a GET query from app and device identifiers. If building the URL throws
		// LCMException or UnsupportedEncodingException, the error goes to listener.onError.
		try {
			String baseUrl = AuthApiConst.getGetStoreTypeApi();
			StringBuilder urlBuilder = new StringBuilder();
			String imei = Utils.getImei(mContext);
			String imsi = Utils.getImsi(mContext);
			String mac = Utils.getMacAddress(mContext);
			String androidId = Utils.getAndroidId(mContext);
			// Only bundleId and the signature go through Utils.encodeUrl. The affcode and
			// appVersion values from loadAppInfo, and the device ids below, are appended as they
			// are. The signatureSHA1 key carries the value of getSignatureMD5. sdkVersion is the
			// fixed literal "RC8.7".
			urlBuilder.append("?bundleId=").append(Utils.encodeUrl(Utils.getPackageName(mContext))).append("&signatureSHA1=")
					.append(Utils.encodeUrl(Utils.getSignatureMD5(mContext))).append("&affcode=")
					.append(application.loadAppInfo(mContext).get("affcode")).append("&appVersion=")
					.append(application.loadAppInfo(mContext).get("appVersion")).append("&sdkVersion=")
					.append("RC8.7").append("&imei=");
			// A null or empty id still leaves its key with an empty value, so every key is always
			// present. For example, with no IMSI the query contains "&imsi=&mac=...".
			if (!TextUtils.isEmpty(imei)) {
				urlBuilder.append(imei);
			}
			urlBuilder.append("&imsi=");
			if (!TextUtils.isEmpty(imsi)) {
				urlBuilder.append(imsi);
			}
			urlBuilder.append("&mac=");
			if (!TextUtils.isEmpty(mac)) {
				urlBuilder.append(mac);
			}
			urlBuilder.append("&androidid=");
			if (!TextUtils.isEmpty(androidId)) {
				urlBuilder.append(androidId);
			}
			// The query starts with "?", so the base URL from AuthApiConst is expected to have no
			// query string of its own.
			String url = baseUrl + urlBuilder.toString();
			LCMLog.i(TAG, "getStoreType request/url=" + url);
			LCMStringRequest request = new LCMStringRequest(url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							LCMLog.i(TAG, "getStoreType response:" + response);
							listener.onSuccess(response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							LCMLog.e(TAG, "getStoreType error", error);
							listener.onError(error);
						}
					});
			VolleyManager.getInstance(mContext).onRunHttp(request);
		} catch (LCMException e) {
			LCMLog.e(TAG, "getStoreType failed", e);
			listener.onError(new VolleyError(e));
		} catch (UnsupportedEncodingException e) {
			// An encoding failure is printed to the stack trace rather than LCMLog.
			e.printStackTrace();
			listener.onError(new VolleyError(e));
		}
	}

	public interface GetLinkInfoListener {

		/**
		 * Gets called when requesting the linked account information succeeded
		 * 
		 * @param response
		 *            The HTTP response body
		 */
		public void onSuccess(String response);

		/**
		 * Gets called when requesting the linked account information failed
		 * 
		 * @param error
		 *            An object of VolleyError, represent the error that HTTP
		 *            request failed.
		 */
		public void onError(VolleyError error);
	}

	/**
	 * Get a list of previously linked social account information.
	 * 
	 * @param listener
	 *            An instance of {@link LCMAuthorizationTask.GetLinkInfoListener}.
	 */

	public void getLinkInfo(final GetLinkInfoListener listener) {
		try {
			// The URL is used as returned, with no parameters added here.
			String url = AuthApiConst.getGetLinkInfoApi();
			LCMLog.i(TAG, "getLinkInfo request/url=" + url);
			LCMStringRequest request = new LCMStringRequest(url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							LCMLog.i(TAG, "getLinkInfo response:" + response);
							listener.onSuccess(response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							LCMLog.e(TAG, "getLinkInfo error", error);
							listener.onError(error);
						}
					});
			VolleyManager.getInstance(mContext).onRunHttp(request);
		} catch (LCMException e) {
			LCMLog.e(TAG, "getLinkInfo failed", e);
			listener.onError(new VolleyError(e));
		}
	}

	public interface LinkAccountListener {
		/**
		 * Gets called when link account succeeded
		 * 
		 * @param response
		 *            The parsed HTTP response
		 */
		public void onSuccess(JSONObject response);

		/**
		 * Gets called when link account failed
		 * 
		 * @param error
		 *            An object of VolleyError, represent the error that HTTP
		 *            request failed.
		 */
		public void onError(VolleyError error);
	}

	/**
	 * 
	 * Link a new social account
	 * 
	 * @param socialInfo
	 *            An instance of {@link com.sydelix.lcm.sdk.social.SocialInfo}.
	 * @param listener
	 *            An instance of {@link LCMAuthorizationTask.LinkAccountListener}.
	 */

	public void linkAccount(SocialInfo socialInfo,
			final LinkAccountListener listener) {
		// If AuthApiConst or the request setup throws LCMException, the error is only logged and
		// neither listener callback fires.
		try {
			String baseUrl = AuthApiConst.getLinkAccountApi();
			Map<String, Object> params = new HashMap<String, Object>();
			// The JSON body has the keys social_type, social_account and social_info. loadAccount
			// and linkOrLoadAccount send the same three keys.
			params.put("social_type", socialInfo.getSocialType());
			params.put("social_account", socialInfo.getSocialAccount());
			params.put("social_info", socialInfo.getSocialInfo());
			JSONObject jsonParams = new JSONObject(params);
			LCMLog.i(TAG, "linkAccount url: " + baseUrl);
			LCMJsonObjectRequest request = new LCMJsonObjectRequest(
					Method.POST, baseUrl, jsonParams,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							LCMLog.i(TAG, "linkAccount response:" + response);
							listener.onSuccess(response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							LCMLog.e(TAG, "linkAccount error", error);
							listener.onError(error);
						}
					});
			VolleyManager.getInstance(mContext).onRunHttp(request);
		} catch (LCMException e) {
			LCMLog.e(TAG, "linkAccount failed", e);
			listener.onError(new VolleyError(e));
		}
	}

	public interface UnlinkAccountListener {
		/**
		 * Gets called when unlink account succeeded
		 * 
		 */
		public void onSuccess();

		/**
		 * Gets called when unlink account failed
		 * 
		 * @param error
		 *            An object of VolleyError, represent the error that HTTP
		 *            request failed.
		 */
		public void onError(VolleyError error);
	}

	/**
	 * Unlink the social account.
	 * 
	 * @param socialInfo Social information.
	 * @param listener An instance of {@link LCMAuthorizationTask.UnlinkAccountListener}.
	 */
	public void unlinkAccount(SocialInfo socialInfo, final UnlinkAccountListener listener) {
		try {
			// Only social_type is sent, so the account to unlink is identified by its social type
			// alone.
			String baseUrl = AuthApiConst.getUnlinkAccountApi();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("social_type", socialInfo.getSocialType());
			JSONObject jsonParams = new JSONObject(params);
			LCMLog.i(TAG, "unlinkAccount url: " + baseUrl);
			LCMJsonObjectRequest request = new LCMJsonObjectRequest(
					Method.POST, baseUrl, jsonParams,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							LCMLog.i(TAG, "unlinkAccount response:" + response);
							// The response body is logged but not passed on. Success carries no
							// data.
							listener.onSuccess();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							LCMLog.e(TAG, "unlinkAccount error", error);
							listener.onError(error);
						}
					});
			VolleyManager.getInstance(mContext).onRunHttp(request);
		} catch (LCMException e) {
			LCMLog.e(TAG, "unlinkAccount failed", e);
			listener.onError(new VolleyError(e));
		}
	}

	public interface LoadAccountListener {
		/**
		 * Gets called when load account succeeded
		 * 
		 * @param response
		 *            The parsed HTTP response
		 */
		public void onSuccess(JSONObject response);

		/**
		 * Gets called when load account failed
		 * 
		 * @param error
		 *            An object of VolleyError, represent the error that HTTP
		 *            request failed.
		 */
		public void onError(VolleyError error);
	}


	/**
	 * Switch to another account from the linked account information.
	 * 
	 * @param socialInfo Social information.
	 * @param listener An instance of {@link LCMAuthorizationTask.LoadAccountListener}.
	 */
	public void loadAccount(SocialInfo socialInfo, final LoadAccountListener listener) {
		try {
			String baseUrl = AuthApiConst.getLoadAccountApi();
			Map<String, Object> params = new HashMap<String, Object>();
			// Same body as linkAccount. Only the endpoint differs.
			params.put("social_type", socialInfo.getSocialType());
			params.put("social_account", socialInfo.getSocialAccount());
			params.put("social_info", socialInfo.getSocialInfo());
			JSONObject jsonParams = new JSONObject(params);
			LCMLog.i(TAG, "loadAccount url: " + baseUrl);
			LCMJsonObjectRequest request = new LCMJsonObjectRequest(
					Method.POST, baseUrl, jsonParams,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							LCMLog.i(TAG, "loadAccount response:" + response);
							listener.onSuccess(response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							LCMLog.e(TAG, "loadAccount error", error);
							listener.onError(error);
						}
					});
			VolleyManager.getInstance(mContext).onRunHttp(request);
		} catch (LCMException e) {
			LCMLog.e(TAG, "loadAccount failed", e);
			listener.onError(new VolleyError(e));
		}
	}

	public interface LinkOrLoadAccountListener {
		public void onSuccess(JSONObject response);

		public void onError(VolleyError error);
	}

	/**
	 * 
	 * Link or Load an account
	 * 
	 * @param socialInfo
	 *            An instance of {@link com.sydelix.lcm.sdk.social.SocialInfo}.
	 * @param listener
	 *            An instance of {@link LCMAuthorizationTask.LinkOrLoadAccountListener}.
	 */
	public void linkOrLoadAccount(SocialInfo socialInfo, final LinkOrLoadAccountListener listener) {
		try {
			// Same body as linkAccount and loadAccount, posted to a third endpoint.
			String baseUrl = AuthApiConst.getLinkOrLoadAccountApi();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("social_type", socialInfo.getSocialType());
			params.put("social_account", socialInfo.getSocialAccount());
			params.put("social_info", socialInfo.getSocialInfo());
			JSONObject jsonParams = new JSONObject(params);
			LCMLog.i(TAG, "linkOrLoadAccount url: " + baseUrl);
			LCMJsonObjectRequest request = new LCMJsonObjectRequest(Method.POST, baseUrl, jsonParams,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							LCMLog.i(TAG, "linkOrLoadAccount response:" + response);
							listener.onSuccess(response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							LCMLog.e(TAG, "linkOrLoadAccount error", error);
							listener.onError(error);
						}
					});
			VolleyManager.getInstance(mContext).onRunHttp(request);
		} catch (LCMException e) {
			LCMLog.e(TAG, "linkAccount failed", e);
			listener.onError(new VolleyError(e));
		}
	}

	public interface GetAllUserIdsListener {
		/**
		 * Gets called when requesting the list of previously logged in user
		 * succeeded
		 * 
		 * @param idBeans
		 *            An list of {@link com.sydelix.lcm.sdk.user.IdBean}.
		 */
		public void onSuccess(List<IdBean> idBeans);

		/**
		 * Gets called when requesting the list of previously logged in user
		 * failed
		 * 
		 * @param error
		 *            An object of VolleyError, represent the error that HTTP
		 *            request failed.
		 */
		public void onError(VolleyError error);
	}

	/**
	 * Get the ids of previously logged in users.
	 * 
	 * @param listener
	 *            An instance of {@link LCMAuthorizationTask.GetAllUserIdsListener}.
	 */

	public void getAllUserIds(final GetAllUserIdsListener listener) {
		try {
			String baseUrl = AuthApiConst.getGetAllUserIdsApi();
			LCMLog.i(TAG, "getAllUserIds request/url=" + baseUrl);
			LCMStringRequest request = new LCMStringRequest(baseUrl,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							LCMLog.i(TAG, "getAllUserIds response:" + response);
							List<IdBean> beans = new ArrayList<IdBean>();
							// Each entry in "lids" is read as a string and handed to
							// IdBean.parseFromJson. No "lids" gives an empty list; a JSONException
							// reports an error.
							try {
								JSONObject json = new JSONObject(response);
								JSONArray jsonArray = json.optJSONArray("lids");
								for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
									String lidJson = jsonArray.getString(i);
									IdBean idBean = IdBean.parseFromJson(lidJson);
									beans.add(idBean);
								}
							} catch (JSONException e) {
								LCMLog.e(TAG, "json error", e);
								listener.onError(new ParseError(e));
								return;
							}
							listener.onSuccess(beans);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							LCMLog.e(TAG, "getAllUserIds error", error);
							listener.onError(error);
						}
					});
			VolleyManager.getInstance(mContext).onRunHttp(request);
		} catch (LCMException e) {
			LCMLog.e(TAG, "getAllUserIds failed", e);
			listener.onError(new VolleyError(e));
		}
	}

	public interface ResetUserListener {
		/**
		 * Gets called when reset user succeeded
		 *  @param before
		 * 			User information before
		 * @param after
		 *            User information after
		 * @param accessToken
		 *            Access token returned by the server
 		 */
		public void onSuccess(User before, User after, String accessToken);

		/**
		 * Gets called when reset user failed
		 * 
		 * @param error
		 *            An object of VolleyError, represent the error that HTTP
		 *            request failed.
		 */
		public void onError(VolleyError error);
	}

	/**
	 * Resets the current user.
	 * 
	 * @param listener
	 *            An instance of {@link LCMAuthorizationTask.ResetUserListener}.
	 */

	public void resetUser(final ResetUserListener listener) {
		try {
			String baseUrl = AuthApiConst.getResetUserApi();
			LCMLog.i(TAG, "resetUser request/url=" + baseUrl);
			// The POST body is an empty JSON object. The request sends no fields of its own.
			LCMJsonObjectRequest request = new LCMJsonObjectRequest(Method.POST, baseUrl, new JSONObject(),
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							// The response carries an access token, so it is not logged
							LCMLog.i(TAG, "resetUser response received");
							// The response is expected to hold the objects userInfoBefore and
							// userInfoAfter and the string accessToken. optString yields "" when
							// accessToken is absent.
							JSONObject userInfoBefore = response.optJSONObject("userInfoBefore");
							JSONObject userInfoAfter = response.optJSONObject("userInfoAfter");
							String accessToken = response.optString("accessToken");
							// Each object is turned back into a String because User.parseFromJson
							// takes JSON text.
							User before = User.parseFromJson(userInfoBefore.toString());
							User after = User.parseFromJson(userInfoAfter.toString());
							listener.onSuccess(before, after, accessToken);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							LCMLog.e(TAG, "resetUser error", error);
							listener.onError(error);
						}
					});
			VolleyManager.getInstance(mContext).onRunHttp(request);
		} catch (LCMException e) {
			LCMLog.e(TAG, "resetUser failed", e);
			listener.onError(new VolleyError(e));
		}
	}

	/**
	 * Listener for {@link #switchUser(String, SwitchUserListener)}.
	 *
	 */
	public interface SwitchUserListener {
		/**
		 * Gets called when switch user succeeded
		 *  @param before
		 * 			User information before
		 * @param after
		 *            User information after
		 * @param accessToken
		 *            Access token returned by the server
		 */
		public void onSuccess(User before, User after, String accessToken);

		/**
		 * Gets called when switch user failed
		 * 
		 * @param error
		 *            An object of VolleyError, represent the error that HTTP
		 *            request failed.
		 */
		public void onError(VolleyError error);
	}

	/**
	 * Switches to another account.
	 * @param userId User Id.
	 * @param listener An instance of {@link LCMAuthorizationTask.SwitchUserListener}.
	 */
	public void switchUser(String userId, final SwitchUserListener listener) {
		try {
			String baseUrl = AuthApiConst.getSwitchUserApi();
			Map<String, Object> params = new HashMap<String, Object>();
			// The server reads the target id under the key "targetLid". The value is passed
			// through exactly as given.
			params.put("targetLid", userId);
			JSONObject jsonParams = new JSONObject(params);
			LCMLog.i(TAG, "switchUser url: " + baseUrl);
			LCMJsonObjectRequest request = new LCMJsonObjectRequest(Method.POST, baseUrl, jsonParams,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							// The response carries an access token, so it is not logged
							LCMLog.i(TAG, "switchUser response received");
							// Parsed the same way as the resetUser response: two user objects and
							// an access token.
							JSONObject userInfoBefore = response.optJSONObject("userInfoBefore");
							JSONObject userInfoAfter = response.optJSONObject("userInfoAfter");
							String accessToken = response.optString("accessToken");
							User before = User.parseFromJson(userInfoBefore.toString());
							User after = User.parseFromJson(userInfoAfter.toString());
							listener.onSuccess(before, after, accessToken);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							LCMLog.e(TAG, "switchUser error", error);
							listener.onError(error);
						}
					});
			VolleyManager.getInstance(mContext).onRunHttp(request);
		} catch (LCMException e) {
			LCMLog.e(TAG, "switchUser failed", e);
			listener.onError(new VolleyError(e));
		}
	}
}
