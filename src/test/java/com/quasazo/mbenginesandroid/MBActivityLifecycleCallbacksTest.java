/*
 * Checks that the lifecycle listener names the most recently resumed activity as package/class
 * while listening, and keeps that name after listening stops.
 */
package com.quasazo.mbenginesandroid;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MBActivityLifecycleCallbacksTest {

    @Test
    public void namesTheLastResumedActivityWhileListening() {
        Robolectric.setupActivity(UnityPlayerNativeActivity.class);
        MBActivityLifecycleCallbacks.StartListening();

        // A plain activity comes up, then a Unity one; the later resume wins.
        Robolectric.buildActivity(Activity.class).setup();
        Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        assertEquals("com.quasazo.bbbear/com.unity3d.player.UnityPlayerNativeActivity",
                MBActivityLifecycleCallbacks.GetTopmostActivityName());

        MBActivityLifecycleCallbacks.StopListening();
        // A resume after StopListening leaves the stored name unchanged.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals("com.quasazo.bbbear/com.unity3d.player.UnityPlayerNativeActivity",
                MBActivityLifecycleCallbacks.GetTopmostActivityName());
    }
}
