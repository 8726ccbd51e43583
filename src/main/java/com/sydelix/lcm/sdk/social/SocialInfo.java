package com.sydelix.lcm.sdk.social;

/**
 * One social account of the LCM user: its type (for example "oneTimeCode"), the account, and the
 * provider's extra info. /auth/link/info lists them as
 * {"social_type":..,"social_account":..,"social_info":..}.
 */
public class SocialInfo {

    private String socialType;
    private String socialAccount;
    private String socialInfo;

    public SocialInfo(String socialType, String socialAccount, String socialInfo) {
        this.socialType = socialType;
        this.socialAccount = socialAccount;
        this.socialInfo = socialInfo;
    }

    public String getSocialType() {
        return socialType;
    }

    public String getSocialAccount() {
        return socialAccount;
    }

    public void setSocialAccount(String socialAccount) {
        this.socialAccount = socialAccount;
    }

    public String getSocialInfo() {
        return socialInfo;
    }
}
