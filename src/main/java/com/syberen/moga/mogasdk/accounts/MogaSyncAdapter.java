package com.syberen.moga.mogasdk.accounts;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

/**
 * The Moga account's sync adapter. The account's data lives in the SDK's preferences, so a sync
 * has nothing to transfer.
 */
public final class MogaSyncAdapter extends AbstractThreadedSyncAdapter {

    public MogaSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
    }
}
