/*
 * Activity whose whole content is a UnityPlayer: onCreate builds it, gives it focus and tells the
 * push bridge the activity started, and onDestroy quits the player before the activity's own
 * teardown.
 */
package com.lorberix.sdk.Activity;

import android.app.Activity;
import android.os.Bundle;

import com.lorberix.sdk.upush.UPushBrdge;
import com.unity3d.player.UnityPlayer;

/**
 * Hosts the Unity player.
 */
public class UnityNativeActivity extends Activity {
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
		UPushBrdge.getInstance().onActivityStart(this);
	}

	@Override
	protected void onDestroy() {
		mUnityPlayer.quit();
		super.onDestroy();
	}
}
