/*
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here. It has only the two
 * members this plug-in uses: the game's current activity, which the host sets, and
 * UnitySendMessage, which prints each message so that a run shows what the game would receive.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + methodName + ", \"" + message + "\")");
    }
}
