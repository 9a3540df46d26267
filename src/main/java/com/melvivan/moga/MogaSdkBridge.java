/*
 * Connects the LorbeRix bridge's game-side calls to the Moga SDK and AppsFlyer. onInitSdk must run
 * first, because it stores the context that later Moga calls and toasts use and it turns on Google
 * billing. Login results arrive through mogaLoginCallback, which caches the user id, email and
 * name that onPay reads. onReport also writes the user id and keeps the server id. onPay records
 * the item id and price so that the Google payment callback can report a purchase event to
 * AppsFlyer.
 */
package com.melvivan.moga;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.syberen.moga.mogasdk.callbacks.MogaLoginCallback;
import com.syberen.moga.mogasdk.callbacks.MogaLogoutCallback;
import com.syberen.moga.mogasdk.callbacks.MogaPaymentCallback;
import com.syberen.moga.mogasdk.gateway.Moga;
import com.lorberix.sdk.bridge.SdkBridgeInterface;
import com.lorberix.sdk.bridge.LorbeRixSdkBridge;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MogaSdkBridge implements SdkBridgeInterface {
    /**
     * Set by onInitSdk and used by the Moga calls and toasts below, so it is null until the bridge
     * has been initialized.
     */
    private Context context;

    private String email;
    private String name;

    /**
     * Written by both the login callback and onReport, whichever ran last, and onPay uses it as
     * the prefix of the order id.
     */
    private String userId;

    private String google_public_key = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

    private String app_flyer_key = "YOUR_APPSFLYER_DEV_KEY";
    /**
     * Item id and price from the latest onPay call, kept so the payment callback can attach them
     * to the AppsFlyer purchase event; both start empty.
     */
    private String goodsId = "";
    private String goodsPrice = "";
    private String serverId;

    public void onInitSdk(Context context) {
        this.context = context;
        Moga.activateGoogleInAppBilling(context, google_public_key);
        // The cast requires the context passed in to be an Activity; any other context throws
        // here, outside the try block below.
        AppsFlyerLib.getInstance().startTracking(((Activity) context).getApplication(), app_flyer_key);

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // If the manifest has no meta-data block, ai.metaData is null and the exception is
            // caught below and only printed, so channel ads stay unset.
            if (ai.metaData.containsKey("LORBERIX_CHANNEL_ID")) {
                String channelId = ai.metaData.get("LORBERIX_CHANNEL_ID")
                        .toString();
                Moga.setMogaChannelAds(channelId);
            } else {
                Log.e("MolplaySdkBridge",
                        "can not find \"LORBERIX_CHANNEL_ID\" in AndroidManifest.xml file!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onGameStart() {

    }

    public void onLogin() {
        Moga.login(context, 0, mogaLoginCallback);
    }

    public void onLogout() {
        try {

            // The game side is told of the logout before Moga.logout is called, so it is notified
            // whatever the logout callback later reports.
            LorbeRixSdkBridge.getInstance().logoutSuccess("{}");
            Moga.logout(context, mogaLogoutCallback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPay(String jsonStr) {

        try {
            Log.d("MogaSdkBridge", "onPay : " + jsonStr);
            JSONObject json = new JSONObject(jsonStr);

            // These two fields are set before any other key is read, so if a later key is missing,
            // the JSONException leaves them updated even though no purchase is started.
            goodsId = json.getString("id");
            goodsPrice = json.getString("money");

            final JSONObject extension = new JSONObject();
            String googleSKU = json.getString("productId");
            extension.put("userid", json.getString("userId"));
            extension.put("username", json.getString("userName"));
            extension.put("serverid", json.getString("serverId"));
            extension.put("productid", json.getString("productId"));
            extension.put("id", json.getString("id"));
            // money must parse as an int; for example, money "15000" gives amount 15000, which is
            // passed to Moga as the string "15000".
            final int amount = json.getInt("money");
            // The order id joins the user id and the current time in milliseconds, so userId "u7"
            // at 123456 ms gives "u7-123456"; before any login or report the prefix is the text
            // "null".
            final String order_id = userId + "-" + System.currentTimeMillis();
            final String description = "(" + json.getString("productName")
                    + ")";

            Log.d("MogaSdkBridge", "on pay---->  amount : " + amount + ", orderId : " + order_id + ",description : " +
                    description);
            // An empty productId selects Moga.purchase, which is given no payment callback here,
            // so the AppsFlyer purchase event is only sent on the Google path.
            if (googleSKU == null || googleSKU.equals("")) {
                // use default payment way
                Log.d("MogaSdkBridge", "call Moga.purchase api.");
                Moga.purchase(context, 0, email, name, amount + "", order_id, description,
                        extension.toString());

            } else {
                Moga.syncPendingGooglePurchase();
                Log.d("MogaSdkBridge", "call Moga.purchasePlusGoogle api. googleSKU is :\u3000" + googleSKU);
                Moga.purchasePlusGoogle(context, 0, mogaPaymentCallback, googleSKU, email, name, amount + "",
                        order_id, description, extension.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void onExit() {

    }

    public void onReport(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            // Both keys are required; if userId is missing, serverId has already been updated
            // while userId keeps its old value.
            serverId = json.getString("serverId");
            userId = json.getString("userId");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void onLogData(int type, String jsonStr) {

    }

    public void onUserInterface(int type, String jsonStr) {
        switch (type) {
        // Type 4 repeats the onLogout sequence: notify the bridge first, then call Moga.logout.
        case 4:
            try {
                LorbeRixSdkBridge.getInstance().logoutSuccess("{}");
                Moga.logout(context, mogaLogoutCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;

        case 5:
            try {
                // Type 5 only logs the cached server and user ids and changes no state.
                Log.d("molplay  ", serverId + "    " + userId);

            } catch (Exception e) {
                e.printStackTrace();
            }
            break;

        default:
            break;
        }

    }

    public void onKeyDown(int type) {

    }

    /**
     * On success the cached user fields are replaced before the bridge is told, so a payment
     * started after login uses the new user id, email and name.
     */
    private MogaLoginCallback mogaLoginCallback = new MogaLoginCallback() {

        @Override
        public void success(String user_id, String user_email, String user_display_name) {
            userId = user_id;
            email = user_email;
            name = user_display_name;
            JSONObject json = new JSONObject();
            try {
                json.put("userId", user_id);
                json.put("email", user_email);
                json.put("name", user_display_name);
                Log.e("moga", json.toString());
                // Unity receives "logout:1" on OnUserInterface before loginSuccess delivers the
                // user JSON and id.
                LorbeRixSdkBridge.getInstance().unitySendMessage("OnUserInterface", "logout:1");
                LorbeRixSdkBridge.getInstance().loginSuccess(json.toString(), userId);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context, "some wrong of login parameters ", Toast.LENGTH_LONG).show();
            }
            // appflyer
            AppsFlyerLib.getInstance().setCustomerUserId(user_id);
            // The af_login event carries an empty value map and, like setting the AppsFlyer user
            // id, it runs even when building the JSON above failed.
            Map<String, Object> eventValue = new HashMap<String, Object>();
            AppsFlyerLib.getInstance().trackEvent(context, "af_login", eventValue);

        }

        @Override
        public void exception(String arg0) {
            Toast.makeText(context, arg0, Toast.LENGTH_LONG).show();
        }

        @Override
        public void error(int arg0, String arg1) {
            Toast.makeText(context, "code:" + arg0 + " mesg:" + arg1, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Used only by purchasePlusGoogle in onPay. Success syncs pending Google purchases and reports
     * af_purchase in IDR with the goodsId and goodsPrice left by the most recent onPay. The other
     * outcomes are only logged.
     */
    private MogaPaymentCallback mogaPaymentCallback = new MogaPaymentCallback() {

        @Override
        public void success(String arg0, String arg1, String arg2) {
            Moga.syncPendingGooglePurchase();   
            Log.d("MogaSdkBridge", "google pay call back success! arg0:" + arg0 + " arg1:" + arg1 + " arg2:" + arg2);
            // appflyer
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_revenue", goodsPrice);
            eventValue.put("af_content_type", "category_a");
            eventValue.put("af_content_id", goodsId);
            eventValue.put("af_currency", "IDR");
            AppsFlyerLib.getInstance().trackEvent(context, "af_purchase", eventValue);

        }

        @Override
        public void successButConsumeFail(String arg0, String arg1) {
            Log.d("MogaSdkBridge", "google pay call back successButConsumeFail! arg0:" + arg0 + " arg1:" + arg1);

        }

        @Override
        public void error(int arg0, String arg1) {
            Log.d("MogaSdkBridge", "google pay call back error ! code:" + arg0 + " msg:" + arg1);

        }

        @Override
        public void exception(String arg0) {
            Log.d("MogaSdkBridge", "google pay call back exception! msg:" + arg0);

        }
    };

    /**
     * Each outcome of Moga.logout is only logged, because the game side was already notified
     * before the call.
     */
    private MogaLogoutCallback mogaLogoutCallback = new MogaLogoutCallback() {

        @Override
        public void success(String arg0) {
            Log.d("MogaSdkBridge", "moga sdk logout callback success! msg:" + arg0);

        }

        @Override
        public void error(int arg0, String arg1) {
            Log.d("MogaSdkBridge", "moga sdk logout callback error! code:" + arg0 + " msg:" + arg1);
        }

        @Override
        public void exception(String arg0) {
            Log.d("MogaSdkBridge", "moga sdk logout callback exception! msg:" + arg0);
        }

    };

}
