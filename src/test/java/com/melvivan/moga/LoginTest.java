/*
 * Drives login, token checks, logout, the activity log task and the server switch through the
 * bridge and the login web page. The checks cover printed bridge messages, recorded server
 * requests, toasts, stored user data and the top activity. login opens the page with bridge id 2
 * and submits a user; a later id 2 call uses the stored token instead.
 */
package com.melvivan.moga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorberix.sdk.bridge.LorbeRixSdkBridge;
import com.lorberix.sdk.upush.UPushBrdge;
import com.syberen.moga.mogasdk.R;
import com.syberen.moga.mogasdk.activities.MogaLoginActivity;
import com.syberen.moga.mogasdk.callbacks.MogaValidateTokenCallback;
import com.syberen.moga.mogasdk.core.MogaGateWay;
import com.syberen.moga.mogasdk.gateway.Moga;
import com.syberen.moga.mogasdk.utils.AccountUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    @Test
    public void newUserLogsInAndTheGameServerConnects() throws Exception {
        login("alice");
        String printed = device.printed();
        // OnLogin carries channel 1000 and a userid joining game id 101 and user id 1001 as
        // "101_1001".
        assertTrue(printed.contains("LorbeRixSdkBridge.OnUserInterface logout:1"));
        assertTrue(printed.contains("LorbeRixSdkBridge.OnLogin {\"channel\":1000,\"access_token\":"));
        assertTrue(printed.contains("\"userid\":\"101_1001\"}"));
        String connect = requests("mt=connect").get(0);
        // A recorded request line is the URL followed by a space and the rest of the request.
        assertTrue(connect.startsWith("https://login.game-host.example/game.php "));
        // Either & or a space is accepted after the key, so it must match whole wherever it sits
        // among the fields.
        assertTrue(connect.contains("push_key=" + UPushBrdge.getInstance().getDeviceToken() + "&")
                || connect.contains("push_key=" + UPushBrdge.getInstance().getDeviceToken() + " "));
        // Stored user data is id, name and email, in that order.
        assertEquals(Arrays.asList("1001", "alice", "alice@mail.example"), Moga.getUserData(device.app));
        assertTrue(device.top() instanceof GameActivity);
    }

    @Test
    public void loginPageOpensLinksWithoutAHostOutsideAndBearsALateLoadError() throws Exception {
        send(2, 0, "");
        WebView page = device.top().findViewById(R.id.general_webview_main_view);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A mailto link has no host, so the client takes it over and hands it to Android; the
        // settled output shows it opened.
        assertTrue(client.shouldOverrideUrlLoading(page, "mailto:help@mail.example"));
        device.settle();
        assertTrue(device.printed().contains("[android] opens mailto:help@mail.example"));

        device.back();
        assertTrue(device.top() instanceof GameActivity);
        // An error reported after the page was left must be absorbed; the test ends here, so any
        // exception fails it.
        client.onReceivedError(page, -2, "host lookup failed", "http://staging.gameplatform.example/game_platform/");
    }

    @Test
    public void badCrcAndGameServerErrorShowTheirToasts() throws Exception {
        // A wrong app key breaks the crc, so the server answers 301 and the login page stays on
        // top.
        Moga.setMogaAppKey("not the key");
        login("alice");
        assertEquals("code:301 mesg:Invalid app or crc", ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof MogaLoginActivity);

        // A token that the game server rejects shows its own toast.
        LorbeRixSdkBridge.getInstance().loginSuccess("not a token", "x");
        device.settle();
        assertEquals("Invalid sdkx_token", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void returningUserIsCheckedByToken() throws Exception {
        login("alice");
        send(2, 0, "");
        assertTrue(requests("validate_token").get(0).contains("\"status_code\":1"));
        // Splitting on "OnLogin " yields one more piece than there are occurrences, so this counts
        // two printed logins.
        assertEquals(2, device.printed().split("OnLogin ").length - 1);
        assertTrue(device.top() instanceof GameActivity);

        // Replacing the stored token with one the server rejects sends the next id 2 call back to
        // the login page and clears the user data.
        AccountUtils.updateToken(device.app, "1001", "token the server no longer knows", "2099-12-31");
        send(2, 0, "");
        assertTrue(device.top() instanceof MogaLoginActivity);
        assertNull(Moga.getUserData(device.app));
    }

    @Test
    public void anotherUsersTokenIsRefusedWith201() throws Exception {
        login("alice");
        // The token stays but its user id becomes 999, which differs from the logged-in user, so
        // the server answers 201.
        AccountUtils.updateToken(device.app, "999", AccountUtils.getToken(device.app), "2099-12-31");
        send(2, 0, "");
        assertEquals("code:201 mesg:The user id is not the same as the previous one.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void validateTokenAnswersTheCaller() throws Exception {
        final String[] answer = {null};
        MogaValidateTokenCallback callback = new MogaValidateTokenCallback() {
            public void success(String message) {
                answer[0] = "success " + message;
            }

            public void needlogin(String message) {
                answer[0] = "needlogin";
            }

            public void error(int errorCode, String errorMessage) {
                answer[0] = "error " + errorCode;
            }

            public void exception(String exceptionMessage) {
                answer[0] = "exception";
            }
        };
        Moga.validateToken(device.app, callback);
        // Before any login the answer is error 102 at once, with no settle; after login it needs a
        // settle and succeeds with the user id.
        assertEquals("error 102", answer[0]);

        login("alice");
        Moga.validateToken(device.app, callback);
        device.settle();
        assertEquals("success 1001", answer[0]);
    }

    @Test
    public void logoutFromTheBridgeAndFromUserInterface4() throws Exception {
        login("alice");
        send(3, 0, "");
        assertTrue(device.printed().contains("LorbeRixSdkBridge.OnLogout {}"));
        assertTrue(requests("webservice/logout").get(0).contains("\"status_code\":1"));
        assertNull(Moga.getUserData(device.app));
        // A second logout with nobody logged in reports 102 in the bridge log.
        send(3, 0, "");
        assertTrue(bridgeLog().contains("moga sdk logout callback error! code:102"));

        login("alice");
        // User interface type 4 also logs out, which makes the second logout request.
        send(10, 4, "{}");
        assertEquals(2, requests("webservice/logout").size());
        assertNull(Moga.getUserData(device.app));
    }

    @Test
    public void activityLogRunsEveryTenMinutesWithTheToken() throws Exception {
        // Reads MogaGateWay's private executor sch through reflection; the head of its queue is
        // the activity log task, first due in more than 30 and at most 60 seconds.
        Field field = MogaGateWay.class.getDeclaredField("sch");
        field.setAccessible(true);
        ScheduledThreadPoolExecutor sch = (ScheduledThreadPoolExecutor) field.get(MogaGateWay.getInstance());
        ScheduledFuture<?> log = (ScheduledFuture<?>) sch.getQueue().peek();
        assertTrue(log.getDelay(TimeUnit.SECONDS) <= 60 && log.getDelay(TimeUnit.SECONDS) > 30);

        ((Runnable) log).run();
        assertEquals(0, requests("userLog").size());

        login("alice");
        ((Runnable) log).run();
        assertTrue(requests("userLog").get(0).contains("app_code=YOUR_MOGA_APP_ID"));
        assertTrue(requests("userLog").get(0).contains("\"status_code\":1"));

        // Initialising again shuts the earlier executor down.
        Moga.initialize(device.app);
        assertTrue(sch.isShutdown());
    }

    @Test
    public void urlsBuiltAfterTheSwitchUseTheProductionServer() throws Exception {
        // The URL is fixed when the page is built. The server is switched to production, the page
        // opened, and the server switched back, yet the post still goes to the production URL.
        Moga.usingProductionServer();
        send(2, 0, "");
        Moga.usingTestServer();
        assertTrue(device.printed().contains("[webview] posts https://api.gameplatform.example/webservice/request "));
    }
}
