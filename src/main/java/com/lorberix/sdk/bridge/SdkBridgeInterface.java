package com.lorberix.sdk.bridge;

import android.content.Context;

/**
 * What a game's SDK bridge does for each call that Unity makes through LorbeRixSdkBridge.
 */
public interface SdkBridgeInterface {
	void onInitSdk(Context context);

	void onGameStart();

	void onLogin();

	void onLogout();

	void onPay(String jsonStr);

	void onExit();

	void onReport(String jsonStr);

	void onLogData(int type, String jsonStr);

	void onUserInterface(int type, String jsonStr);

	void onKeyDown(int type);
}
