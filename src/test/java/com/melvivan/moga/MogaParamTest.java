/*
 * Plain JUnit tests without the Android runner. They check the login form's fields and crc, and
 * the URLs and paths MogaConstant gives for the test and production servers.
 */
package com.melvivan.moga;

import static org.junit.Assert.assertEquals;

import com.syberen.moga.mogasdk.configs.MogaConstant;
import com.syberen.moga.mogasdk.configs.MogaParam;
import com.syberen.moga.mogasdk.utils.HashUtils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MogaParamTest {

    @Test
    public void loginPostCarriesTheAppAndACrcOverCodeKeyAndDate() throws Exception {
        // A space in the code and an & in the key exercise the form encoding, and a null channel
        // comes out as an empty field.
        MogaParam.setMogaAppCode("app 1");
        MogaParam.setMogaAppKey("k&1");
        MogaParam.setMogaChannelAds(null);
        Map<String, String> form = new HashMap<>();
        for (String pair : MogaParam.getPostParamForLogin().split("&")) {
            // Splits at the first = only, so a value containing = stays whole, then URL-decodes
            // it.
            String[] kv = pair.split("=", 2);
            form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        assertEquals("app 1", form.get("app_code"));
        assertEquals("", form.get("channel_ads"));
        // crc is the SHA1 of code, key and the form's own request_date joined with no separator,
        // for example "app 1" + "k&1" + date.
        assertEquals(HashUtils.SHA1("app 1k&1" + form.get("request_date")), form.get("crc"));
        // Checks the hash helper against a fixed known digest.
        assertEquals("7c4a8d09ca3762af61e59520943dc26494f8941b", HashUtils.SHA1("123456"));
    }

    @Test
    public void urlsFollowTheServerSwitch() {
        // Staging URLs sit under index.php?/ on the game_platform path, while production URLs sit
        // at the API root, whose app path is webservice.
        MogaParam.usingTestServer();
        String test = "http://staging.gameplatform.example/game_platform/index.php?/";
        assertEquals(test + "webservice/request", MogaConstant.getLoginUrl());
        assertEquals(test + "webservice/validate_token", MogaConstant.getValidateTokenUrl());
        assertEquals(test + "Pay/request", MogaConstant.getPaymentUrl());
        assertEquals(test + "Callback/GooglePay", MogaConstant.getPaymentValidationUrl());
        assertEquals("staging.gameplatform.example", MogaConstant.getHostPath());
        assertEquals("game_platform", MogaConstant.getAppPath());

        MogaParam.usingProductionServer();
        String production = "https://api.gameplatform.example/";
        assertEquals(production + "webservice/logout", MogaConstant.getLogoutUrl());
        assertEquals(production + "webservice/payment_method", MogaConstant.getPaymentMethodUrl());
        assertEquals(production + "webservice/userLog", MogaConstant.getActivityLogUrl());
        assertEquals("api.gameplatform.example", MogaConstant.getHostPath());
        assertEquals("webservice", MogaConstant.getAppPath());
    }
}
