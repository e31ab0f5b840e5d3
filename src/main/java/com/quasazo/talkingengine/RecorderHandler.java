/*
 * Records 16-bit mono microphone audio on the looper of this handler and passes each chunk to an
 * AudioVAD. The VAD calls back with the voice data it detects, and those bytes are sent through
 * SoundTouch into the output file. Start creates and starts the AudioRecord and posts a read
 * message, which reposts itself after each read. The start callback must run before the others,
 * because it opens the stream that the others write to. The callbacks collect bytes in a
 * one-second buffer and build a comma-separated level string that is handed to the listener at the
 * end.
 */
package com.quasazo.talkingengine;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class RecorderHandler extends Handler implements AudioVADCallback {

    //Message types
    public static final int MSG_START_RECORDING = 0;
    public static final int MSG_STOP_RECORDING = 1;
    public static final int MSG_RELEASE_RECORDING = 2;
    private static final int MSG_RECORDING = 3;

    //Audio source
    public int mSampleRateInHz = 44100;
    public int mRecordChannelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int mAudioSource = MediaRecorder.AudioSource.MIC;
    private int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private AudioRecord mRecord;

    /**
     * 44100 * 2 / 10 = 8820 bytes, which is 100 ms of 16-bit mono audio; the constructor raises it
     * to the platform minimum if needed.
     */
    private int mBufferSizeInBytes = mSampleRateInHz * 2 / 10;
    private byte[] mAudiodata;
    private int length = 0;

    public AudioVAD mAudioVAD;
    private File mAudioFile;
    private FileOutputStream mOutputStream;
    private RecordListener mListener;
    private SoundTouchJni mSoundTouch;
    private ByteBuffer mBuffer;
    /**
     * Comma-separated energy levels gathered over one voice segment.
     */
    private String mLevelsString;

    public RecorderHandler(Looper looper, File file, RecordListener listener) {
        super(looper);
        mAudioFile = file;
        mListener = listener;
        int minBufferSize = AudioRecord.getMinBufferSize(mSampleRateInHz, mRecordChannelConfig, mAudioFormat);
        // If getMinBufferSize returns 10000, each read chunk becomes 10000 bytes instead of 8820.
        if (minBufferSize > mBufferSizeInBytes) {
            mBufferSizeInBytes = minBufferSize;
        }
        // The VAD gets the same chunk size, because each addAudioData call passes a whole
        // mAudiodata array.
        mAudioVAD = new AudioVAD(this, mBufferSizeInBytes);
        mSoundTouch = new SoundTouchJni(mSampleRateInHz);
        // 44100 * 2 = 88200 bytes, one second of audio, collected before each pass through
        // SoundTouch.
        mBuffer = ByteBuffer.allocate(mSampleRateInHz * 2);
        mBuffer.order(ByteOrder.nativeOrder());
    }

    /**
     * Flipping switches the buffer from writing to reading, so the array holds bytes 0 up to the
     * old position; callers clear the buffer afterwards.
     */
    public byte[] getBufferData(ByteBuffer buffer) {
        ((Buffer) buffer).flip();
        byte[] temp = new byte[buffer.limit()];
        buffer.get(temp);
        return temp;
    }

    @Override
    public void handleMessage(final Message msg) {
        switch (msg.what) {
            case MSG_START_RECORDING:
                try {
                    if (mRecord == null) {
                        // Created once and reused across start and stop, with an internal buffer
                        // three read chunks in size.
                        mRecord = new AudioRecord(mAudioSource, mSampleRateInHz, mRecordChannelConfig, mAudioFormat, mBufferSizeInBytes * 3);
                    }
                    mRecord.startRecording();
                    // Starts the read loop.
                    obtainMessage(MSG_RECORDING).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MSG_STOP_RECORDING:
                if (mRecord != null) {
                    // Drops any queued read so no read runs against the stopped recorder.
                    removeMessages(MSG_RECORDING);
                    mRecord.stop();
                    mAudioVAD.dispose();
                }
                break;
            case MSG_RELEASE_RECORDING:
                if (mRecord != null) {
                    mRecord.release();
                    mAudioVAD.dispose();
                }
                break;
            case MSG_RECORDING:
                // Allocated on first read and reused for every read after that.
                if (mAudiodata == null) {
                    mAudiodata = new byte[mBufferSizeInBytes];
                }
                if (mRecord != null && mRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                    length = mRecord.read(mAudiodata, 0, mBufferSizeInBytes);
                    // Error codes are negative, so only successful reads reach the VAD.
                    if (length > 0 && AudioRecord.ERROR_INVALID_OPERATION != length) {
                        mAudioVAD.addAudioData(mAudiodata);
                    }
                    // Reposts itself, so reads run back to back until a stop removes the message
                    // or the recorder state is stopped.
                    obtainMessage(MSG_RECORDING).sendToTarget();
                }
                break;
        }
    }


    @Override
    public void OnStartRealVoice(ByteBuffer byteBuffer, IntBuffer intBuffer) {
        try {
            // Closes a stream left open by a segment that never ended; reopening the file
            // truncates it, so each segment overwrites the last.
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
            ((Buffer) mBuffer).clear();
            mOutputStream = new FileOutputStream(mAudioFile);

            ((Buffer) byteBuffer).flip();
            // If the chunk fits, it is appended; otherwise the collected bytes are flushed first.
            // With position 80000 and an 8820-byte chunk, only 8200 bytes are free, so 80000 bytes
            // are written and the buffer starts again with the new chunk.
            if (mBuffer.capacity() - mBuffer.position() >= byteBuffer.limit()) {
                Log.d("MBTalkingEngine", "TEST 111: " + Thread.currentThread().getId());
                mBuffer.put(byteBuffer);
            } else {
                Log.d("MBTalkingEngine", "TEST 222: " + Thread.currentThread().getId());
                byte[] temp = getBufferData(mBuffer);
                mOutputStream.write(mSoundTouch.interpolate(temp, temp.length, false));
                ((Buffer) mBuffer).clear();
                mBuffer.put(byteBuffer);
            }

            // Resets the levels for the new segment.
            mLevelsString = "";
            ((Buffer) intBuffer).flip();
            for (int i = 0; i < intBuffer.limit(); i++) {
                // Each level gets a trailing comma, which OnEndRealVoice trims.
                mLevelsString += intBuffer.get() + ",";
            }

            if (mListener != null) {
                mListener.onStartRecord();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void OnRecordingRealVoice(ByteBuffer byteBuffer, IntBuffer intBuffer) {
        try {

            ((Buffer) byteBuffer).flip();
            // Same append-or-flush step as in OnStartRealVoice, writing to the stream it opened.
            if (mBuffer.capacity() - mBuffer.position() >= byteBuffer.limit()) {
                Log.d("MBTalkingEngine", "TEST 333: " + Thread.currentThread().getId());
                mBuffer.put(byteBuffer);
            } else {
                Log.d("MBTalkingEngine", "TEST 444: " + Thread.currentThread().getId());
                byte[] temp = getBufferData(mBuffer);
                mOutputStream.write(mSoundTouch.interpolate(temp, temp.length, false));
                ((Buffer) mBuffer).clear();
                mBuffer.put(byteBuffer);
            }

            ((Buffer) intBuffer).flip();
            Log.d("MBTalkingEngine", "TEST 555: " + intBuffer.limit());
            for (int i = 0; i < intBuffer.limit(); i++) {
                mLevelsString += intBuffer.get() + ",";
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void OnEndRealVoice(ByteBuffer byteBuffer, IntBuffer intBuffer) {
        try {

            ((Buffer) byteBuffer).flip();
            // The last chunk is appended and everything is written at once; if it does not fit,
            // the collected bytes and the chunk are sent through SoundTouch as two separate
            // writes.
            if (mBuffer.capacity() - mBuffer.position() >= byteBuffer.limit()) {
                Log.d("MBTalkingEngine", "TEST 666: " + Thread.currentThread().getId());
                mBuffer.put(byteBuffer);

                byte[] temp = getBufferData(mBuffer);
                mOutputStream.write(mSoundTouch.interpolate(temp, temp.length, false));
                ((Buffer) mBuffer).clear();
            } else {
                Log.d("MBTalkingEngine", "TEST 777: " + Thread.currentThread().getId());
                byte[] temp = getBufferData(mBuffer);
                mOutputStream.write(mSoundTouch.interpolate(temp, temp.length, false));
                ((Buffer) mBuffer).clear();

                temp = new byte[byteBuffer.remaining()];
                byteBuffer.get(temp);
                mOutputStream.write(mSoundTouch.interpolate(temp, temp.length, false));
            }

            mOutputStream.flush();
            mOutputStream.close();
            // Stopping the recorder ends the read loop, so only one voice segment is recorded per
            // start.
            mRecord.stop();

            ((Buffer) intBuffer).flip();
            for (int i = 0; i < intBuffer.limit(); i++) {
                int energyLevel = intBuffer.get();
                // Levels after the first non-positive value are ignored.
                if (energyLevel <= 0) {
                    break;
                }
                mLevelsString += energyLevel + ",";
            }
            // Removes the trailing comma, so "12,34," becomes "12,34"; an empty string is left as
            // it is.
            int index = mLevelsString.length();
            if (index > 1) {
                mLevelsString = mLevelsString.substring(0, index - 1);
            }
            if (mListener != null) {
                mListener.onEndRecord(mLevelsString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the segment start and the final level string, both on the thread that runs the VAD
     * callbacks.
     */
    public interface RecordListener {
        void onStartRecord();

        void onEndRecord(String levelString);
    }
}
