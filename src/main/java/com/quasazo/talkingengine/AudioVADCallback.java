/*
 * Receives buffered frames and levels, unflipped and cleared after each call, so implementers must
 * read them during the call.
 */
package com.quasazo.talkingengine;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public interface AudioVADCallback {
	void OnStartRealVoice(ByteBuffer realVoiceTrialData, IntBuffer energyLevelTrialArray);
	void OnRecordingRealVoice(ByteBuffer realVoiceTrialData, IntBuffer energyLevelTrialArray);
	void OnEndRealVoice(ByteBuffer realVoiceTrialData, IntBuffer energyLevelTrialArray);
}
