package com.lorberix.sdk.bridge;

import com.unity3d.player.UnityPlayer;

/**
 * Sends the bridge's answers to the Unity game object that receives them.
 */
public class NativeBridge {
	public static final String UNITY_GAME_OBJECT = "LorbeRixSdkBridge";

	public static void unitySendMessage(String method, String jsonStr) {
		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, method, jsonStr);
	}
}
