/*
 * Exposes an AudioRecorder to Unity through static methods on a lazily created instance.
 * InitWithGameObjectName stores the receiving object name and checks RECORD_AUDIO; if the
 * permission is missing, it requests it and leaves permissionGranted false until
 * SetPermissionGranted reports the answer. Every recorder call is guarded by permissionGranted and
 * returns a default without it. The recorder is handed the object name only once permission is
 * known to be granted.
 */
package com.quasazo.bbbear;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.quasazo.talkingengine.AudioRecorder;
import com.unity3d.player.UnityPlayer;

public class MBTalkingEngineWrapper 
{

	/**
	 * The permission request is sent with this code, and the permission result comes back carrying
	 * it.
	 */
	public static final int PERMISSION_REQUEST_CODE = 1;

	private static MBTalkingEngineWrapper _instance = null;
	/**
	 * Gates every recorder call below; it becomes true only through InitWithGameObjectName or
	 * SetPermissionGranted.
	 */
	private static boolean permissionGranted = false;
	
	// Attributes
	private AudioRecorder mAudioRecorder;

	private static String _gameobjectName = "SingletonObject";
	/**
	 * Captured when the class loads and used for the permission check and request.
	 */
	private static Activity _currentActivity = UnityPlayer.currentActivity;

	public static MBTalkingEngineWrapper Instance()
	{
		if (_instance == null) {
			Log.d("MBTalkingEngineWrapper", " TALKING XXX ");
			_instance = new MBTalkingEngineWrapper();
		}
		return _instance;
	}

	public static void InitWithGameObjectName(String gameobjectName)
	{
		_gameobjectName = gameobjectName;

		String permission = android.Manifest.permission.RECORD_AUDIO;
		int res = ContextCompat.checkSelfPermission(_currentActivity, permission);
		if (res != PackageManager.PERMISSION_GRANTED) {
			permissionGranted = false;
			// The request is answered later, so the recorder is not configured here;
			// SetPermissionGranted does that when the result arrives.
			ActivityCompat.requestPermissions(_currentActivity, new String[]{permission}, PERMISSION_REQUEST_CODE);
		}
		else {
			permissionGranted = true;
			Instance().mAudioRecorder.setGameObjectName(_gameobjectName);
		}
	}
	
	/**
	 * Applies the object name stored earlier once a granted result is reported.
	 */
	public static void SetPermissionGranted(boolean granted) {
		permissionGranted = granted;
		if (permissionGranted) {
			Instance().mAudioRecorder.setGameObjectName(_gameobjectName);
		}
	}
	
	public MBTalkingEngineWrapper() 
	{
		mAudioRecorder = new AudioRecorder();
	}

	public static boolean IsRecording() 
	{
		if (!permissionGranted)
			return false;
		return Instance().mAudioRecorder.isRecording();
	}

	public static void StartRecord() 
	{
		if (!permissionGranted)
			return;
		Instance().mAudioRecorder.startRecord();
	}

	public static void StopRecord() 
	{
		if (!permissionGranted)
			return;
		Instance().mAudioRecorder.stopRecord();
	}

	public static void SetGameObjectName(String gameobjectname) 
	{
		// The name is stored even without permission, so a later SetPermissionGranted(true) still
		// passes it on.
		_gameobjectName = gameobjectname;
		if (!permissionGranted)
			return;
		Instance().mAudioRecorder.setGameObjectName(gameobjectname);
	}

	public static void SetVADThreshold(float threshold) 
	{
		if (!permissionGranted)
			return;
		Instance().mAudioRecorder.setVADThreshold(threshold);
	}

	public static String GetAudioClipPath() 
	{
		if (!permissionGranted)
			return "";
		return Instance().mAudioRecorder.getAudioClipPath();
	}

	// Without recording permission the getters below return default audio format values
	public static int GetSampleRate()
	{
		// The defaults of 44100 Hz, one channel and 2 bytes per frame describe 16-bit mono audio.
		if (!permissionGranted)
			return 44100;
		return Instance().mAudioRecorder.getSampleRate();
	}

	public static int GetNumChannels()
	{
		if (!permissionGranted)
			return 1;
		return Instance().mAudioRecorder.getNumChannels();
	}

	public static int GetBytesPerFrame()
	{
		if (!permissionGranted)
			return 2;
		return Instance().mAudioRecorder.getBytesPerFrame();
	}

}
