/*
 * Records the component name of the most recently resumed activity so Unity code can ask which
 * activity is on top. StartListening creates one shared instance and registers it with the
 * application of Unity's current activity. StopListening unregisters it but keeps the instance, so
 * GetTopmostActivityName keeps returning the last recorded name. Only onActivityResumed changes
 * state; the other callbacks only log.
 */
package com.quasazo.mbenginesandroid;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class MBActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private static MBActivityLifecycleCallbacks mInstance = null;

    /**
     * Stays "Unknown" until an activity resumes after listening starts; afterwards it holds a
     * package and class name joined by "/".
     */
    private String mTopActivityName = "Unknown";


    public MBActivityLifecycleCallbacks() {
        Log.d("MBALC", "$$$$$$ MBActivityLifecycleCallbacks CONSTRUCTOR: " );
    }

    public static String GetTopmostActivityName() {
        Log.d("MBALC", "$$$$$$ GetTopmostActivityName: 111" );
        if (mInstance == null) {
            // StartListening has never run, so no name has been recorded.
            return "Unknown";
        }
        Log.d("MBALC", "$$$$$$ GetTopmostActivityName: 222" + mInstance.mTopActivityName );
        return mInstance.mTopActivityName;
    }


    public static void StartListening() {
        Log.d("MBALC", "$$$$$$ StartListening: 111" );
        if (mInstance == null) {
            Log.d("MBALC", "$$$$$$ StartListening: 222" );
            mInstance = new MBActivityLifecycleCallbacks();
        }
        Log.d("MBALC", "$$$$$$ StartListening: 333" );
        // The callbacks are registered on the application, so they cover every activity of the
        // app, not only Unity's.
        UnityPlayer.currentActivity.getApplication().registerActivityLifecycleCallbacks(mInstance);
    }


    public static void StopListening() {
        Log.d("MBALC", "$$$$$$ StopListening: 111" );
        if (mInstance != null) {
            Log.d("MBALC", "$$$$$$ StopListening: 222" );
            UnityPlayer.currentActivity.getApplication().unregisterActivityLifecycleCallbacks(mInstance);
        }
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d("MBALC", "$$$$$$ GonActivityCreated: " + activity.getComponentName().flattenToString() );
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d("MBALC", "$$$$$$ onActivityStarted: " );
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ComponentName componentName = activity.getComponentName();
        // The resumed activity is the one in front, so the last resume wins.
        mTopActivityName = componentName.flattenToString();            
        Log.d("MBALC", "$$$$$$ onActivityResumed: " + mTopActivityName );
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d("MBALC", "$$$$$$ onActivityPaused: " + activity.getComponentName().flattenToString());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d("MBALC", "$$$$$$ onActivityStopped: " );
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity,
            Bundle outState) {
        Log.d("MBALC", "$$$$$$ onActivitySaveInstanceState: " );
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d("MBALC", "$$$$$$ onActivityDestroyed: " );
    }

}
