package com.sydelix.lcm.socialprovider.cellphone;

import android.app.Activity;

import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.socialprovider.SocialProvider;

import org.json.JSONObject;

/**
 * Social provider of the "cellphone" type: the account is a mobile number, proved by the verify code
 * the LCM server sends to it. The link dialog (MobileLinkDialog) asks for both.
 */
public class CellphoneSocialProvider extends SocialProvider {
    private static final String TAG = CellphoneSocialProvider.class.getSimpleName();
    public static final String SOCIAL_TYPE = "cellphone";

    public CellphoneSocialProvider(Activity activity) {
        SPLog.init(activity);
        SPLog.d(TAG, "Instantiate " + TAG);
        ((LCMApplication) activity.getApplication()).putSocialProvider(SOCIAL_TYPE, this);
    }

    @Override
    public void getSocialAccount(Activity activity, final GetSocialAccountListener listener) {
        MobileUtil.getInstance(activity).authorization(new OnGetSocialAccount() {
            @Override
            public void onGetSocialAccountSuccess(JSONObject jsonObject) {
                listener.onSuccess(jsonObject);
            }

            @Override
            public void onGetSocialAccountError(int errorCode, String errorMsg) {
                listener.onError(errorCode, errorMsg);
            }
        });
    }

    /**
     * failed code mapping info
     */
    public static class ErrorCode {
        public static final int PARAM_ERROR = 404;
    }
}
