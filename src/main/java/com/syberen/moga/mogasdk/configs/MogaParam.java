/*
 * Stores app credentials and the test/production server switch in static fields shared by the
 * whole process. Getters return an empty string for any value that is unset or set to null, so
 * callers never see null. getPostParamForLogin turns the app code, channel and a timestamp into a
 * form-encoded login body signed with a SHA-1 digest.
 */
package com.syberen.moga.mogasdk.configs;

import com.syberen.moga.mogasdk.utils.HashUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public final class MogaParam {
    private static String MOGA_APP_CODE = null;
    private static String MOGA_APP_KEY = null;
    private static String MOGA_SHARED_KEY = null;
    private static String MOGA_MERCHANT_ID = null;
    private static String MOGA_CHANNEL_ADS = null;
    private static boolean MOGA_USING_TEST_SERVER = false;

    public static String getMogaAppCode() {
        return MOGA_APP_CODE == null ? "" : MOGA_APP_CODE;
    }

    public static void setMogaAppCode(String MOGA_APP_CODE) {
        MogaParam.MOGA_APP_CODE = MOGA_APP_CODE;
    }

    public static String getMogaAppKey() {
        return MOGA_APP_KEY == null ? "" : MOGA_APP_KEY;
    }

    public static void setMogaAppKey(String MOGA_APP_KEY) {
        MogaParam.MOGA_APP_KEY = MOGA_APP_KEY;
    }

    public static String getMogaSharedKey() {
        return MOGA_SHARED_KEY == null ? "" : MOGA_SHARED_KEY;
    }

    public static void setMogaSharedKey(String MOGA_SHARED_KEY) {
        MogaParam.MOGA_SHARED_KEY = MOGA_SHARED_KEY;
    }

    public static String getMogaMerchantId() {
        return MOGA_MERCHANT_ID == null ? "" : MOGA_MERCHANT_ID;
    }

    public static void setMogaMerchantId(String MOGA_MERCHANT_ID) {
        MogaParam.MOGA_MERCHANT_ID = MOGA_MERCHANT_ID;
    }

    public static String getMogaChannelAds() {
        return MOGA_CHANNEL_ADS == null ? "" : MOGA_CHANNEL_ADS;
    }

    public static void setMogaChannelAds(String MOGA_CHANNEL_ADS) {
        MogaParam.MOGA_CHANNEL_ADS = MOGA_CHANNEL_ADS;
    }

    public static String getPostParamForLogin() {
        // A single timestamp is used both in the digest and as request_date, so the server can
        // recompute the same hash.
        long now = Calendar.getInstance().getTimeInMillis();
        String crc = "";
        try {
            // The app key goes only into the hash, never into the body; for code "abc", key "k"
            // and now 1000, crc is SHA1("abck1000"). If hashing throws, crc stays empty and the
            // body is still built.
            crc = HashUtils.SHA1(getMogaAppCode() + getMogaAppKey() + now);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String postParams;
        try {
            // With channel unset, this gives "app_code=abc&channel_ads=&request_date=1000&crc="
            // followed by the hash; crc and the timestamp are not URL-encoded.
            postParams = "app_code=" + URLEncoder.encode(getMogaAppCode(), "UTF-8") + "&channel_ads=" + URLEncoder.encode(getMogaChannelAds(), "UTF-8") + "&request_date=" + now + "&crc=" + crc;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available in Java, so in practice this unencoded fallback does not
            // run.
            postParams = "app_code=" + getMogaAppCode() + "&channel_ads=" + getMogaChannelAds() + "&request_date=" + now + "&crc=" + crc;
        }
        return postParams;
    }

    /**
     * The server choice is read on every URL build in MogaConstant, so this takes effect for later
     * requests without further steps.
     */
    public static void usingTestServer(){
        MOGA_USING_TEST_SERVER = true;
    }

    public static void usingProductionServer(){
        MOGA_USING_TEST_SERVER = false;
    }

    public static boolean isUsingTestServer(){
        return MOGA_USING_TEST_SERVER;
    }
}
