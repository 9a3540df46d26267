/*
 * Exercises the game bridge: how NativeBridgeHandler dispatches bridge ids to SdkBridgeInterface
 * methods, the order of the two messages onCdn prints, and the report, user interface, download
 * and exit calls as seen in the printed output and the Android log.
 */
package com.melvivan.moga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorberix.sdk.bridge.LorbeRixSdkBridge;
import com.lorberix.sdk.bridge.NativeBridgeHandler;
import com.lorberix.sdk.bridge.SdkBridgeInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

public class BridgeTest extends AppTestBase {

    @Test
    public void eachBridgeIdReachesItsMethod() {
        final List<String> calls = new ArrayList<>();
        // A bare handler with a recording interface shows the dispatch without the SDK behind it.
        NativeBridgeHandler handler = new NativeBridgeHandler();
        handler.setSdkBridgeInterface(new SdkBridgeInterface() {
            public void onInitSdk(Context context) {
                calls.add("init");
            }

            public void onGameStart() {
                calls.add("gameStart");
            }

            public void onLogin() {
                calls.add("login");
            }

            public void onLogout() {
                calls.add("logout");
            }

            public void onPay(String jsonStr) {
                calls.add("pay " + jsonStr);
            }

            public void onExit() {
                calls.add("exit");
            }

            public void onReport(String jsonStr) {
                calls.add("report " + jsonStr);
            }

            public void onLogData(int type, String jsonStr) {
                calls.add("logData " + type + " " + jsonStr);
            }

            public void onUserInterface(int type, String jsonStr) {
                calls.add("userInterface " + type + " " + jsonStr);
            }

            public void onKeyDown(int type) {
                calls.add("keyDown " + type);
            }
        });
        // Ids 1 to 12 are each sent with message id 7 and "{}". The expected list holds nine
        // distinct calls, so at least three ids reach no method and onInitSdk is never called. The
        // 7 arrives as the type argument of logData, userInterface and keyDown.
        for (int id = 1; id <= 12; id++) {
            handler.sendHandleMessage(id, 7, "{}");
        }
        // The list is compared only after the main looper is idled, so any dispatch queued there
        // has already run.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("gameStart", "login", "logout", "pay {}", "exit", "report {}", "logData 7 {}",
                "userInterface 7 {}", "keyDown 7"), calls);
    }

    @Test
    public void cdnSendsTheOtherParamsThenTheCdnUrl() {
        LorbeRixSdkBridge.getInstance().onCdn();
        String printed = device.printed();
        int params = printed.indexOf("LorbeRixSdkBridge.OnOtherParams {\"packetName\":\"com.melvivan.moga\",\"gameId\":101");
        int cdn = printed.indexOf("LorbeRixSdkBridge.OnCDN https://login.game-host.example/game.php?mt=gameinfo&gid=101"
                + "&sdkid=1000&cdn=cdn.game-sdk.example/Release/&appversion=1.0&channel=moga&extra=");
        // Checking cdn > params together with params >= 0 proves that both lines were printed and
        // that the other params came first. The CDN URL carries game id 101, SDK id 1000 and
        // channel moga.
        assertTrue(params >= 0 && cdn > params);
    }

    @Test
    public void reportUserInterfaceDownloadAndExit() throws Exception {
        send(6, 0, "{\"serverId\":\"s1\",\"userId\":\"1001\"}");
        send(10, 5, "{}");
        // The tag "molplay  " keeps its two trailing spaces, and its first entry joins serverId s1
        // and userId 1001 with four spaces.
        assertEquals("s1    1001", ShadowLog.getLogsForTag("molplay  ").get(0).msg);

        LorbeRixSdkBridge.getInstance().openDownloadUrl("{\"downloadurl\":\"http://download.example/game.apk\"}");
        LorbeRixSdkBridge.getInstance().exitSuccess("{}");
        // Lets the queued download intent and exit message run before the printed output is
        // searched.
        device.settle();
        assertTrue(device.printed().contains("[android] opens http://download.example/game.apk"));
        assertTrue(device.printed().contains("LorbeRixSdkBridge.OnExit {}"));
    }
}
