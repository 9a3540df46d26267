package com.syberen.moga.mogasdk.accounts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class MogaSyncService extends Service {
    // Storage for an instance of the sync adapter
    private static final Object sSyncAdapterLock = new Object();
    private static MogaSyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        /*
         * Create the sync adapter as a singleton.
         */
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new MogaSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
