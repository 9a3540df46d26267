/*
 * Results of a Google purchase; MogaPaymentActivity relays each one to MogaPaymentCallback.
 */
package com.syberen.moga.mogasdk.callbacks;

public interface GooglePaymentCallback {
    void success(String orderId, String purchaseData, String signature);

    void error(int errorCode, String errorMessage);

    void needConsumeItem(String sku, String purchaseData);
}
