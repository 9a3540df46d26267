/*
 * Checks what the app has done once AppTestBase has started it: push registration, the SDK's
 * initialised flag and parameters, the bridge's game and SDK ids, and a billing setup that answers
 * consume requests. It also checks that both account services return binders. Finally, stopping
 * the device posts a local notification and leaves the SDK uninitialised, so logout and consume
 * are refused.
 */
package com.melvivan.moga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lorberix.sdk.bridge.LorbeRixSdkBridge;
import com.lorberix.sdk.upush.UPushBrdge;
import com.syberen.moga.mogasdk.accounts.MogaAuthenticationService;
import com.syberen.moga.mogasdk.accounts.MogaSyncService;
import com.syberen.moga.mogasdk.configs.MogaParam;
import com.syberen.moga.mogasdk.callbacks.MogaLogoutCallback;
import com.syberen.moga.mogasdk.gateway.Moga;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTestBase {

    @Test
    public void startInitialisesPushSdkBillingAndBridge() throws Exception {
        assertTrue(device.app instanceof MainApplication);
        // A non-empty device token shows that push registration finished during startup.
        assertFalse(UPushBrdge.getInstance().getDeviceToken().isEmpty());
        // Reads the SDK's flag from its own preferences file in private mode (0), with false as
        // the default so a missing flag fails the test.
        assertTrue(device.app.getSharedPreferences("moga_sdk_prefs", 0).getBoolean("initialized_state", false));
        assertEquals("YOUR_MOGA_APP_ID", MogaParam.getMogaAppCode());
        assertEquals("moga", MogaParam.getMogaChannelAds());
        assertEquals(101, LorbeRixSdkBridge.getInstance().getGameId());
        assertEquals(1000, LorbeRixSdkBridge.getInstance().getSdkId());
        assertTrue(device.printed().contains("[tpush] device registered"));

        // billing is set up against the Play service: a purchase query answers "not owned", not 601
        assertEquals(-1999, consume("gem_pack"));
    }

    @Test
    public void accountServicesHandOutTheirBinders() {
        // Each service is created through Robolectric and must return a non-null binder when bound
        // with its account or sync action.
        assertNotNull(Robolectric.buildService(MogaAuthenticationService.class).create().get()
                .onBind(new Intent("android.accounts.AccountAuthenticator")));
        assertNotNull(Robolectric.buildService(MogaSyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter")));
    }

    @Test
    public void closingTheGameAddsANotificationAndTheAppReleasesTheSdk() throws Exception {
        device.stop();
        assertTrue(device.printed().contains("[tpush] local notification added: Moga - Your game is waiting"));

        // A one-element array lets the anonymous callback record the exception text for the
        // assertion after the call.
        final String[] refused = {null};
        Moga.logout(device.app, new MogaLogoutCallback() {
            @Override
            public void success(String message) {
            }

            @Override
            public void error(int errorCode, String errorMessage) {
            }

            @Override
            public void exception(String exceptionMessage) {
                refused[0] = exceptionMessage;
            }
        });
        assertEquals("The SDK is not initialized.", refused[0]);
        // The startup test got -1999 for this SKU from a live billing setup; after stop, the same
        // consume is refused with 601 instead.
        assertEquals(601, consume("gem_pack"));
    }
}
