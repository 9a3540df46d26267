/*
 * Broadcast receiver whose onReceive ignores every intent it gets, so a delivered broadcast has no
 * effect.
 */
package com.syberen.moga.mogasdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class CustomMessageReceiver extends BroadcastReceiver {

	public CustomMessageReceiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
