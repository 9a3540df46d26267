/*
 * Implemented by MogaPaymentActivity to get the payment fragment's result: a method with a Google
 * SKU, an error, or an exception.
 */
package com.syberen.moga.mogasdk.callbacks;

public interface PaymentWebBridge {
    void success(int method, String googleSku);

    void error(int errorCode, String errorMessage);

    void exception(String exceptionMessage);
}
