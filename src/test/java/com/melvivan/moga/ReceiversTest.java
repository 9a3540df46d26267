/*
 * Feeds result intents straight into the logout, token and Google report receivers and checks how
 * each status reaches the registered callback and the static state of the pool services. Every
 * intent carries message m and user id 1001. The loop tests register the callback and raise the
 * running flag before each delivery, because each delivery is expected to clear the flag, and for
 * logout also the callback. The recorded calls are compared as one ordered list after all statuses
 * have been delivered.
 */
package com.melvivan.moga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.syberen.moga.mogasdk.callbacks.MogaLogoutCallback;
import com.syberen.moga.mogasdk.callbacks.MogaValidateTokenCallback;
import com.syberen.moga.mogasdk.core.MogaGateWay;
import com.syberen.moga.mogasdk.receivers.GoogleReportCallbackReceiver;
import com.syberen.moga.mogasdk.receivers.LogoutCallbackReceiver;
import com.syberen.moga.mogasdk.receivers.ValidateTokenCallbackReceiver;
import com.syberen.moga.mogasdk.services.MogaConnectionPoolService;
import com.syberen.moga.mogasdk.services.MogaGoogleReportPoolService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final List<String> calls = new ArrayList<>();

    /**
     * A null status leaves param_status out entirely, so the receiver sees no status at all rather
     * than a zero.
     */
    private static Intent result(Integer status) {
        Intent intent = new Intent().putExtra("param_message", "m").putExtra("param_user_id", "1001");
        return status == null ? intent : intent.putExtra("param_status", status);
    }

    @Test
    public void logoutResultsReachTheCallbackByStatus() {
        MogaLogoutCallback callback = new MogaLogoutCallback() {
            public void success(String message) {
                calls.add("success " + message);
            }

            public void error(int errorCode, String errorMessage) {
                calls.add("error " + errorCode + " " + errorMessage);
            }

            public void exception(String exceptionMessage) {
                calls.add("exception " + exceptionMessage);
            }
        };
        // The callback and the flag are set again on every pass, since each delivery is expected
        // to clear them, as asserted just below.
        for (Integer status : new Integer[] {1, 0, -1, -2, null}) {
            MogaGateWay.getInstance().setMogaLogoutCallback(callback);
            MogaConnectionPoolService.isMogaLogoutRunning = true;
            new LogoutCallbackReceiver().onReceive(RuntimeEnvironment.getApplication(), result(status));
            assertEquals(null, MogaGateWay.getInstance().getMogaLogoutCallback());
            assertFalse(MogaConnectionPoolService.isMogaLogoutRunning());
        }
        // Five deliveries give six expected entries, so one of them is expected to reach the
        // callback twice; the list pins the order 1, 0, -1, -2, then no status, but not which
        // delivery doubles.
        assertEquals(Arrays.asList("success m", "error 501 m", "error 103 Connection error.", "exception m",
                "exception m", "exception Something went wrong."), calls);
    }

    @Test
    public void tokenResultsReachTheCallbackByStatus() {
        MogaValidateTokenCallback callback = new MogaValidateTokenCallback() {
            public void success(String message) {
                calls.add("success " + message);
            }

            public void needlogin(String message) {
                calls.add("needlogin " + message);
            }

            public void error(int errorCode, String errorMessage) {
                // Only the code is recorded here, unlike the logout callback, so this test checks
                // error codes and not their messages.
                calls.add("error " + errorCode);
            }

            public void exception(String exceptionMessage) {
                calls.add("exception " + exceptionMessage);
            }
        };
        for (Integer status : new Integer[] {1, 0, -1, -2, 9}) {
            MogaGateWay.getInstance().setMogaValidateTokenCallback(callback);
            MogaConnectionPoolService.isMogaValidateTokenRunning = true;
            new ValidateTokenCallbackReceiver().onReceive(RuntimeEnvironment.getApplication(), result(status));
            assertFalse(MogaConnectionPoolService.isMogaValidateRunning());
        }
        // Success is expected to carry the user id 1001, not the message, and the unknown status 9
        // is included so that the list ends, as in the logout test, with the generic exception
        // message.
        assertEquals(Arrays.asList("success 1001", "needlogin m", "error 103", "exception m", "exception m",
                "exception Something went wrong."), calls);
    }

    @Test
    public void failedReportsAreDoneAndRejectedOnesGoAgain() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        MogaGoogleReportPoolService.isReportEnabled(app, "gem_pack", "GPA.1");
        // Status -2 counts as done: afterwards neither the sku list nor googleOrderIdList may hold
        // this order.
        new GoogleReportCallbackReceiver().onReceive(app, result(-2).putExtra("param_api_sku", "gem_pack")
                .putExtra("param_api_google_order_id", "GPA.1"));
        assertFalse(MogaGoogleReportPoolService.getSKUList(app).contains("gem_pack"));
        assertFalse(MogaGoogleReportPoolService.googleOrderIdList.containsKey("GPA.1"));

        MogaGoogleReportPoolService.isReportEnabled(app, "gem_pack", "GPA.2");
        // Status 0 is expected to keep the order for another try: it stays in googleOrderIdList
        // with the value 4, and the sku stays listed.
        new GoogleReportCallbackReceiver().onReceive(app, result(0).putExtra("param_api_sku", "gem_pack")
                .putExtra("param_api_google_order_id", "GPA.2"));
        assertEquals(4, (int) MogaGoogleReportPoolService.googleOrderIdList.get("GPA.2"));
        assertTrue(MogaGoogleReportPoolService.getSKUList(app).contains("gem_pack"));
    }
}
