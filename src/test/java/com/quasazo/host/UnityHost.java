package com.quasazo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for the tests and the example: what Android and the app do before the game calls
 * in, and the Unity activity. The game's classes capture that activity once, when they load, so it
 * is created once a JVM and kept, as in the game.
 */
public final class UnityHost {
    /** What the Unity activity started, whichever test it was in. */
    public static final List<Intent> started = new ArrayList<>();
    private static Activity unity;

    /**
     * Grants INTERNET, starts the Facebook SDK as its provider does in the app (on a device without
     * Google Play services), and creates the Unity activity the first time.
     */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        FacebookSdk.sdkInitialize(app);
        if (unity == null) {
            unity = Robolectric.setupActivity(UnityPlayerNativeActivity.class);
            InstrumentationRegistry.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
                @Override
                public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                    started.add(intent);
                    return null;
                }
            });
        }
        unity.setIntent(new Intent());
        return unity;
    }

    /** Every UnitySendMessage so far, as "object.method(message)". */
    public static List<String> gameMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
