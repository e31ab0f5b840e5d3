/*
 * Detects speech in a stream of PCM frames by their energy. addAudioData averages the first 20
 * frames into a noise estimate clamped to 260..270. Each later frame's energy then maps to a level
 * in 10-unit bands above that noise, which is compared with mThreshold. Two consecutive frames at
 * or above the threshold fire OnStartRealVoice. After that, loud frames go out through
 * OnRecordingRealVoice, and five consecutive quiet frames, or 20 seconds since the start, fire
 * OnEndRealVoice.
 */
package com.quasazo.talkingengine;

import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * Simple energy based voice activity detection.
 */
public class AudioVAD {
	private static final int NumberFramesToDetectNoise = 20;
	private static final float VOICE_ACTIVATION_THRESHOLD_BOTTOM = 260;
	private static final float VOICE_ACTIVATION_THRESHOLD_TOP = 270;
	private static final float ENERGY_DEFAULT = -160.0f;
	private boolean isDetecting = true;
	
	private static final int NUMBER_FRAMES_TO_START_REALVOICE = 2;
	private static final int NUMBER_FRAMES_TO_END_REALVOICE = 5;
	private static final int MAX_RECORDING_TIME = 20 * 1000;
	
	private int mNumberFramesToStartRealVoice;
	private int mNumberFramesToEndRealVoice;
	private long mStartRecordingTime = 0;
	
	private ByteBuffer mRealVoiceTrialData;
	private IntBuffer mEnergyLevelTrialArray;
	
	private float mThreshold;
	private float mNoiseEnergy;
	private int mNumberFramesToDetectNoise;
	private AudioVADCallback mCallback;
	
	/**
	 * Converts little-endian 16-bit PCM bytes to shorts.
	 * @param bytes
	 * @return
	 */
	private short[] byteArray2ShortArray(byte[] bytes) {
		// An odd byte count yields an extra final sample whose high byte is taken as 0, so
		// {0x34,0x12,0x7f} gives 0x1234 and 0x007f.
		int size = (bytes.length % 2 == 0) ? bytes.length / 2 : bytes.length / 2 + 1;
		short[] retVal = new short[size];
		for (int i = 0; i < retVal.length; i++) {
			short loByte = (short) (bytes[i * 2] & 0xff);
			short hiByte = (short) ((i * 2 + 1 >= bytes.length) ? 0 : bytes[i * 2 + 1] & 0xff);
	        retVal[i] = (short) (loByte | hiByte << 8);
	    }
	    return retVal;
	}
	
	/**
	 * Maps an energy value to a level, in steps of 10 above the noise energy.
	 * @param energy
	 * @return
	 */
	private int calculateEnergyLevel(float energy) {
		int energyLevel = -1;
		// Energies at or below the noise estimate stay -1. With noise 260, an energy of 275 falls
		// in (270,280] and gives level 4, and anything above 380 gives 15.
		if(energy > mNoiseEnergy && energy <= mNoiseEnergy + 10) energyLevel = 3;
		else if(energy > mNoiseEnergy + 10 && energy <= mNoiseEnergy + 20) energyLevel = 4;
		else if(energy > mNoiseEnergy + 20 && energy <= mNoiseEnergy + 30) energyLevel = 5;
		else if(energy > mNoiseEnergy + 30 && energy <= mNoiseEnergy + 40) energyLevel = 6;
		else if(energy > mNoiseEnergy + 40 && energy <= mNoiseEnergy + 50) energyLevel = 7;
		else if(energy > mNoiseEnergy + 50 && energy <= mNoiseEnergy + 60) energyLevel = 8;
		else if(energy > mNoiseEnergy + 60 && energy <= mNoiseEnergy + 70) energyLevel = 9;
		else if(energy > mNoiseEnergy + 70 && energy <= mNoiseEnergy + 80) energyLevel = 10;
		else if(energy > mNoiseEnergy + 80 && energy <= mNoiseEnergy + 90) energyLevel = 11;
		else if(energy > mNoiseEnergy + 90 && energy <= mNoiseEnergy + 100) energyLevel = 12;
		else if(energy > mNoiseEnergy + 100 && energy <= mNoiseEnergy + 110) energyLevel = 13;
		else if(energy > mNoiseEnergy + 110 && energy <= mNoiseEnergy + 120) energyLevel = 14;
		else if(energy > mNoiseEnergy + 120) energyLevel = 15;
		
		return energyLevel; 
	}
	
	/**
	 * Average energy of a frame of audio data.
	 * @param data
	 * @return
	 */
	private float calculateAverageEnergy(byte[] data) {
		
		float energy = ENERGY_DEFAULT;
	    if (data != null && data.length > 0) {
	        short[] shortData = byteArray2ShortArray(data);
	        
	        // Each term squares a sample in int arithmetic (at most 32768 squared, which fits) and
	        // divides by the sample count with truncation, before adding it to the -160 start.
	        energy = ENERGY_DEFAULT;
	        for(int i = 0; i < shortData.length; i++) {
	        	// sum
	        	energy += shortData[i] * shortData[i] / shortData.length;
	        }
	        // Only a positive sum becomes 20 times its natural log; otherwise the raw value is
	        // returned. With 160 samples all at 100, each term is 62, the sum is 9760 and the
	        // result is about 183.7.
	        if (energy > 0) {
	        	energy = (float)(20*Math.log(energy));
	        }
	    }
	    
	    return energy;
	}
	
	/**
	 * Energy level of a frame of audio data.
	 * @param data
	 * @return
	 */
	public int calculateAverageEnergyLevel(byte[] data) {
		float energy = calculateAverageEnergy(data);
		
		return calculateEnergyLevel(energy);
	}
	
	/**
	 * Feeds a frame of audio data into the detector.
	 * @param data
	 */
	public void addAudioData(byte[] data) {
		float energy = calculateAverageEnergy(data);
		// The first frames are used to estimate the noise energy.
		if(mNumberFramesToDetectNoise < NumberFramesToDetectNoise) {
			mNoiseEnergy += energy / NumberFramesToDetectNoise;
			mNumberFramesToDetectNoise++;
			if(mNumberFramesToDetectNoise == NumberFramesToDetectNoise) {
				// The clamp applies once, on the twentieth frame, and dispose leaves the estimate
				// alone, so noise is measured once per instance.
				if(mNoiseEnergy < VOICE_ACTIVATION_THRESHOLD_BOTTOM) mNoiseEnergy = VOICE_ACTIVATION_THRESHOLD_BOTTOM;
				else if(mNoiseEnergy > VOICE_ACTIVATION_THRESHOLD_TOP) mNoiseEnergy = VOICE_ACTIVATION_THRESHOLD_TOP;
			}
		}
		else {
			// Noise frames are counted even while detection is off, but later frames are then
			// neither levelled nor buffered.
			if(isDetecting) {
				int energyLevel = calculateEnergyLevel(energy);
				if(mNumberFramesToStartRealVoice < NUMBER_FRAMES_TO_START_REALVOICE) {
					// With the default threshold of 0, any frame above the noise estimate
					// qualifies, since such frames have level 3 or more.
					if(energyLevel >= mThreshold) {
						mRealVoiceTrialData.put(data);
						mEnergyLevelTrialArray.put(energyLevel);
						
						mNumberFramesToStartRealVoice++;
						if(mNumberFramesToStartRealVoice == NUMBER_FRAMES_TO_START_REALVOICE) {
							if(mCallback != null) {
								mStartRecordingTime = SystemClock.uptimeMillis();
								mCallback.OnStartRealVoice(mRealVoiceTrialData, mEnergyLevelTrialArray);
							}
							
							((Buffer) mRealVoiceTrialData).clear();
							((Buffer) mEnergyLevelTrialArray).clear();
							
						}
					}
					else {
						((Buffer) mRealVoiceTrialData).clear();
						((Buffer) mEnergyLevelTrialArray).clear();
						
						// A single quiet frame discards the partial start, so the two loud frames
						// must be consecutive.
						mNumberFramesToStartRealVoice = 0;
					}
				}
				else if(mNumberFramesToEndRealVoice < NUMBER_FRAMES_TO_END_REALVOICE) {
					// Quiet frames are held back; if a loud frame comes first, they are delivered
					// together with it in one OnRecordingRealVoice call.
					if(energyLevel < mThreshold) {
						mRealVoiceTrialData.put(data);
						mEnergyLevelTrialArray.put(energyLevel);
						
						mNumberFramesToEndRealVoice++;
						if(mNumberFramesToEndRealVoice == NUMBER_FRAMES_TO_END_REALVOICE) {
							if(mCallback != null) {
								mCallback.OnEndRealVoice(mRealVoiceTrialData, mEnergyLevelTrialArray);
							}
							dispose();
						}
					}
					else {
						mRealVoiceTrialData.put(data);
						mEnergyLevelTrialArray.put(energyLevel);
						
						if(mCallback != null) {
							long currentTime = SystemClock.uptimeMillis();
							// Stop once the maximum recording time is reached.
							if((currentTime - mStartRecordingTime) >= MAX_RECORDING_TIME) {
								mCallback.OnEndRealVoice(mRealVoiceTrialData, mEnergyLevelTrialArray);
								
								mNumberFramesToStartRealVoice = 0;
							}
							else {
								mCallback.OnRecordingRealVoice(mRealVoiceTrialData, mEnergyLevelTrialArray);
							}
						}
						
						((Buffer) mRealVoiceTrialData).clear();
						((Buffer) mEnergyLevelTrialArray).clear();
						
						mNumberFramesToEndRealVoice = 0;
					}
				}
			}
		}
	}
	
	public void dispose() {
		mNumberFramesToStartRealVoice = 0;
		mNumberFramesToEndRealVoice = 0;
		((Buffer) mRealVoiceTrialData).clear();
		((Buffer) mEnergyLevelTrialArray).clear();
	}
	
	/**
	 * Clears any partial segment before switching, so detection restarts from the start phase.
	 */
	public void setDetecting(boolean isDetecting) {
		this.dispose();
		this.isDetecting = isDetecting;
	}
	
	/**
	 * @param callback
	 * @param buffsizeInByte
	 */
	public AudioVAD(AudioVADCallback callback, int buffsizeInByte) {
		mCallback = callback;
		isDetecting = true;
		
		// Holds five frames of buffsizeInByte bytes, the most the end phase collects; a longer
		// frame can make put throw BufferOverflowException.
		mRealVoiceTrialData = ByteBuffer.allocate(NUMBER_FRAMES_TO_END_REALVOICE * buffsizeInByte);
		mRealVoiceTrialData.order(ByteOrder.nativeOrder());
		mEnergyLevelTrialArray = IntBuffer.allocate(NUMBER_FRAMES_TO_END_REALVOICE);
		
		mThreshold = 0;
	}
	
	public void setVADThreshHold( float threshhold )
	{
		mThreshold = threshhold;
	}
}
