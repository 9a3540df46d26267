/*
 * Three-way outcome: purchase data on success, an error code with a message, or exception text.
 */
package com.syberen.moga.mogasdk.callbacks;

public interface MogaGoogleReportCallback {
    void success(String purchaseData);

    void error(int errorCode, String errorMessage);

    void exception(String exceptionMessage);
}
