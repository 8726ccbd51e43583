/*
 * Collects app and device properties through plain setters and turns them into the JSON object for
 * session creation. Callers fill the fields in any order and then call toJson once they are done.
 * Unset string fields stay null, while the boolean, int and long fields default to false or 0 and
 * are therefore always written. toJson builds a new object on each call, so later setter calls
 * show up only in objects built afterwards.
 */
package com.sydelix.lcm.entity;

import com.sydelix.lcm.exception.LCMException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App and device capabilities sent with /auth/session/create. Each property goes out under its
 * own name; a null value is left out.
 */
public class Capability {

    private String productId;
    private String bundleId;
    private String signatureSHA1;
    private String apiProvider;
    private String storeType;
    private String googleClientId;
    private String advertisingId;
    private String androidId;
    private String deviceToken;
    private String appVersion;
    private String sdkVersion;
    /**
     * Written as false when never set, since a primitive can't be left out the way a null string
     * is.
     */
    private boolean sandbox;
    private boolean stage;
    private String env;
    private String manufacturer;
    private String deviceName;
    private String osVersion;
    private String locale;
    private String carrier;
    private String networkType;
    /**
     * Together with deviceHeight, sent as 0 when not set.
     */
    private int deviceWidth;
    private int deviceHeight;
    private String timeZoneName;
    /**
     * Passed through unchanged. Its unit is whatever the caller supplies.
     */
    private long timeZoneOffset;
    private String idfa;
    private String imei;
    private String imsi;
    private String mac;
    private String region;
    private String affcode;
    private String activeCodeM;

    /**
     * All fields start at their defaults: null strings, false flags and zero numbers.
     */
    public Capability() {
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public void setSignatureSHA1(String signatureSHA1) {
        this.signatureSHA1 = signatureSHA1;
    }

    public void setApiProvider(String apiProvider) {
        this.apiProvider = apiProvider;
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    public void setGoogleClientId(String googleClientId) {
        this.googleClientId = googleClientId;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setSandbox(boolean sandbox) {
        this.sandbox = sandbox;
    }

    public void setStage(boolean stage) {
        this.stage = stage;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setDeviceWidth(int deviceWidth) {
        this.deviceWidth = deviceWidth;
    }

    public void setDeviceHeight(int deviceHeight) {
        this.deviceHeight = deviceHeight;
    }

    public void setTimeZoneName(String timeZoneName) {
        this.timeZoneName = timeZoneName;
    }

    public void setTimeZoneOffset(long timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public void setIdfa(String idfa) {
        this.idfa = idfa;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setAffcode(String affcode) {
        this.affcode = affcode;
    }

    public void setActiveCodeM(String activeCodeM) {
        this.activeCodeM = activeCodeM;
    }

    /**
     * Each JSON key is spelled exactly like its field, so renaming a field does not change the
     * wire name unless the key string here is changed too.
     */
    public JSONObject toJson() throws LCMException {
        JSONObject jo = new JSONObject();
        try {
            jo.put("productId", productId);
            jo.put("bundleId", bundleId);
            jo.put("signatureSHA1", signatureSHA1);
            jo.put("apiProvider", apiProvider);
            jo.put("storeType", storeType);
            jo.put("googleClientId", googleClientId);
            jo.put("advertisingId", advertisingId);
            jo.put("androidId", androidId);
            jo.put("deviceToken", deviceToken);
            jo.put("appVersion", appVersion);
            jo.put("sdkVersion", sdkVersion);
            // Primitive fields from here on are always present in the output, unlike the string
            // fields around them.
            jo.put("sandbox", sandbox);
            jo.put("stage", stage);
            jo.put("env", env);
            jo.put("manufacturer", manufacturer);
            jo.put("deviceName", deviceName);
            jo.put("osVersion", osVersion);
            jo.put("locale", locale);
            jo.put("carrier", carrier);
            jo.put("networkType", networkType);
            jo.put("deviceWidth", deviceWidth);
            jo.put("deviceHeight", deviceHeight);
            jo.put("timeZoneName", timeZoneName);
            jo.put("timeZoneOffset", timeZoneOffset);
            jo.put("idfa", idfa);
            jo.put("imei", imei);
            jo.put("imsi", imsi);
            jo.put("mac", mac);
            jo.put("region", region);
            jo.put("affcode", affcode);
            jo.put("activeCodeM", activeCodeM);
        } catch (JSONException e) {
            // Only the message text of the JSONException is carried into the LCMException; the
            // original exception is not attached.
            throw new LCMException("Capability to JSON error: " + e.getMessage());
        }
        return jo;
    }
}
