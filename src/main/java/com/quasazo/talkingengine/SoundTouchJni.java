/*
 * Java binding to a native SoundTouch library; the constructor sets a fixed pitch of 1.6 and a
 * speed of 1.0 for the given sample rate, and interpolate returns the processed PCM.
 */
package com.quasazo.talkingengine;

public class SoundTouchJni {

    static {
        try {
            System.loadLibrary("soundtouch_shared");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public SoundTouchJni(int sampleRate) {
        init(1.6f, 1.0f, sampleRate);
    }

    native byte[] interpolate(byte[] input, int length, boolean finished);

    native void init(float pitch, float speed, int sampleRate);

    native void release();
}
