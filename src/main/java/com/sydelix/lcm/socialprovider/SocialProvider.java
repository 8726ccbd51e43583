package com.sydelix.lcm.socialprovider;

import android.app.Activity;
import android.content.Intent;

import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.sdk.LCMLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base of the social account providers. A provider asks the user for the account of its social type
 * and hands it back through GetSocialAccountListener. Each provider registers itself with
 * LCMApplication.putSocialProvider, and LCMSDK forwards pause, resume and activity results to the
 * registered ones.
 */
public abstract class SocialProvider {
    private static final String TAG = SocialProvider.class.getSimpleName();

    // social type -> provider class, loaded by reflection
    private static final Map<String, String> socialProviderClassMap = new HashMap<String, String>();

    static {
        socialProviderClassMap.put("cellphone", "com.sydelix.lcm.socialprovider.cellphone.CellphoneSocialProvider");
    }

    /**
     * Returns the provider registered for socialType, or creates it through its (Activity)
     * constructor. Null when no provider serves socialType.
     */
    public static SocialProvider getInstance(Activity activity, String socialType) {
        LCMApplication application = (LCMApplication) activity.getApplication();
        SocialProvider socialProvider = application.getAllSocialProviders().get(socialType);
        if (socialProvider == null && socialProviderClassMap.get(socialType) != null) {
            try {
                Class<?> clazz = Class.forName(socialProviderClassMap.get(socialType));
                socialProvider = (SocialProvider) clazz.getConstructor(Activity.class).newInstance(activity);
            } catch (Exception e) {
                LCMLog.e(TAG, "init social provider error. socialType=" + socialType, e);
            }
        }
        return socialProvider;
    }

    /**
     * Asks the user for the social account; the listener gets the account JSON or an error.
     */
    public abstract void getSocialAccount(Activity activity, GetSocialAccountListener listener);

    public void onPause(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public interface GetSocialAccountListener {
        void onSuccess(JSONObject socialAccount);

        void onError(int errorCode, String errorMsg);
    }
}
