/*
 * Stand-in for Unity's UnityPlayer: the Unity engine that loads this code can't be had here.
 * It holds the current activity and logs every message sent to the game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    /**
     * Unity delivers this; here it is only logged.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
