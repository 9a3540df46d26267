/*
 * Shared int constants: a view-type selector (0 activity, 1 dialog) and error codes grouped by
 * hundreds per area, namely general 1xx, token validation 2xx, login 3xx, payment 4xx, logout 5xx
 * and in-app billing 6xx. A second billing block uses negative values, so a code's sign tells the
 * two billing ranges apart.
 */
package com.syberen.moga.mogasdk.enumerations;

public final class MogaCommonEnum {

    /**
     * Dialog is 1 and activity is 0, so an int left at its default of 0 selects the activity view.
     */
    public static final int VIEW_TYPE_DIALOG = 1;
    public static final int VIEW_TYPE_ACTIVITY = 0;

    public static final int ERRORCODE_DEFAULT_ERROR = 101;
    public static final int ERRORCODE_ACTION_FAILED_DUE_TO_NOT_LOGIN = 102;
    public static final int ERRORCODE_COMMUNICATION_FAILED = 103;

    public static final int ERRORCODE_LOGIN_DEFAULT_FAILED = 301;

    /**
     * Declared after the login code but numbered 201; only the value matters, so declaration order
     * carries no meaning.
     */
    public static final int ERRORCODE_VALIDATETOKEN_USER_ID_NOT_SAME = 201;

    public static final int ERRORCODE_PAYMENT_DEFAULT_FAILED = 401;
    public static final int ERRORCODE_PAYMENT_METHOD_UNKNOWN = 402;

    public static final int ERRORCODE_LOGOUT_API_RESPONSE_FAILED = 501;

    public static final int ERRORCODE_IAB_NOT_READY = 601;
    public static final int ERRORCODE_IAB_QUERY_INVENTORY_FAILED = 602;
    public static final int ERRORCODE_IAB_PURCHASE_FAILED = 603;

    /**
     * The billing codes count downward from this -1000 base: -1001 to -1010 in steps of one, then
     * a separate cluster from -1997 to -2000 whose names do not follow numeric order, for example
     * -1998 is declared after -1999.
     */
    public static final int ERRORCODE_IAB_ERROR_BASE = -1000;
    public static final int ERRORCODE_IAB_REMOTE_EXCEPTION = -1001;
    public static final int ERRORCODE_IAB_BAD_RESPONSE = -1002;
    public static final int ERRORCODE_IAB_VERIFICATION_FAILED = -1003;
    public static final int ERRORCODE_IAB_SEND_INTENT_FAILED = -1004;
    public static final int ERRORCODE_IAB_USER_CANCELLED = -1005;
    public static final int ERRORCODE_IAB_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int ERRORCODE_IAB_MISSING_TOKEN = -1007;
    public static final int ERRORCODE_IAB_UNKNOWN_ERROR = -1008;
    public static final int ERRORCODE_IAB_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int ERRORCODE_IAB_INVALID_CONSUMPTION = -1010;
    public static final int ERRORCODE_IAB_CONSUME_FAILED = -1997;
    public static final int ERRORCODE_IAB_CONSUME_FAILED_ITEM_NOT_OWNED = -1999;
    public static final int ERRORCODE_IAB_PURCHASE_FAILED_ITEM_IN_PROCESS_OF_CONSUMING = -1998;
    public static final int ERRORCODE_IAB_PAYLOAD_ERROR = -2000;

}
