/*
 * Payment result for the app; MogaPaymentActivity maps GooglePaymentCallback's needConsumeItem to
 * successButConsumeFail and passes success and error straight through.
 */
package com.syberen.moga.mogasdk.callbacks;

public interface MogaPaymentCallback {
    void success(String orderId, String purchaseData, String signature);

    void error(int errorCode, String errorMessage);

    void successButConsumeFail(String sku, String purchaseData);

    void exception(String exceptionMessage);
}
