/*
 * Exposes static recording controls to Unity over one lazily created AudioRecorder. The
 * constructor starts a background HandlerThread and binds a RecorderHandler to its looper, writing
 * to record.raw in the app's files directory. Start and stop requests are posted as messages to
 * that thread. The handler reports back through onStartRecord and onEndRecord, which forward to
 * the Unity object set by setGameObjectName via UnitySendMessage.
 */
package com.quasazo.talkingengine;

import android.media.AudioFormat;
import android.os.HandlerThread;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class AudioRecorder implements RecorderHandler.RecordListener {
    private static AudioRecorder mInstance = null;
    final static private String RECORD_TEMP_FILE_NAME = "/record.raw";
    private HandlerThread mRecordThread;
    private RecorderHandler mRecordHandler;
    private boolean mIsRecording;
    private String mUnityObjectName;
    private File mAudioFile;

    public AudioRecorder() {
        mRecordThread = new HandlerThread("recordThread");
        mIsRecording = false;
        // The thread must be started before getLooper is called below, or no looper is available
        // for the handler.
        mRecordThread.start();

        // Requires UnityPlayer.currentActivity to be set when the first static call creates the
        // instance.
        mAudioFile = new File(UnityPlayer.currentActivity.getApplicationContext().getFilesDir() + RECORD_TEMP_FILE_NAME);
        mRecordHandler = new RecorderHandler(mRecordThread.getLooper(), mAudioFile, this);
    }

    public static boolean isRecording() {
        if (mInstance == null) {
            mInstance = new AudioRecorder();
        }
        return mInstance.mIsRecording;
    }

    public static void startRecord() {
        if (mInstance == null) {
            mInstance = new AudioRecorder();
        }
        // The flag flips on the calling thread at once, so repeated start calls made before the
        // handler runs post only one message; stopRecord mirrors this.
        if (!mInstance.mIsRecording) {
            mInstance.mIsRecording = true;
            mInstance.mRecordHandler.obtainMessage(RecorderHandler.MSG_START_RECORDING).sendToTarget();
        }
    }

    public static void stopRecord() {
        if (mInstance == null) {
            mInstance = new AudioRecorder();
        }

        if (mInstance.mIsRecording) {
            mInstance.mIsRecording = false;
            mInstance.mRecordHandler.obtainMessage(RecorderHandler.MSG_STOP_RECORDING).sendToTarget();
        }
    }

    public static void setGameObjectName(String objectName) {
        if (mInstance == null) {
            mInstance = new AudioRecorder();
        }
        mInstance.mUnityObjectName = objectName;
    }

    public static void setVADThreshold(float threshold) {
        if (mInstance == null) {
            mInstance = new AudioRecorder();
        }
        mInstance.mRecordHandler.mAudioVAD.setVADThreshHold(threshold);
    }

    /**
     * Builds the same path as the constructor without creating the instance, so it works before
     * any recording.
     */
    public static String getAudioClipPath() {
        return UnityPlayer.currentActivity.getApplicationContext().getFilesDir() + RECORD_TEMP_FILE_NAME;
    }

    public static int getSampleRate() {
        if (mInstance == null) {
            mInstance = new AudioRecorder();
        }
        return mInstance.mRecordHandler.mSampleRateInHz;
    }

    public static int getNumChannels() {
        if (mInstance == null) {
            mInstance = new AudioRecorder();
        }
        // Any channel configuration other than CHANNEL_IN_MONO is reported as two channels.
        return (mInstance.mRecordHandler.mRecordChannelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2);
    }

    public static int getBytesPerFrame() {
        if (mInstance == null) {
            mInstance = new AudioRecorder();
        }
        return (mInstance.mRecordHandler.mRecordChannelConfig / 8);
    }

    @Override
    public void onStartRecord() {
        UnityPlayer.UnitySendMessage(mInstance.mUnityObjectName, "voiceBegin", "");
    }

    @Override
    public void onEndRecord(String levelString) {
        UnityPlayer.UnitySendMessage(mInstance.mUnityObjectName, "voiceEnd", levelString);
    }
}
