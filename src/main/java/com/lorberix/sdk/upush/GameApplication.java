package com.lorberix.sdk.upush;

import android.app.Application;

/**
 * The game's Application: registers the device for UMeng push.
 */
public class GameApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		UPushBrdge.getInstance().register(this);
	}
}
