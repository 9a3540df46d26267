/*
 * Packs purchase details and the stored user id into a JSON string and reads single fields back
 * from such a string. getPayloadTokenString takes the user id from AccountUtils.getUserData, so a
 * token must be stored, and each getter parses the whole string again.
 */
package com.syberen.moga.mogasdk.utils.billing;

import android.content.Context;

import com.syberen.moga.mogasdk.utils.AccountUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DevPayloadTokenUtils {

    /**
     * Needs a signed-in account: without a stored token getUserData returns null and data.get(0)
     * throws. Index 0 holds the user id because getUserData adds it first.
     */
    public static final String getPayloadTokenString(Context context, String email, String name, String amount, String orderId, String description, String vendorData) throws JSONException {
        List<String> data = AccountUtils.getUserData(context);

        JSONObject jo = new JSONObject();
        // Each value goes under a fixed key that the getters below read back. A null argument
        // leaves its key out, because JSONObject.put with null removes the mapping.
        jo.put("email", email);
        jo.put("name", name);
        jo.put("amount", amount);
        jo.put("orderId", orderId);
        jo.put("description", description);
        jo.put("vendorData", vendorData);
        jo.put("userid", data.get(0));
        return jo.toString();
    }

    /**
     * Each getter returns null for a null token and throws JSONException for malformed JSON. When
     * the key is absent it returns an empty string, since optString defaults to "".
     */
    public static String getVendorData(String developerToken) throws JSONException {
        if (null != developerToken) {
            JSONObject jo = new JSONObject(developerToken);
            if (null != jo) {
                return jo.optString("vendorData");
            }
        }
        return null;
    }

    public static String getDescription(String developerToken) throws JSONException {
        if (null != developerToken) {
            JSONObject jo = new JSONObject(developerToken);
            if (null != jo) {
                return jo.optString("description");
            }
        }
        return null;
    }

    public static String getAmount(String developerToken) throws JSONException {
        if (null != developerToken) {
            JSONObject jo = new JSONObject(developerToken);
            if (null != jo) {
                return jo.optString("amount");
            }
        }
        return null;
    }

    public static String getOrderId(String developerToken) throws JSONException {
        if (null != developerToken) {
            JSONObject jo = new JSONObject(developerToken);
            if (null != jo) {
                return jo.optString("orderId");
            }
        }
        return null;
    }

    /**
     * Reads the userid key written by getPayloadTokenString; for example {"userid":"42"} gives
     * "42".
     */
    public static String getUserID(String developerToken) throws JSONException {
        if (null != developerToken) {
            JSONObject jo = new JSONObject(developerToken);
            if (null != jo) {
                return jo.optString("userid");
            }
        }
        return null;
    }

    public static String getName(String developerToken) throws JSONException {
        if (null != developerToken) {
            JSONObject jo = new JSONObject(developerToken);
            if (null != jo) {
                return jo.optString("name");
            }
        }
        return null;
    }

    public static String getEmail(String developerToken) throws JSONException {
        if (null != developerToken) {
            JSONObject jo = new JSONObject(developerToken);
            if (null != jo) {
                return jo.optString("email");
            }
        }
        return null;
    }
}
