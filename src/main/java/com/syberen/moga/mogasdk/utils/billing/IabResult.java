/*
 * Holds the result of one billing call: an int response code and a message built once in the
 * constructor. A caller's text gets the code's label appended, and a null or blank text is
 * replaced by the label alone. describe turns the codes 0 to 8 and the IAB codes of MogaCommonEnum
 * into "code:label" strings, with a catch-all for any other value. isSuccess compares the stored
 * code with IabHelper's OK constant.
 */
package com.syberen.moga.mogasdk.utils.billing;

import com.syberen.moga.mogasdk.enumerations.MogaCommonEnum;

/**
 * Outcome of a billing operation: the response code (0 = OK, a Play billing code, or one of the
 * IAB codes of MogaCommonEnum) and a message for people.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    /**
     * Example: (7, "Purchase failed") gives "Purchase failed (response: 7:Item Already Owned)",
     * and (3, "  ") trims to empty and gives just "3:Billing Unavailable". The code itself is
     * stored unchanged either way.
     */
    IabResult(int response, String message) {
        mResponse = response;
        if (message == null || message.trim().length() == 0) {
            mMessage = describe(response);
        } else {
            mMessage = message + " (response: " + describe(response) + ")";
        }
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }

    /**
     * Switch labels must be distinct constants, so each MogaCommonEnum code used here is a
     * compile-time constant that differs from 0 to 8 and from the others. Any other value, such as
     * 42, falls to default and gives "42:Unknown error".
     */
    private static String describe(int code) {
        switch (code) {
            case 0: return "0:OK";
            case 1: return "1:User Canceled";
            case 2: return "2:Service Unavailable";
            case 3: return "3:Billing Unavailable";
            case 4: return "4:Item unavailable";
            case 5: return "5:Developer Error";
            case 6: return "6:Error";
            case 7: return "7:Item Already Owned";
            case 8: return "8:Item not owned";
            case MogaCommonEnum.ERRORCODE_IAB_REMOTE_EXCEPTION: return code + ":Remote exception during initialization";
            case MogaCommonEnum.ERRORCODE_IAB_BAD_RESPONSE: return code + ":Bad response received";
            case MogaCommonEnum.ERRORCODE_IAB_VERIFICATION_FAILED: return code + ":Purchase signature verification failed";
            case MogaCommonEnum.ERRORCODE_IAB_SEND_INTENT_FAILED: return code + ":Send intent failed";
            case MogaCommonEnum.ERRORCODE_IAB_USER_CANCELLED: return code + ":User cancelled";
            case MogaCommonEnum.ERRORCODE_IAB_UNKNOWN_PURCHASE_RESPONSE: return code + ":Unknown purchase response";
            case MogaCommonEnum.ERRORCODE_IAB_MISSING_TOKEN: return code + ":Missing token";
            default: return code + ":Unknown error";
        }
    }
}
