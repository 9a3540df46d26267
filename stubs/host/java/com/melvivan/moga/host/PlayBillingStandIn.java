/*
 * Stand-in for Google Play's billing service (com.android.vending), which can't be had here. It
 * answers from its own state: in-app items are supported, the owned purchases (none unless a
 * test's own call adds one), a buy intent for a SKU, and consumption of an owned token. It
 * answers unpaid: the purchase screen that a person here can reach ends as cancelled by the
 * user. Only a test's own calls (signWith, then pay or own) make it sell or hold a purchase.
 */
package com.melvivan.moga.host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class PlayBillingStandIn extends IInAppBillingService.Stub {
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_ALREADY_OWNED = 7,
            ITEM_NOT_OWNED = 8;

    private final Context context;
    /** sku -> {purchase data, signature} */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private PrivateKey signer;
    /** {sku, developer payload} of the purchase screen that is open, or null */
    private String[] screen;
    private int orders;

    public PlayBillingStandIn(Context context) {
        this.context = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        Bundle bundle = new Bundle();
        if (owned.containsKey(sku)) {
            bundle.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
            return bundle;
        }
        screen = new String[] {sku, developerPayload};
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        bundle.putInt("RESPONSE_CODE", OK);
        bundle.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> entry : owned.entrySet()) {
            skus.add(entry.getKey());
            data.add(entry.getValue()[0]);
            signatures.add(entry.getValue()[1]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> entry : owned.entrySet()) {
            if (entry.getValue()[0].contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
                owned.remove(entry.getKey());
                System.out.println("[play] consumed " + entry.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    /** Whether the purchase screen is open, waiting for the person. */
    public synchronized boolean isScreenOpen() {
        return screen != null;
    }

    /** The screen's end that a person here can bring about: closed without paying. */
    public synchronized Intent closeScreen() {
        System.out.println("[play] purchase screen for " + screen[0] + " closed by the user, unpaid");
        screen = null;
        return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
    }

    /** A test's own call: the key that signs the purchases that the test makes. */
    public synchronized void signWith(PrivateKey key) {
        signer = key;
    }

    /** A test's own call: the open screen ends paid, and the purchase is owned. */
    public synchronized Intent pay() throws Exception {
        String[] purchase = own(screen[0], screen[1]);
        screen = null;
        return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchase[0])
                .putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
    }

    /** A test's own call: a purchase of the SKU that is owned and not consumed. */
    public synchronized String[] own(String sku, String developerPayload) throws Exception {
        orders++;
        String data = new JSONObject().put("orderId", "GPA.0000-" + orders).put("packageName", context.getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", "token-" + orders).toString();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer);
        signature.update(data.getBytes("UTF-8"));
        String[] purchase = {data, Base64.encodeToString(signature.sign(), Base64.NO_WRAP)};
        owned.put(sku, purchase);
        return purchase;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        return null;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
                                            String type, String developerPayload) {
        return null;
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                          String developerPayload, Bundle extraParams) {
        return null;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
                                     Bundle extraParams) {
        return null;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return BILLING_UNAVAILABLE;
    }
}
