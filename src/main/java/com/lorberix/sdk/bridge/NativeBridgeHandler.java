/*
 * Main-thread Handler that routes bridge calls by message code to whichever SdkBridgeInterface is
 * set. sendHandleMessage can be called from any thread; handleMessage runs later on the main
 * looper, drops the message if no interface is set by then, and ignores codes that have no case.
 */
package com.lorberix.sdk.bridge;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands each call from Unity to the SdkBridgeInterface on the main thread.
 */
public class NativeBridgeHandler extends Handler {
	/**
	 * Codes carried in Message.what by sendHandleMessage.
	 */
	public static final int GAME_START = 1;
	public static final int LOGIN = 2;
	public static final int LOGOUT = 3;
	public static final int PAY = 4;
	public static final int EXIT = 5;
	public static final int REPORT = 6;
	public static final int LOG_DATA = 9;
	public static final int USER_INTERFACE = 10;
	public static final int KEY_DOWN = 11;

	private SdkBridgeInterface sdkBridgeInterface;

	public NativeBridgeHandler() {
		super(Looper.getMainLooper());
	}

	public void setSdkBridgeInterface(SdkBridgeInterface sdkBridgeInterface) {
		this.sdkBridgeInterface = sdkBridgeInterface;
	}

	public void sendHandleMessage(int sdkBridgeId, int messageId, String jsonStr) {
		// obtainMessage takes (what, arg1, arg2, obj), so sdkBridgeId picks the case and messageId
		// arrives as arg1; e.g. (LOG_DATA, 3, json) ends in onLogData(3, json).
		sendMessage(obtainMessage(sdkBridgeId, messageId, 0, jsonStr));
	}

	@Override
	public void handleMessage(Message msg) {
		if (sdkBridgeInterface == null) {
			return;
		}
		String jsonStr = (String) msg.obj;
		switch (msg.what) {
			case GAME_START:
				sdkBridgeInterface.onGameStart();
				break;
			case LOGIN:
				sdkBridgeInterface.onLogin();
				break;
			case LOGOUT:
				sdkBridgeInterface.onLogout();
				break;
			case PAY:
				sdkBridgeInterface.onPay(jsonStr);
				break;
			case EXIT:
				sdkBridgeInterface.onExit();
				break;
			case REPORT:
				sdkBridgeInterface.onReport(jsonStr);
				break;
			case LOG_DATA:
				sdkBridgeInterface.onLogData(msg.arg1, jsonStr);
				break;
			case USER_INTERFACE:
				sdkBridgeInterface.onUserInterface(msg.arg1, jsonStr);
				break;
			case KEY_DOWN:
				sdkBridgeInterface.onKeyDown(msg.arg1);
				break;
			default:
				break;
		}
	}
}
