/*
 * Turns the server's user JSON into a User and runs the social-account calls for it. Each call
 * forwards to the activity's LCMAuthorizationTask singleton and converts the reply, or the Volley
 * error, into a one-shot callback of its own interface. linkAccount lets a SocialProvider collect
 * the account first when one serves the type, then calls link. loadAccount also writes the new
 * access token and user into LCMApplication before calling back. The storeAccount field is the
 * state shared across these: loadAccount attaches this same object to both users it builds.
 */
package com.sydelix.lcm.sdk.user;

import android.app.Activity;

import com.android.volley.VolleyError;
import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.authorize.LCMAuthorizationTask;
import com.sydelix.lcm.sdk.social.SocialInfo;
import com.sydelix.lcm.socialprovider.SocialProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LCM user, parsed from the server's "userInfo":
 * {"userId":123,"storeAccount":{"storeUserId":"..","storeType":".."}}.
 * Its social accounts are listed, linked, unlinked and loaded through LCMAuthorizationTask.
 */
public class User {

    private static final String TAG = User.class.getSimpleName();

    /**
     * optLong leaves 0 when the key is absent.
     */
    private long userId;
    private StoreAccount storeAccount;

    /**
     * A text that is not a JSON object gives a user with id 0 and no store account.
     */
    public static User parseFromJson(String json) {
        User user = new User();
        try {
            JSONObject jo = new JSONObject(json);
            user.userId = jo.optLong("userId");
            JSONObject storeJson = jo.optJSONObject("storeAccount");
            // Created even when "storeAccount" is missing, so a parsed user's store account is
            // non-null but may be empty.
            StoreAccount account = new StoreAccount();
            if (storeJson != null) {
                // A null fallback keeps absent keys null instead of turning them into empty
                // strings.
                account.setStoreUserId(storeJson.optString("storeUserId", null));
                account.setStoreType(storeJson.optString("storeType", null));
            }
            user.storeAccount = account;
        } catch (JSONException e) {
            LCMLog.e(TAG, "parseFromJson error. json=" + json, e);
        }
        return user;
    }

    public long getUserId() {
        return userId;
    }

    public StoreAccount getStoreAccount() {
        return storeAccount;
    }

    public void setStoreAccount(StoreAccount storeAccount) {
        this.storeAccount = storeAccount;
    }

    /**
     * Lists the social accounts of this user: {"linkInfo":[{"social_type",..}, ..]}.
     */
    public void getLinkInfo(Activity activity, final GetLinkInfoCallback callback) {
        LCMAuthorizationTask.getInstance(activity).getLinkInfo(new LCMAuthorizationTask.GetLinkInfoListener() {
            @Override
            public void onSuccess(String response) {
                // A reply with no "linkInfo" array gives an empty list and no error.
                List<SocialInfo> list = new ArrayList<SocialInfo>();
                try {
                    JSONArray arr = new JSONObject(response).optJSONArray("linkInfo");
                    for (int i = 0; arr != null && i < arr.length(); i++) {
                        // A non-object element, or a reply that is not a JSON object, fails the
                        // whole call, so no partial list is ever returned.
                        JSONObject jo = arr.getJSONObject(i);
                        // optString gives "" for an absent key.
                        list.add(new SocialInfo(jo.optString("social_type"), jo.optString("social_account"),
                                jo.optString("social_info")));
                    }
                } catch (JSONException e) {
                    LCMLog.e(TAG, "getLinkInfo parse error", e);
                    callback.onComplete(null, new LCMError(LCMError.ErrorType.AUTH_GET_LINK_INFO_ERROR));
                    return;
                }
                callback.onComplete(list, null);
            }

            @Override
            public void onError(VolleyError error) {
                callback.onComplete(null, new LCMError(error, LCMError.ErrorType.AUTH_GET_LINK_INFO_ERROR));
            }
        });
    }

    /**
     * Where a social provider serves the type, it first asks the user for the account (a phone
     * number and its verify code, say), which is then linked.
     */
    public void linkAccount(final Activity activity, final SocialInfo socialInfo, final LinkAccountCallback callback) {
        // Null when neither a registered nor a mapped provider serves the type; socialInfo is then
        // linked exactly as given.
        SocialProvider provider = SocialProvider.getInstance(activity, socialInfo.getSocialType());
        if (provider == null) {
            link(activity, socialInfo, callback);
            return;
        }
        provider.getSocialAccount(activity, new SocialProvider.GetSocialAccountListener() {
            @Override
            public void onSuccess(JSONObject account) {
                // The provider's "userId" becomes the account and its whole JSON becomes the
                // social info, e.g. a phone number with its verify code.
                link(activity, new SocialInfo(socialInfo.getSocialType(), account.optString("userId"), account.toString()), callback);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                LCMLog.e(TAG, "getSocialAccount error. code=" + errorCode + " msg=" + errorMsg);
                // The provider's code and message are only logged; the caller gets
                // AUTH_SOCIAL_ACCOUNT_ERROR and a null account.
                callback.onComplete(socialInfo.getSocialType(), null, new LCMError(LCMError.ErrorType.AUTH_SOCIAL_ACCOUNT_ERROR));
            }
        });
    }

    /**
     * The type and account are returned on success and on error alike, so the caller knows which
     * link failed; the response body is not read.
     */
    private void link(Activity activity, final SocialInfo socialInfo, final LinkAccountCallback callback) {
        LCMAuthorizationTask.getInstance(activity).linkAccount(socialInfo, new LCMAuthorizationTask.LinkAccountListener() {
            @Override
            public void onSuccess(JSONObject response) {
                callback.onComplete(socialInfo.getSocialType(), socialInfo.getSocialAccount(), null);
            }

            @Override
            public void onError(VolleyError error) {
                callback.onComplete(socialInfo.getSocialType(), socialInfo.getSocialAccount(),
                        new LCMError(error, LCMError.ErrorType.AUTH_LINK_ACCOUNT_ERROR));
            }
        });
    }

    public void unlinkAccount(Activity activity, SocialInfo socialInfo, final UnlinkAccountCallback callback) {
        LCMAuthorizationTask.getInstance(activity).unlinkAccount(socialInfo, new LCMAuthorizationTask.UnlinkAccountListener() {
            @Override
            public void onSuccess() {
                // Success carries true with a null error; any Volley error gives false.
                callback.onComplete(true, null);
            }

            @Override
            public void onError(VolleyError error) {
                callback.onComplete(false, new LCMError(error, LCMError.ErrorType.AUTH_UNLINK_ACCOUNT_ERROR));
            }
        });
    }

    /**
     * Loads the LCM user the social account belongs to. The reply carries userInfoBefore,
     * userInfoAfter and accessToken like a user switch; the new token and user replace the
     * application's, and both users keep this user's store account.
     */
    public void loadAccount(final Activity activity, SocialInfo socialInfo, final LoadAccountCallback callback) {
        LCMAuthorizationTask.getInstance(activity).loadAccount(socialInfo, new LCMAuthorizationTask.LoadAccountListener() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject before = response.optJSONObject("userInfoBefore");
                JSONObject after = response.optJSONObject("userInfoAfter");
                // optString yields "" when the key is absent, and that value is stored as the
                // token.
                String accessToken = response.optString("accessToken");
                // Both users are required; otherwise the application state stays unchanged.
                if (before == null || after == null) {
                    callback.onComplete(null, null, null, new LCMError(LCMError.ErrorType.AUTH_LOAD_ACCOUNT_ERROR));
                    return;
                }
                User userBefore = parseFromJson(before.toString());
                User userAfter = parseFromJson(after.toString());
                // Both users hold the same StoreAccount object as this user, so a change to it
                // shows in all three.
                userBefore.setStoreAccount(storeAccount);
                userAfter.setStoreAccount(storeAccount);
                // The cast requires the activity's Application to be an LCMApplication.
                LCMApplication application = (LCMApplication) activity.getApplication();
                application.setAccessToken(accessToken);
                application.setUser(userAfter);
                // The application already holds the new token and user when the callback runs.
                callback.onComplete(userAfter, userBefore, accessToken, null);
            }

            @Override
            public void onError(VolleyError error) {
                callback.onComplete(null, null, null, new LCMError(error, LCMError.ErrorType.AUTH_LOAD_ACCOUNT_ERROR));
            }
        });
    }

    public interface GetLinkInfoCallback {
        void onComplete(List<SocialInfo> list, LCMError error);
    }

    public interface LinkAccountCallback {
        void onComplete(String socialType, String socialAccount, LCMError error);
    }

    public interface UnlinkAccountCallback {
        void onComplete(boolean isSuccess, LCMError error);
    }

    public interface LoadAccountCallback {
        /**
         * @param userAfter  the user loaded
         * @param userBefore the user logged in before
         */
        void onComplete(User userAfter, User userBefore, String accessToken, LCMError error);
    }

    @Override
    public String toString() {
        // Nests StoreAccount.toString, which prints only from, storeType and storeUserId.
        return "{userId:" + userId + ", storeAccount:" + storeAccount + "}";
    }
}
