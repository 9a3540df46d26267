/*
 * Parses a purchase's JSON once into order id, SKU, developer payload and token, and keeps the raw
 * JSON and its signature unchanged for verification and reporting.
 */
package com.syberen.moga.mogasdk.utils.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as Google Play signed it.
 */
public class Purchase {
    private final String mOrderId;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        // Only malformed JSON throws here; optString yields an empty string for an absent field
        // instead of failing.
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        // Reads "token" first and falls back to "purchaseToken", so {"purchaseToken":"t1"} gives
        // the token t1.
        mToken = o.optString("token", o.optString("purchaseToken"));
        mSignature = signature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
