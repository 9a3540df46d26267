/*
 * Registers the app with the Umeng push service through a lazily created single instance and keeps
 * the device token it returns. register starts registration, and on success the callback stores
 * the token in the shared instance. getDeviceToken therefore returns an empty string until then,
 * or after a failure. onActivityStart reports an app start to the push agent.
 */
package com.lorberix.sdk.upush;

import android.content.Context;
import android.util.Log;

import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

public class UPushBrdge {

	private static UPushBrdge instance;
	private String deviceToken = "";

	private UPushBrdge() {}
	
	public static UPushBrdge getInstance() {
		if (instance == null) {
			instance = new UPushBrdge();
		}
		return instance;
	}
	
	public void register(Context context) {
		final PushAgent mPushAgent = PushAgent.getInstance(context);
		mPushAgent.register(new IUmengRegisterCallback() {
			
			@Override
			public void onSuccess(String deviceToken) {
				UPushBrdge.getInstance().setDeviceToken(deviceToken);
				Log.d("LorbeRixSdkBridge", "UPush init success: " + deviceToken);
			}
			
			@Override
			public void onFailure(String errorCode, String errorDesc) {
				Log.d("LorbeRixSdkBridge", "UPush init failure: " + errorCode + " ******* " + errorDesc);
				
			}
		});
		Log.d("LorbeRixSdkBridge", "PushAgent.register ");
	}
	
	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}
	
	public void onActivityStart(Context context) {
		PushAgent.getInstance(context).onAppStart();
	}
	
}
