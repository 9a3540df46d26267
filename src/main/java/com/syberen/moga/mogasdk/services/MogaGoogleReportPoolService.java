/*
 * Reports Google Play purchases to the payment validation server, with a capped number of attempts
 * per Google order ID. reportGooglePurchase asks isReportEnabled whether another attempt is
 * allowed; that call also records the order ID in the static googleOrderIdList and, the first time
 * it sees the ID, adds the SKU to the "sku_list" set stored through Prefs. If an attempt is
 * allowed, an intent is queued for this IntentService, whose worker posts the payment fields with
 * a SHA1 check value and sends the outcome as a local broadcast that echoes every field.
 * googleReportDone ends tracking for an order by dropping its ID and removing its SKU from the
 * stored set.
 */
package com.syberen.moga.mogasdk.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.syberen.moga.mogasdk.configs.MogaConstant;
import com.syberen.moga.mogasdk.configs.MogaParam;
import com.syberen.moga.mogasdk.utils.ConnectionUtils;
import com.syberen.moga.mogasdk.utils.HashUtils;
import com.syberen.moga.mogasdk.utils.Prefs;
import com.syberen.moga.mogasdk.utils.ZaitunUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class MogaGoogleReportPoolService extends IntentService {

    public static final String PARAM_API_TYPE = "param_api_type";
    public static final String PARAM_API_TOKEN = "param_api_token";
    public static final String PARAM_API_APP_ID = "param_api_app_id";

    public static final int PARAM_API_NO_HIT = 0;

    /**
     * The only API type handled; any other value, including the default 0, leads to no request and
     * no broadcast.
     */
    public static final int PARAM_API_REPORT_GOOGLE_PAYMENT = 3;
    public static final String PARAM_API_SKU = "param_api_sku";
    public static final String PARAM_API_GOOGLE_ORDER_ID = "param_api_google_order_id";

    public static final String PARAM_API_PAYMENT_DATA = "param_api_payment_data";
    public static final String PARAM_API_PAYMENT_SIGNATURE = "param_api_payment_signature";

    public static final String PARAM_API_PAYMENT_EMAIL = "param_api_payment_email";
    public static final String PARAM_API_PAYMENT_NAME = "param_api_payment_name";
    public static final String PARAM_API_PAYMENT_AMOUNT = "param_api_payment_amount";
    public static final String PARAM_API_PAYMENT_ORDERID = "param_api_payment_orderid";
    public static final String PARAM_API_PAYMENT_DESCRIPTION = "param_api_payment_description";
    public static final String PARAM_API_PAYMENT_VENDOR_DATA = "param_api_payment_vendor_data";

    /**
     * Attempts allowed after the first report of an order ID; see isReportEnabled for how they are
     * counted.
     */
    public static final int retryTimes = 5;

    /**
     * Lock held around each read, change and save of the stored SKU set, so two threads cannot
     * overwrite each other's update.
     */
    private static Object skuLockObject = new Object();

    /**
     * Remaining attempts per Google order ID, kept in memory; an ID is present from its first
     * report until googleReportDone removes it.
     */
    public static HashMap<String, Integer> googleOrderIdList = new HashMap<>();


    public MogaGoogleReportPoolService() {
        super("MogaGoogleReportPoolService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String googleOrderId = ZaitunUtils.getStringIntent(intent, PARAM_API_GOOGLE_ORDER_ID, "");

        // Only order IDs still tracked are reported, so an intent queued before googleReportDone
        // ran for its ID is dropped with no request and no broadcast.
        if (googleOrderIdList.containsKey(googleOrderId)) {
            int api_type = ZaitunUtils.getIntIntent(intent, PARAM_API_TYPE, PARAM_API_NO_HIT);
            String gameCode = ZaitunUtils.getStringIntent(intent, PARAM_API_APP_ID, "");
            String url;
            Intent callbackIntent;

            HashMap<String, String> postParam = new HashMap<>();
            postParam.put("app_code", gameCode);

            String token = ZaitunUtils.getStringIntent(intent, PARAM_API_TOKEN, "");
            HashMap<String, String> header = new HashMap<>();
            header.put("token", token);

            switch (api_type) {
                case PARAM_API_REPORT_GOOGLE_PAYMENT:
                    url = MogaConstant.getPaymentValidationUrl();
                    callbackIntent = new Intent("com.syberen.moga.mogasdk.intent.action.GOOGLE_REPORT_RESULT");
                    try {
                        String sku = ZaitunUtils.getStringIntent(intent, PARAM_API_SKU, "");
                        String payment_data = ZaitunUtils.getStringIntent(intent, PARAM_API_PAYMENT_DATA, "");
                        String payment_signature = ZaitunUtils.getStringIntent(intent, PARAM_API_PAYMENT_SIGNATURE, "");
                        String payment_email = ZaitunUtils.getStringIntent(intent, PARAM_API_PAYMENT_EMAIL, "");
                        String payment_name = ZaitunUtils.getStringIntent(intent, PARAM_API_PAYMENT_NAME, "");
                        String payment_amount = ZaitunUtils.getStringIntent(intent, PARAM_API_PAYMENT_AMOUNT, "");
                        String payment_orderid = ZaitunUtils.getStringIntent(intent, PARAM_API_PAYMENT_ORDERID, "");
                        String payment_description = ZaitunUtils.getStringIntent(intent, PARAM_API_PAYMENT_DESCRIPTION, "");
                        String payment_vendor_data = ZaitunUtils.getStringIntent(intent, PARAM_API_PAYMENT_VENDOR_DATA, "");

                        // The callback repeats the request fields, the Google order ID too, so
                        // the receiver can see what was reported.
                        callbackIntent.putExtra(PARAM_API_GOOGLE_ORDER_ID, googleOrderId);
                        callbackIntent.putExtra(PARAM_API_APP_ID, gameCode);
                        callbackIntent.putExtra(PARAM_API_TOKEN, token);
                        callbackIntent.putExtra(PARAM_API_SKU, sku);
                        callbackIntent.putExtra(PARAM_API_PAYMENT_DATA, payment_data);
                        callbackIntent.putExtra(PARAM_API_PAYMENT_SIGNATURE, payment_signature);
                        callbackIntent.putExtra(PARAM_API_PAYMENT_EMAIL, payment_email);
                        callbackIntent.putExtra(PARAM_API_PAYMENT_NAME, payment_name);
                        callbackIntent.putExtra(PARAM_API_PAYMENT_AMOUNT, payment_amount);
                        callbackIntent.putExtra(PARAM_API_PAYMENT_ORDERID, payment_orderid);
                        callbackIntent.putExtra(PARAM_API_PAYMENT_DESCRIPTION, payment_description);
                        callbackIntent.putExtra(PARAM_API_PAYMENT_VENDOR_DATA, payment_vendor_data);

                        // The body holds the payment fields plus merchant ID and app code from
                        // MogaParam; the SKU and Google order ID go only into the callback, not
                        // into the request.
                        postParam.put("data", payment_data);
                        postParam.put("signature", payment_signature);
                        postParam.put("email", payment_email);
                        postParam.put("name", payment_name);
                        postParam.put("amount", payment_amount);
                        postParam.put("order_id", payment_orderid);
                        postParam.put("merchant_id", MogaParam.getMogaMerchantId());
                        postParam.put("app_id", MogaParam.getMogaAppCode());
                        postParam.put("description", payment_description);
                        postParam.put("vendor_data", payment_vendor_data);

                        //merchant id + amount + app code + order id + shared key
                        String key = MogaParam.getMogaMerchantId() + payment_amount + MogaParam.getMogaAppCode() + payment_orderid + MogaParam.getMogaSharedKey();
                        // The parts are joined with no separator: merchant "M1", amount "1000",
                        // app code "APP", order "O9" and key "K" give the SHA1 of "M11000APPO9K",
                        // so the exact string form of each part changes the crc.
                        String crc = HashUtils.SHA1(key);

                        postParam.put("crc", crc);

                        String result;
                        JSONObject jObject;
                        int status;
                        String message;

                        // Same status handling as the account calls: status_code and
                        // status_message from a successful reply, -1 with the response code
                        // appended in brackets when the request fails, and -2 when anything
                        // throws, including a reply that is not valid JSON.
                        ConnectionUtils.HitResult hitResult = ConnectionUtils.sendPost(getBaseContext(), url, postParam, header);
                        if (hitResult.isSuccess()) {
                            result = hitResult.getResult();
                            jObject = new JSONObject(result);
                            status = jObject.getInt("status_code");
                            message = jObject.getString("status_message");

                            callbackIntent.putExtra("param_status", status);
                            callbackIntent.putExtra("param_message", message);

                            switch (status) {
                                default:
                                    break;
                            }
                        } else {
                            message = hitResult.getError() + "[" + hitResult.getResponseCode() + "]";
                            callbackIntent.putExtra("param_status", -1);
                            callbackIntent.putExtra("param_message", message);
                        }

                    } catch (Exception e) {
                        callbackIntent.putExtra("param_status", -2);
                        callbackIntent.putExtra("param_message", e.getMessage());
                    }

                    // Send the broadcast request result
                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(callbackIntent);
                    break;
            }
        }
    }

    /**
     * Returns without queueing anything once the order ID has used up its attempts. api_type
     * should be PARAM_API_REPORT_GOOGLE_PAYMENT for the worker to act on the intent. The caller
     * learns the outcome only from the GOOGLE_REPORT_RESULT broadcast.
     */
    public static void reportGooglePurchase(Context _context, int api_type, String token, String app_id, String sku, String google_order_id, String payment_data, String payment_signature, String payment_email, String payment_name, String payment_amount, String payment_orderid, String payment_desc, String payment_vendor_data) {
        if (isReportEnabled(_context, sku, google_order_id)) {
            Intent intent = new Intent(_context, MogaGoogleReportPoolService.class);
            intent.putExtra(PARAM_API_TYPE, api_type);
            intent.putExtra(PARAM_API_TOKEN, token);
            intent.putExtra(PARAM_API_APP_ID, app_id);
            intent.putExtra(PARAM_API_SKU, sku);
            intent.putExtra(PARAM_API_GOOGLE_ORDER_ID, google_order_id);

            intent.putExtra(PARAM_API_PAYMENT_DATA, payment_data);
            intent.putExtra(PARAM_API_PAYMENT_SIGNATURE, payment_signature);

            intent.putExtra(PARAM_API_PAYMENT_EMAIL, payment_email);
            intent.putExtra(PARAM_API_PAYMENT_NAME, payment_name);
            intent.putExtra(PARAM_API_PAYMENT_AMOUNT, payment_amount);
            intent.putExtra(PARAM_API_PAYMENT_ORDERID, payment_orderid);
            intent.putExtra(PARAM_API_PAYMENT_DESCRIPTION, payment_desc);
            intent.putExtra(PARAM_API_PAYMENT_VENDOR_DATA, payment_vendor_data);

            _context.startService(intent);
        }
    }

    /**
     * Removing the ID means a later reportGooglePurchase call for it counts as new again, with a
     * fresh set of attempts and the SKU added back.
     */
    public static void googleReportDone(Context context, String sku, String google_order_id) {
        googleOrderIdList.remove(google_order_id);
        removeSKU(context, sku);
    }

    /**
     * Not only a check: each true answer for a known ID uses up one attempt. Trace: the first call
     * stores 5 and returns true; calls two to six lower the count from 5 down to 0 and return
     * true; the seventh finds 0 and returns false, so one order ID can be queued six times.
     */
    public static boolean isReportEnabled(Context context, String sku, String google_order_id) {
        boolean result;
        if (googleOrderIdList.containsKey(google_order_id)) {
            int count = googleOrderIdList.get(google_order_id);
            if (count > 0) {
                googleOrderIdList.put(google_order_id, count - 1);
                result = true;
            } else {
                result = false;
            }
        } else {
            googleOrderIdList.put(google_order_id, retryTimes);
            addSKU(context, sku);
            result = true;
        }

        return result;
    }

    /**
     * Read, add and save happen inside the lock as one step; since the list is a set, adding an
     * SKU already listed changes nothing.
     */
    private static void addSKU(Context context, String sku) {
        synchronized (skuLockObject) {
            Set<String> sku_list = Prefs.with(context).getStringSet("sku_list", new HashSet<String>());
            sku_list.add(sku);
            Prefs.with(context).save("sku_list", sku_list);
        }
    }

    /**
     * Removing an SKU that is not in the set just saves the set unchanged, and one removal clears
     * an SKU shared by several order IDs.
     */
    private static void removeSKU(Context context, String sku) {
        synchronized (skuLockObject) {
            Set<String> sku_list = Prefs.with(context).getStringSet("sku_list", new HashSet<String>());
            sku_list.remove(sku);
            Prefs.with(context).save("sku_list", sku_list);
        }
    }

    /**
     * Lists SKUs added on a first report and not yet removed by googleReportDone, read from Prefs
     * under the same lock rather than from googleOrderIdList.
     */
    public static Set<String> getSKUList(Context context) {
        synchronized (skuLockObject) {
            return Prefs.with(context).getStringSet("sku_list", new HashSet<String>());
        }
    }

}
