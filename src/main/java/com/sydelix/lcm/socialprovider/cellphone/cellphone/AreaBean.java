package com.sydelix.lcm.socialprovider.cellphone.cellphone;

/**
 * One entry of the area spinner: the international dialing code and the name shown for it.
 */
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

    @Override
    public String toString() {
        return dispName + " +" + code;
    }
}
