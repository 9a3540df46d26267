/*
 * Lazily created singleton over XGPushManager: init stores the application context and registers
 * the device, and the account binding, clearing of local notifications and adding of the local
 * notification all reuse that context. Each of those needs init to have run first, otherwise they
 * pass a null context.
 */
package com.lorberix.sdk.gpush;

import android.content.Context;

import com.syberen.moga.mogasdk.R;
import com.tencent.android.tpush.XGLocalMessage;
import com.tencent.android.tpush.XGPushManager;

/**
 * Tencent push for the game: the device, the logged-in account and the local notification.
 */
public class TPushBridge {

	private static TPushBridge instance;
	private Context context;

	private TPushBridge() {}

	public static TPushBridge getInstance() {
		if (instance == null) {
			instance = new TPushBridge();
		}
		return instance;
	}

	public void init(Context context) {
		// The application context keeps the singleton from holding on to an Activity.
		this.context = context.getApplicationContext();
		XGPushManager.registerPush(this.context);
	}

	public void register(String account) {
		XGPushManager.bindAccount(context, account);
	}

	public void clearLocalNotifications() {
		XGPushManager.clearLocalNotifications(context);
	}

	public void registerLocatNotification() {
		XGLocalMessage message = new XGLocalMessage();
		message.setTitle(context.getString(R.string.lorberix_local_notification_title));
		message.setContent(context.getString(R.string.lorberix_local_notification_content));
		XGPushManager.addLocalNotification(context, message);
	}
}
