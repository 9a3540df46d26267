package com.melvivan.moga;

import com.lorberix.sdk.bridge.LorbeRixSdkBridge;
import com.melvivan.moga.host.Device;
import com.syberen.moga.mogasdk.callbacks.GoogleConsumeCallback;
import com.syberen.moga.mogasdk.core.MogaGateWay;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as Android does, with the host's stand-ins, and closes it after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Device device;

    @Before
    public void startApp() throws Exception {
        device = Device.start();
    }

    @After
    public void closeApp() throws Exception {
        device.stop();
    }

    /** A call from Unity, then Android's part. */
    protected void send(int bridgeId, int messageId, String json) throws Exception {
        LorbeRixSdkBridge.getInstance().sdkSendHandleMessage(bridgeId, messageId, json);
        device.settle();
    }

    /** Lets Android and the servers run until the condition holds, for ten seconds at most. */
    protected void settleUntil(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            device.settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** MogaGateWay.consumePurchase; the code is 0 on success. */
    protected int[] startConsume(String sku) {
        final int[] code = {1};
        MogaGateWay.getInstance().consumePurchase(device.app, sku, new GoogleConsumeCallback() {
            public void success(String message) {
                code[0] = 0;
            }

            public void error(int errorCode, String message) {
                code[0] = errorCode;
            }
        });
        return code;
    }

    protected int consume(String sku) throws Exception {
        int[] code = startConsume(sku);
        device.settle();
        return code[0];
    }

    protected void login(String user) throws Exception {
        send(2, 0, "");
        device.page("username=" + user);
    }

    protected static String pay(String id, String productId) {
        return "{\"id\":\"" + id + "\",\"money\":100,\"productId\":\"" + productId + "\",\"userId\":\"1001\","
                + "\"userName\":\"alice\",\"serverId\":\"s1\",\"productName\":\"gems\"}";
    }

    /** The server requests whose line contains the text. */
    protected List<String> requests(String text) {
        List<String> found = new ArrayList<>();
        for (String request : new ArrayList<>(device.servers.requests)) {
            if (request.contains(text)) {
                found.add(request);
            }
        }
        return found;
    }

    /** What the game's bridge logged under its tag. */
    protected static String bridgeLog() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MogaSdkBridge")) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }
}
