package com.lorberix.sdk.util;

import android.app.Activity;

/**
 * Keeps the activity that hosts the Unity player.
 */
public class Unity3dHelper {
	private static Activity activity;

	public static void init(Activity unityActivity) {
		activity = unityActivity;
	}
}
