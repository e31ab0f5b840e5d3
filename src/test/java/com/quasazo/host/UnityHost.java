package com.quasazo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.provider.MediaStore;

import com.facebook.FacebookSdk;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part for the tests and the example: what Android and the app do before the game calls
 * in, and the Unity activity. The game's classes capture that activity once, when they load, so it
 * is created once a JVM and kept, as in the game.
 */
public final class UnityHost {
    /** What the Unity activity started, whichever test it was in. */
    public static final List<Intent> started = new ArrayList<>();
    /**
     * Created on the first launch and kept for the JVM.
     */
    private static Activity unity;

    /**
     * Grants INTERNET, starts the Facebook SDK as its provider does in the app (on a device without
     * Google Play services), and creates the Unity activity the first time.
     */
    public static Activity launch() {
        // Done on every launch, since Robolectric gives each test a new application with no
        // grants.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        // An unbindable advertising-id service, so the SDK sees no Google Play services.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        FacebookSdk.sdkInitialize(app);
        // The monitor is added only here, once, so each start is recorded once.
        if (unity == null) {
            unity = Robolectric.setupActivity(UnityPlayerNativeActivity.class);
            InstrumentationRegistry.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
                @Override
                public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                    started.add(intent);
                    // Null lets the start go on rather than answering it with a stub result.
                    return null;
                }
            });
        }
        // Clears any link a previous test put on the intent.
        unity.setIntent(new Intent());
        // Robolectric's media store follows scoped storage, which refuses the file path that a
        // target-25 app may still give: it records the inserts only
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        return unity;
    }

    /**
     * The microphone hears silence, then a loud voice, then silence again, a frame a read.
     * @return how many frames have been read
     */
    public static AtomicInteger speak(int silentFrames, int loudFrames) {
        AtomicInteger framesRead = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // One read is one frame, whatever size is asked for.
                int frame = framesRead.getAndIncrement();
                boolean loud = frame >= silentFrames && frame < silentFrames + loudFrames;
                for (int i = 0; i < size / 2; i++) {
                    // A sine of amplitude 8000 at 0.3 rad per sample; silent frames are all zeros.
                    short sample = (short) (loud ? 8000 * Math.sin(i * 0.3) : 0);
                    // Little-endian: low byte first.
                    data[offset + 2 * i] = (byte) sample;
                    data[offset + 2 * i + 1] = (byte) (sample >> 8);
                }
                return size;
            }
        });
        return framesRead;
    }

    /** Waits up to ten seconds for the game to have received this many messages. */
    public static List<String> awaitGameMessages(int count) throws InterruptedException {
        // 200 × 50 ms = ten seconds.
        for (int i = 0; i < 200 && gameMessages().size() < count; i++) {
            Thread.sleep(50);
        }
        return gameMessages();
    }

    /** Every UnitySendMessage so far, as "object.method(message)". */
    public static List<String> gameMessages() {
        // A new list from the log on each call; a list returned earlier does not grow.
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
