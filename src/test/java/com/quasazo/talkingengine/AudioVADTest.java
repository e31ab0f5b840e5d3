/*
 * Drives AudioVAD with frames of one repeated 16-bit sample and records which callbacks fire, then
 * calls RecorderHandler's voice callbacks directly to check the level string it reports and the
 * file it writes. Every frame is built by frame(), so each is FRAME_BYTES long, the same size
 * handed to both AudioVAD constructors.
 */
package com.quasazo.talkingengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioVADTest {
    private static final int FRAME_BYTES = 8820;
    /**
     * JUnit makes a new test object for each test, so this list starts empty every time.
     */
    private final List<String> events = new ArrayList<>();
    private final AudioVAD vad = new AudioVAD(new AudioVADCallback() {
        @Override
        public void OnStartRealVoice(ByteBuffer data, IntBuffer levels) {
            events.add("start");
        }

        @Override
        public void OnRecordingRealVoice(ByteBuffer data, IntBuffer levels) {
            events.add("recording");
        }

        @Override
        public void OnEndRealVoice(ByteBuffer data, IntBuffer levels) {
            events.add("end");
        }
    }, FRAME_BYTES);

    /** A frame of constant samples: 753 lies between 260 and 270 in energy, 968 between 270 and 280. */
    private static byte[] frame(int sample) {
        byte[] data = new byte[FRAME_BYTES];
        for (int i = 0; i < data.length; i += 2) {
            // Each sample is stored low byte first: 8000 is 0x1F40, giving 0x40 then 0x1F.
            data[i] = (byte) sample;
            data[i + 1] = (byte) (sample >> 8);
        }
        return data;
    }

    private void feed(int sample, int frames) {
        for (int i = 0; i < frames; i++) {
            vad.addAudioData(frame(sample));
        }
    }

    @Test
    public void twoLoudFramesInARowStartAVoiceAndFiveQuietOnesEndIt() {
        // Twenty silent frames come first so the loud frames after them are judged against a
        // silent background.
        feed(0, 20);
        feed(8000, 1);
        feed(0, 1);
        // A loud frame with a quiet one between it and the last loud frame starts nothing.
        feed(8000, 1);
        assertEquals(List.of(), events);
        // This second loud frame in a row is the one that gives "start".
        feed(8000, 1);
        assertEquals(List.of("start"), events);

        // Four quiet frames, then a loud one, only add "recording": the quiet run was cut before
        // reaching five.
        feed(0, 4);
        feed(8000, 1);
        feed(0, 4);
        assertEquals(List.of("start", "recording"), events);
        feed(0, 1);
        assertEquals(List.of("start", "recording", "end"), events);
    }

    @Test
    public void theNoiseEstimateIsClampedBetween260And270() {
        feed(0, 20);
        // The same 753 frame reads 3 here but -1 after loud frames below, since a louder
        // background lowers its level.
        assertEquals(3, vad.calculateAverageEnergyLevel(frame(753)));

        AudioVAD noisy = new AudioVAD(null, FRAME_BYTES);
        for (int i = 0; i < 20; i++) {
            noisy.addAudioData(frame(8000));
        }
        assertEquals(-1, noisy.calculateAverageEnergyLevel(frame(753)));
        assertEquals(3, noisy.calculateAverageEnergyLevel(frame(968)));
    }

    @Test
    public void theEndOfAVoiceWritesItsLastChunkAndSendsItsLevelsUpToTheFirstQuietOne() {
        List<String> ended = new ArrayList<>();
        File clip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.raw");
        RecorderHandler handler = new RecorderHandler(Looper.getMainLooper(), clip, new RecorderHandler.RecordListener() {
            @Override
            public void onStartRecord() {
            }

            @Override
            public void onEndRecord(String levelString) {
                ended.add(levelString);
            }
        });
        // Calling handleMessage directly runs the start message at once on this thread, before the
        // voice callbacks below, instead of queueing it on the main looper.
        handler.handleMessage(Message.obtain(handler, RecorderHandler.MSG_START_RECORDING));

        // The positions mark how much each buffer holds: 80000 bytes and the two levels 5 and 6.
        handler.OnStartRealVoice(ByteBuffer.allocate(80000).position(80000), IntBuffer.wrap(new int[] {5, 6}).position(2));
        handler.OnRecordingRealVoice(ByteBuffer.allocate(4), IntBuffer.wrap(new int[] {7}).position(1));
        // the last 40000 bytes don't fit beside the staged 80004
        handler.OnEndRealVoice(ByteBuffer.allocate(40000).position(40000), IntBuffer.wrap(new int[] {8, -1, 9}).position(3));
        // Levels 5,6 from the start, 7 from recording and 8 from the end are joined; -1 stops the
        // list, so 9 is left out.
        assertEquals(List.of("5,6,7,8"), ended);
        // all 120004 bytes, less the pitch shifter's latency
        assertTrue(String.valueOf(clip.length()), clip.length() > 100000);
    }
}
