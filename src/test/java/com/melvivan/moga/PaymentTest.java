/*
 * Drives payments end to end and checks which screen is on top after each server answer. Each test
 * starts a payment with send(4, 0, pay(...)), plays the page's form posts with device.page, and
 * reads the recorded Pay/request exchanges through requests(...). Without a prior login the
 * payment first opens the login screen, and only a login posted there leads on to the payment
 * screen.
 */
package com.melvivan.moga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syberen.moga.mogasdk.activities.MogaLoginActivity;
import com.syberen.moga.mogasdk.activities.MogaPaymentActivity;
import com.syberen.moga.mogasdk.utils.AccountUtils;

import org.junit.Test;

public class PaymentTest extends AppTestBase {

    @Test
    public void webPaymentPostsItsFormAndTheGpstatusLinkClosesIt() throws Exception {
        login("alice");
        send(4, 0, pay("7", ""));
        assertTrue(device.top() instanceof MogaPaymentActivity);
        // The email in the posted form is URL-encoded, so the @ of the account's mail appears as
        // %40.
        assertTrue(device.printed().contains("index.php?/Pay/request merchant_id=YOUR_MOGA_MERCHANT_ID&email=alice%40mail"));

        // An empty field list posts the form exactly as the page was told to; the answer is
        // expected to be a 302 carrying gpstatus, after which the game screen is back on top.
        device.page("");
        assertTrue(requests("Pay/request").get(0).contains("-> 302 ")
                && requests("Pay/request").get(0).contains("gpstatus="));
        assertTrue(device.top() instanceof GameActivity);
    }

    @Test
    public void paymentLogsInFirstAndARefusedFormClosesTheScreen() throws Exception {
        send(4, 0, pay("7", ""));
        assertTrue(device.top() instanceof MogaLoginActivity);
        device.page("username=alice");
        assertTrue(device.top() instanceof MogaPaymentActivity);
        device.back();

        // Stores a token the server never handed out, so the next payment form is expected to be
        // refused with status_code 0 rather than redirected, and the screen still closes.
        AccountUtils.updateToken(device.app, "1001", "token the server no longer knows", "2099-12-31");
        send(4, 0, pay("8", ""));
        device.page("");
        assertTrue(requests("Pay/request").get(0).contains("\"status_code\":0"));
        assertTrue(device.top() instanceof GameActivity);
    }

    @Test
    public void googlePaymentFromTheStartEndsUnpaid() throws Exception {
        login("alice");
        send(4, 0, pay("8", "gem_pack"));
        // Choosing google is expected to open the Play purchase screen; answerPurchaseScreen ends
        // it unpaid, and the app must then log error code -1005 to the bridge.
        device.page("payment_method=google");
        assertTrue(device.billing.isScreenOpen());
        device.answerPurchaseScreen();
        assertTrue(bridgeLog(), bridgeLog().contains("google pay call back error ! code:-1005"));
        assertTrue(device.top() instanceof GameActivity);
    }

    @Test
    public void otherPaymentMethodsOpenThePaymentPageOrClose() throws Exception {
        login("alice");
        send(4, 0, pay("9", "gem_pack"));
        // 99pay is expected to post the web payment page, and the follow-up empty post closes it.
        device.page("payment_method=99pay");
        assertTrue(device.printed().contains("[webview] posts http://staging.gameplatform.example/game_platform/index.php?/Pay/request "));
        device.page("");
        assertTrue(device.top() instanceof GameActivity);

        send(4, 0, pay("10", "gem_pack"));
        // bitcoin is expected to close the screen without any request, so only the one Pay/request
        // from the 99pay payment is recorded and no purchase screen is opened.
        device.page("payment_method=bitcoin");
        assertTrue(device.top() instanceof GameActivity);
        assertEquals(1, requests("Pay/request").size());
        assertTrue(!device.billing.isScreenOpen());
    }
}
