/*
 * Records through the voice bridge from a scripted microphone and checks what reaches the game and
 * the disk. Each test installs a fresh UnityHost.speak source that yields 20 silent frames, 10
 * loud ones, then silence, one frame a read, and counts the reads. Permission state persists
 * between tests, so the test that starts without it sorts first; the other raises the detection
 * threshold and expects no message though audio was consumed.
 */
package com.quasazo.bbbear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.quasazo.host.UnityHost;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The wrapper keeps its permission state and recorder for the whole run, as in the game: the tests
 * run in name order, the one without the permission first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MBTalkingEngineWrapperTest {
    private static final int SILENT_FRAMES = 20;
    private static final int LOUD_FRAMES = 10;
    /**
     * A new counter comes from each test's speak call, starting at zero.
     */
    private AtomicInteger framesRead;
    private Activity unity;

    @Before
    public void startTheGame() {
        unity = UnityHost.launch();
        framesRead = UnityHost.speak(SILENT_FRAMES, LOUD_FRAMES);
    }

    @Test
    public void recordsAVoiceOncePermissionIsGranted() throws Exception {
        MBTalkingEngineWrapper.InitWithGameObjectName("Bear");
        assertArrayEquals(new String[] {android.Manifest.permission.RECORD_AUDIO},
                shadowOf(unity).getLastRequestedPermission().requestedPermissions);
        MBTalkingEngineWrapper.StartRecord();
        assertFalse(MBTalkingEngineWrapper.IsRecording());
        assertEquals("", MBTalkingEngineWrapper.GetAudioClipPath());
        // 44100 Hz, one channel, two bytes a frame: 16-bit mono.
        assertEquals(44100, MBTalkingEngineWrapper.GetSampleRate());
        assertEquals(1, MBTalkingEngineWrapper.GetNumChannels());
        assertEquals(2, MBTalkingEngineWrapper.GetBytesPerFrame());

        // The platform grant and the wrapper's own flag are set separately.
        shadowOf(unity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        MBTalkingEngineWrapper.SetPermissionGranted(true);
        MBTalkingEngineWrapper.StartRecord();
        assertTrue(MBTalkingEngineWrapper.IsRecording());
        List<String> messages = UnityHost.awaitGameMessages(2);
        assertEquals("Bear.voiceBegin()", messages.get(0));
        // voiceEnd must carry exactly LOUD_FRAMES integers: one, then nine more after commas.
        assertTrue(messages.get(1), messages.get(1).matches("Bear\\.voiceEnd\\(\\d+(,\\d+){" + (LOUD_FRAMES - 1) + "}\\)"));

        File clip = new File(MBTalkingEngineWrapper.GetAudioClipPath());
        byte[] pcm = Files.readAllBytes(clip.toPath());
        assertTrue(pcm.length > 0);
        // Decodes little-endian 16-bit samples: the low byte is masked to 0..255 and the high byte
        // keeps its sign, so bytes 64 and 31 give 31 × 256 + 64 = 8000, the source's peak. The i +
        // 1 bound skips an odd trailing byte.
        int loudest = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            loudest = Math.max(loudest, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        // Silence decodes to 0 and the voice peaks near 8000, so 1000 separates them.
        assertTrue("the clip holds the voice", loudest > 1000);

        MBTalkingEngineWrapper.StopRecord();
        assertFalse(MBTalkingEngineWrapper.IsRecording());
    }

    @Test
    public void thresholdAboveTheVoiceHearsNothing() throws Exception {
        MBTalkingEngineWrapper.SetPermissionGranted(true);
        MBTalkingEngineWrapper.SetVADThreshold(16);
        MBTalkingEngineWrapper.StartRecord();
        // Waits, up to 100 × 50 ms, for 60 reads, 2 × (20 + 10): frames 0 to 19 silent, 20 to 29
        // loud, 30 to 59 silent, so the whole voice and as much silence again have passed.
        for (int i = 0; i < 100 && framesRead.get() < 2 * (SILENT_FRAMES + LOUD_FRAMES); i++) {
            Thread.sleep(50);
        }
        MBTalkingEngineWrapper.StopRecord();
        // Proves audio was consumed, so the empty message list comes from the threshold and not
        // from an idle recorder.
        assertTrue(framesRead.get() >= 2 * (SILENT_FRAMES + LOUD_FRAMES));
        assertTrue(UnityHost.gameMessages().isEmpty());
    }
}
