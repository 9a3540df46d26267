/*
 * Part of the host stand-in: the app as Android runs it, driven by the Unity side's calls read
 * from standard input, one per line. Run by AppHost.
 */
package com.melvivan.moga.host;

import com.lorberix.sdk.bridge.LorbeRixSdkBridge;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSession {
    static final String HELP = "commands: send <bridgeId> [<messageId>] [<json>] | cdn | download <json>"
            + " | page [form fields] | back | quit";

    @Test
    public void run() throws Exception {
        Device device = Device.start();
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            System.out.println("> " + line.trim());
            try {
                switch (words[0]) {
                    case "send":
                        send(rest);
                        break;
                    case "cdn":
                        LorbeRixSdkBridge.getInstance().onCdn();
                        break;
                    case "download":
                        LorbeRixSdkBridge.getInstance().openDownloadUrl(rest);
                        break;
                    case "page":
                        device.page(rest);
                        break;
                    case "back":
                        device.back();
                        break;
                    case "quit":
                        device.stop();
                        return;
                    case "":
                        continue;
                    default:
                        System.out.println(HELP);
                        continue;
                }
                // Unlike Android, where the looper and started screens run on their own, here they
                // run only in this settle after each command.
                device.settle();
                // A real purchase screen waits for a person; here it is ended unpaid after every
                // command.
                device.answerPurchaseScreen();
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
        }
        device.stop();
    }

    private static void send(String args) {
        String[] words = args.split("\\s+", 3);
        int bridgeId = Integer.parseInt(words[0]);
        if (words.length > 1 && words[1].matches("-?\\d+")) {
            LorbeRixSdkBridge.getInstance().sdkSendHandleMessage(bridgeId, Integer.parseInt(words[1]),
                    words.length > 2 ? words[2] : "");
        } else {
            LorbeRixSdkBridge.getInstance().sdkSendHandleMessage(bridgeId,
                    words.length > 1 ? args.substring(words[0].length()).trim() : "");
        }
    }
}
