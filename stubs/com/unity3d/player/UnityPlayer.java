/*
 * Stand-in for the Unity engine's player, which is not rebuilt here: it only logs what the game
 * would receive, so that runs and tests can read it.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
