package com.sydelix.lcm.sdk;

import com.android.volley.VolleyError;
import com.sydelix.lcm.common.Utils;

/**
 * This class represents error object
 */
public class LCMError {

    private static final String TAG = LCMError.class.getSimpleName();

    /** Error code */
    private int errorCode;

    /** Error message */
    private String errorMsg;

    /** Error type */
    private ErrorType errorType;
    
    /**
     * Leaves errorCode at 0 and errorMsg and errorType null.
     */
    public LCMError() {}

    /**
     * When received response from network, construct {@link LCMError} with this constructor.
     *
     * @param volleyError The foundation error from Volley.
     * @param errorType The current execute error type.
     */
    public LCMError(final VolleyError volleyError, ErrorType errorType) {

        // With no HTTP response (no connection or a timeout), the code is NETWORK_ERROR's 903.
        // Otherwise it is the raw HTTP status. HTTP statuses share the numeric range of ErrorType
        // codes, for example 302 is also ANNOUNCEMENT_ERROR, so callers should tell cases apart by
        // errorType, not errorCode.
        this.errorCode = volleyError.networkResponse == null ? ErrorType.NETWORK_ERROR
                .getErrorCode() : volleyError.networkResponse.statusCode;
        this.errorMsg = Utils.getErrorMsgFromVolleyError(volleyError);
        this.errorType = errorType;
    }

    /**
     * Construct an {@link LCMError} with predefined enumeration {@link ErrorType}.
     * 
     * @see ErrorType
     * @param errorType
     */
    public LCMError(ErrorType errorType) {
        this.errorCode = errorType.getErrorCode();
        this.errorMsg = errorType.getErrorMsg();
        this.errorType = errorType;
    }

    /**
     * Create a {@link LCMError} object with errorCode, errorMsg and errorType.
     * 
     * Please refer to <code>LCMError.ErrorType</code> for more details.
     * 
     * @param errorCode
     * @param errorMsg
     * @param errorType
     */
    public LCMError(int errorCode, String errorMsg, ErrorType errorType) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.errorType = errorType;
    }

    /**
     * Get error code.
     * 
     * @return errorCode
     */
    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * Get error message.
     * 
     * @return errorMsg
     */
    public String getErrorMsg() {
        return this.errorMsg;
    }

    /**
     * Get predefined error type.
     * 
     * @return errorType
     */
    public ErrorType getErrorType() {
        return this.errorType;
    }

    /**
     * Produces, for example, {errorCode:903, errorMsg:Network error, errorType:NETWORK_ERROR}. The
     * enum prints its constant name, and null fields print as "null".
     */
    public String toString() {

        StringBuffer lcmErrorSB = new StringBuffer();
        lcmErrorSB.append("{");
        lcmErrorSB.append("errorCode:").append(errorCode).append(", ");
        lcmErrorSB.append("errorMsg:").append(errorMsg).append(", ");
        lcmErrorSB.append("errorType:").append(errorType);
        lcmErrorSB.append("}");

        return lcmErrorSB.toString();
    }

    /**
     * Predefined error type for the different error scenario.
     */
    public enum ErrorType {

        /** Get store credential error */
        AUTH_STORE_CREDENTIAL_ERROR(100, "Get store credential error"),

        /** Get store type error */
        AUTH_STORE_TYPE_ERROR(101, "Get store type error"),

        /** Update or create session error */
        AUTH_SESSION_ERROR(102, "Update or create session error"),

        /** Get social account error */
        AUTH_SOCIAL_ACCOUNT_ERROR(103, "Get social account error"),

        /** Get store account error */
        AUTH_STORE_ACCOUNT_ERROR(104, "Get store account error"),

        /** Get link info error */
        AUTH_GET_LINK_INFO_ERROR(105, "Get link info error"),

        /** Link account error */
        AUTH_LINK_ACCOUNT_ERROR(106, "Link account error"),

        /** Load account error */
        AUTH_LOAD_ACCOUNT_ERROR(107, "Load account error"),

        /** Session occupied by other devices */
        AUTH_SESSION_OCCUPIED(108, "Session occupied by other devices"),

        /** Instantiate store provider error */
        AUTH_STORE_PROVIDER_ERROR(109, "Instantiate store provider error"),
        
        /** Instantiate push message provider error */
        AUTH_PUSH_MESSAGE_PROVIDER_ERROR(110, "Instantiate push message provider error"),

        /** Unlink account error */
        AUTH_UNLINK_ACCOUNT_ERROR(111, "Unlink account error"),
        
        /** Get all user ids error */
        AUTH_GET_ALL_USER_IDS_ERROR(112, "Get all user ids error"),
        
        /** Reset user error */
        AUTH_RESET_USER_ERROR(113, "Reset user error"),
        
        /** Switch user error */
        AUTH_SWITCH_USER_ERROR(114, "Switch user error"),

        /** Link or load account error */
        AUTH_LINK_OR_LOAD_ACCOUNT_ERROR(115, "Link or load account error"),

        /** Freeze temporary */
        AUTH_USER_FREEZE_TEMPORARY(116, "Freeze temporary"),

        /** Freeze permanent */
        AUTH_USER_FREEZE_PERMANENT(117, "Freeze permanent"),

        /** Create order error */
        BANK_CREATE_ORDER_ERROR(200, "Create order error"),

        /** Get vcbundle error */
        BANK_GET_VCBUNDLE_ERROR(201, "Get vcbundle error"),

        /** Purchase success with server order unknown */
        BANK_PURCHASE_SUCCESS_WITH_SERVER_ORDER_UNKNOWN(202,
                "Purchase success with server order unknown"),

        /** Purchase success with server order cancel */
        BANK_PURCHASE_SUCCESS_WITH_SERVER_ORDER_CANCEL(203,
                "Purchase success with server order cancel"),

        /** Purchase success with server order failure */
        BANK_PURCHASE_SUCCESS_WITH_SERVER_ORDER_FAILURE(204,
                "Purchase success with server order failure"),

        /** Purchase failure with server order success */
        BANK_PURCHASE_FAILURE_WITH_SERVER_ORDER_SUCCESS(205,
                "Purchase failure with server order success"),

        /** Purchase failure with server order unknown */
        BANK_PURCHASE_FAILURE_WITH_SERVER_ORDER_UNKNOWN(206,
                "Purchase failure with server order unknown"),

        /** Purchase failure with server order cancel */
        BANK_PURCHASE_FAILURE_WITH_SERVER_ORDER_CANCEL(207,
                "Purchase failure with server order cancel"),

        /** Purchase failure with server order failure */
        BANK_PURCHASE_FAILURE_WITH_SERVER_ORDER_FAILURE(208,
                "Purchase failure with server order failure"),

        /** Purchase cancel with server order success */
        BANK_PURCHASE_CANCEL_WITH_SERVER_ORDER_SUCCESS(209,
                "Purchase cancel with server order success"),

        /** Purchase cancel with server order unknown */
        BANK_PURCHASE_CANCEL_WITH_SERVER_ORDER_UNKNOWN(210,
                "Purchase cancel with server order unknown"),

        /** Purchase cancel with server order cancel */
        BANK_PURCHASE_CANCEL_WITH_SERVER_ORDER_CANCEL(211,
                "Purchase cancel with server order cancel"),

        /** Purchase cancel with server order failure */
        BANK_PURCHASE_CANCEL_WITH_SERVER_ORDER_FAILURE(212,
                "Purchase cancel with server order failure"),

        /** Purchase success with notify error */
        BANK_PURCHASE_SUCCESS_WITH_NOTIFY_ERROR(213,
                "Purchase success with notify error"),

        /** Purchase failure with notify error */
        BANK_PURCHASE_FAILURE_WITH_NOTIFY_ERROR(214,
                "Purchase failure with notify error"),

        /** Purchase cancel with notify error */
        BANK_PURCHASE_CANCEL_WITH_NOTIFY_ERROR(215,
                "Purchase cancel with notify error"),

        /** Purchase result unknown */
        BANK_PURCHASE_RESULT_UNKNOWN(216, "Purchase result unknown"),

        /** Notify error */
        BANK_NOTIFY_ERROR(299, "Notify error"),

        /** Get current balance error */
        BANK_GET_CURRENT_BALANCE_ERROR(217, "Get current balance error"),

        /** Get balance info error. */
        BANK_GET_BALANCE_INFO_ERROR(218, "Get balance info error."),

        /** Get pay way error */
        BANK_GET_PAY_WAY_ERROR(219, "Get pay way error"),

        /** Download encounter error */
        UPDATE_DOWNLOAD_ERROR(301, "Download encounter error"),

        /** Check announcement error */
        ANNOUNCEMENT_ERROR(302, "Check announcement error"),

        /** NO announcement */
        ANNOUNCEMENT_NONE(303, "NO announcement"),

        /** Unknown error */
        UNKNOWN_ERROR(900, "Unknown error"),

        /** Parameter error */
        PARAMETER_ERROR(901, "Parameter error"),

        /** LCM error */
        LCM_ERROR(902, "LCM error"),

        /** Network error */
        NETWORK_ERROR(903, "Network error"),

        /** Init social provider error */
        INIT_SOCIAL_PROVIDER_ERROR(904, "Init social provider error");

        /**
         * Codes are grouped by area: 1xx auth, 2xx bank, 3xx update and announcement, 9xx general.
         * Declaration order is not numeric order: BANK_NOTIFY_ERROR is 299 but is declared before
         * 217. Each code appears only once; a new constant needs a code that is not already used.
         */
        private int code;
        private String errorMsg;

        /**
         * Each constant fixes its code and default message once. Nothing changes them afterwards.
         */
        private ErrorType(int code, String errorMsg) {
            this.code = code;
            this.errorMsg = errorMsg;
        }

        public int getErrorCode() {
            return this.code;
        }

        public String getErrorMsg() {
            return errorMsg;
        }
    }
}
