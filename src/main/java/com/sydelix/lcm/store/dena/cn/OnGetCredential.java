package com.sydelix.lcm.store.dena.cn;

/**
 * Result of a D-Store login: the extension ({"from":...}) and the credential for the LCM session.
 */
public interface OnGetCredential {

    void onGetToken(String extension, String credential);

    void onError(int errorCode, String errorMsg);
}
