package com.sydelix.lcm.store.dena.cn.util;

import com.android.volley.VolleyError;

/**
 * Error of a D-Store request: the HTTP status (903 when no response came), the body's message
 * and the request's type.
 */
public class DStoreError {

    /** Code of an error without an HTTP response (no connection, timeout, unreadable body). */
    public static final int NETWORK_ERROR_CODE = 903;

    private int errorCode;

    private String errorMsg;

    private DErrorType errorType;

    public DStoreError(VolleyError volleyError, DErrorType errorType) {
        this.errorCode = volleyError.networkResponse == null ? NETWORK_ERROR_CODE
                : volleyError.networkResponse.statusCode;
        this.errorMsg = DenaStoreCnUtil.getErrorMsgFromVolleyError(volleyError);
        this.errorType = errorType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        sb.append("errorCode:").append(errorCode).append(", ");
        sb.append("errorMsg:").append(errorMsg).append(", ");
        sb.append("errorType:").append(errorType);
        sb.append("}");
        return sb.toString();
    }

    public enum DErrorType {
        AUTH_LOGIN_ERROR,
        AUTH_GET_INIT_PARAMS_ERROR,
        SETTINGS_SET_PWD_ERROR,
        SETTINGS_SEND_VERIFY_CODE_ERROR,
        SETTINGS_BIND_MOBILE_ERROR,
        SETTINGS_SEND_VERIFY_EMAIL_ERROR,
        SETTINGS_BIND_EMAIL_ERROR,
        SENSITIVE_WORDS_ERROR,
        PAYMENT_GET_PURCHASE_INFO_ERROR
    }
}
