/*
 * Stand-in for Unity's activity: the host activity that a Unity game runs in. Creating it makes it
 * UnityPlayer.currentActivity, as Unity does.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No player view or engine starts here.
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
