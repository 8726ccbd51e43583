package com.sydelix.lcm.store.dena.cn.auth.mobile;

/**
 * A country or area of the phone number: its calling code and the name shown for it.
 */
@Deprecated
public class AreaBean {

    private int code;

    private String dispName;

    public AreaBean(int code, String dispName) {
        this.code = code;
        this.dispName = dispName;
    }

    public int getCode() {
        return code;
    }

    public String getDispName() {
        return dispName;
    }
}
