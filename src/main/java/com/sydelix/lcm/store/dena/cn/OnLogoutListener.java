package com.sydelix.lcm.store.dena.cn;

/**
 * Told when the D-Store account logs out.
 */
public interface OnLogoutListener {

    void onLogout(String extra);
}
