/*
 * Keeps owned purchases in a map keyed by SKU; addPurchase fills it and lookups read it by SKU.
 */
package com.syberen.moga.mogasdk.utils.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-app purchases that the user owns, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    Inventory() {
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /**
     * Keys on getSku, so a later purchase with the same SKU replaces the earlier one.
     */
    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
