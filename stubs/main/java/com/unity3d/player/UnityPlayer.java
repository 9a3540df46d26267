/*
 * Stand-in for the Unity engine's player (the engine can't be had here): a plain view for the
 * activity to show, and UnitySendMessage, which prints each message that the game would receive
 * on one line.
 */
package com.unity3d.player;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void quit() {
        System.out.println("[unity] player quit");
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("[unity] " + gameObject + "." + method + " " + message);
    }
}
