package com.syberen.moga.mogasdk.accounts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class MogaAuthenticationService extends Service {
    // Instance field that stores the authenticator object
    private MogaAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        // Create a new authenticator object
        mAuthenticator = new MogaAuthenticator(this);
    }

    /*
     * When the system binds to this Service to make the RPC call
     * return the authenticator's IBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
