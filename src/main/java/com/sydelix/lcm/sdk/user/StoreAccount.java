package com.sydelix.lcm.sdk.user;

/**
 * The store account the current LCM user logged in with: the store's credential and ids, and
 * the device ids the store provider reported.
 */
public class StoreAccount {

    /**
     * Login method the store credential came from, the "from" of the store's extension.
     */
    private String from;
    private String storeCredential;
    private String advertisingId;
    private String deviceToken;
    private String storeType;
    private String storeUserId;

    public StoreAccount() {
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setStoreCredential(String storeCredential) {
        this.storeCredential = storeCredential;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getStoreType() {
        return storeType;
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    public String getStoreUserId() {
        return storeUserId;
    }

    public void setStoreUserId(String storeUserId) {
        this.storeUserId = storeUserId;
    }

    @Override
    public String toString() {
        return "{from:" + from + ", storeType:" + storeType + ", storeUserId:" + storeUserId + "}";
    }
}
