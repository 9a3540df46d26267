/*
 * Tests the SDK's Play billing paths behind its signature check. A test that needs verification
 * makes an RSA pair, has the billing host sign with the private key, and gives the SDK the public
 * key. The tests follow a purchase from the bridge to the server report and consume, the report
 * receiver and its pool, and the refusal of a foreign signature. They also cover retries, an owned
 * item blocking a purchase, sync of pending items, and consumePurchase's codes.
 */
package com.melvivan.moga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.syberen.moga.mogasdk.gateway.Moga;
import com.syberen.moga.mogasdk.receivers.GoogleReportCallbackReceiver;
import com.syberen.moga.mogasdk.services.MogaGoogleReportPoolService;
import com.syberen.moga.mogasdk.utils.billing.DevPayloadTokenUtils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;

/** Behind the signature check: the test makes its own key pair and gives the SDK its public key. */
public class GoogleBillingTest extends AppTestBase {

    private static KeyPair newKeyPair() throws Exception {
        // Each call makes a fresh pair, so a signature made with one call's private key never
        // verifies against another call's public key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /**
     * Signs first, then activates billing on the game activity with the public key as single-line
     * Base64. The settle lets setup finish before the test buys or consumes.
     */
    private void useTestKey() throws Exception {
        KeyPair keys = newKeyPair();
        device.billing.signWith(keys.getPrivate());
        Moga.activateGoogleInAppBilling(device.game.get(),
                Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        device.settle();
    }

    @Test
    public void verifiedPurchaseIsReportedAndConsumed() throws Exception {
        useTestKey();
        login("alice");
        send(4, 0, pay("8", "gem_pack"));
        device.page("payment_method=google");
        // Passes RESULT_OK with a purchase signed by the test key, so verification passes and the
        // report goes to Callback/GooglePay.
        device.finishPurchase(Activity.RESULT_OK, device.billing.pay());

        assertTrue(bridgeLog(), bridgeLog().contains("google pay call back success!"));
        assertTrue(requests("Callback/GooglePay").get(0).contains("\"status_code\":1"));
        // The consume comes after the server's answer, so this settles for up to 50 rounds until
        // the host prints it.
        settleUntil(() -> device.printed().contains("[play] consumed gem_pack"));
        assertTrue(device.top() instanceof GameActivity);
    }

    @Test
    public void acceptedReportConsumesThePurchaseAndIsDone() throws Exception {
        useTestKey();
        device.billing.own("gem_pack", "{}");
        // The return value is ignored; the later checks that gem_pack and GPA.accepted are gone
        // only mean something if this call put them in the pool.
        MogaGoogleReportPoolService.isReportEnabled(device.app, "gem_pack", "GPA.accepted");
        // Status 1 with the SKU and order id acts as the server's acceptance; the receiver then
        // consumes the item and drops both entries from the pool.
        new GoogleReportCallbackReceiver().onReceive(device.app, new Intent().putExtra("param_status", 1)
                .putExtra("param_api_sku", "gem_pack").putExtra("param_api_google_order_id", "GPA.accepted"));
        device.settle();
        assertTrue(device.printed().contains("[play] consumed gem_pack"));
        assertFalse(MogaGoogleReportPoolService.getSKUList(device.app).contains("gem_pack"));
        assertFalse(MogaGoogleReportPoolService.googleOrderIdList.containsKey("GPA.accepted"));
    }

    @Test
    public void theAppsOwnKeyRefusesAPurchase() throws Exception {
        // There is no useTestKey here, so the SDK keeps its configured key. That key cannot verify
        // a fresh pair's signature, so the purchase ends with -1003 and no report is sent.
        device.billing.signWith(newKeyPair().getPrivate());
        login("alice");
        send(4, 0, pay("8", "gem_pack"));
        device.page("payment_method=google");
        device.finishPurchase(Activity.RESULT_OK, device.billing.pay());
        assertTrue(bridgeLog(), bridgeLog().contains("google pay call back error ! code:-1003"));
        assertEquals(0, requests("Callback/GooglePay").size());
    }

    @Test
    public void refusedReportIsSentAgainSixTimesAtMost() throws Exception {
        // Status 3 with a token the server does not know gets the report refused. It is sent six
        // times in all, the sixth with status_code 0, and the SKU stays pooled.
        MogaGoogleReportPoolService.reportGooglePurchase(device.app, 3, "unknown token", "YOUR_MOGA_APP_ID",
                "gem_pack", "GPA.77", "{}", "sig", "a@mail.example", "alice", "100", "o-77", "(gems)", "{}");
        device.settle();
        assertEquals(6, requests("Callback/GooglePay").size());
        assertTrue(requests("Callback/GooglePay").get(5).contains("\"status_code\":0"));
        assertTrue(MogaGoogleReportPoolService.getSKUList(device.app).contains("gem_pack"));
    }

    @Test
    public void ownedUnconsumedItemBlocksANewPurchaseAndIsReportedAgain() throws Exception {
        useTestKey();
        login("alice");
        // Owning gem_pack before paying makes the new purchase fail with -1998. The owned item is
        // then reported with an order id starting with the user id 1001, and consumed.
        device.billing.own("gem_pack", "{}");
        send(4, 0, pay("9", "gem_pack"));
        device.page("payment_method=google");
        assertTrue(bridgeLog(), bridgeLog().contains("google pay call back error ! code:-1998"));
        assertTrue(requests("Callback/GooglePay").get(0).contains("order_id=1001-"));
        assertTrue(device.printed().contains("[play] consumed gem_pack"));
    }

    @Test
    public void syncReportsOwnedItemsOfTheSkuListFromTheirPayload() throws Exception {
        useTestKey();
        login("alice");
        // gem_pack carries a payload token built from user details and is in the SKU list.
        // coin_pack is owned but not listed, so one report goes out, carrying the payload's order
        // id and the email URL-encoded (@ as %40).
        device.billing.own("gem_pack", DevPayloadTokenUtils.getPayloadTokenString(device.app, "a@mail.example",
                "alice", "100", "order-1", "(gems)", "{}"));
        device.billing.own("coin_pack", "{}");
        MogaGoogleReportPoolService.isReportEnabled(device.app, "gem_pack", "GPA.earlier");
        Moga.syncPendingGooglePurchase();
        device.settle();
        assertEquals(1, requests("Callback/GooglePay").size());
        String report = requests("Callback/GooglePay").get(0);
        assertTrue(report, report.contains("order_id=order-1") && report.contains("email=a%40mail.example"));
    }

    @Test
    public void consumeTestConsumesAnOwnedItem() throws Exception {
        useTestKey();
        device.billing.own("gem_pack", "{}");
        Moga.consumeTest("gem_pack");
        device.settle();
        assertTrue(device.printed().contains("[play] consumed gem_pack"));
    }

    @Test
    public void consumePurchaseErrorCodes() throws Exception {
        useTestKey();
        assertEquals(-1999, consume("gem_pack"));
        // Play no longer owns it when the consume arrives (consumed elsewhere after the query)
        device.billing.own("gem_pack", "{}");
        int[] code = startConsume("gem_pack");
        // Waits on the test thread, up to 500 × 10 ms, until the SDK's billing work queues
        // something on the main looper, so its query has already seen the item as owned.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // Consumes the item directly on the billing host after that query, so the SDK's own
        // consume finds it gone and reports -1997.
        device.billing.consumePurchase(3, device.app.getPackageName(), "token-1");
        device.settle();
        assertEquals(-1997, code[0]);

        // The item is owned again but signed by a key the SDK was not given, so consume returns
        // 602; after deactivation the same call returns 601.
        device.billing.signWith(newKeyPair().getPrivate());
        device.billing.own("gem_pack", "{}");
        assertEquals(602, consume("gem_pack"));
        Moga.deactivateGoogleInAppBilling();
        assertEquals(601, consume("gem_pack"));
    }
}
