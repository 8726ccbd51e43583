package com.sydelix.lcm.socialprovider.cellphone;

import org.json.JSONObject;

/**
 * Result of the phone link dialog: the account JSON ({"userId": phone, "phone_verify_code": code})
 * or an error code of CellphoneSocialProvider.ErrorCode with its message.
 */
public interface OnGetSocialAccount {
    void onGetSocialAccountSuccess(JSONObject jsonObject);

    void onGetSocialAccountError(int errorCode, String errorMsg);
}
