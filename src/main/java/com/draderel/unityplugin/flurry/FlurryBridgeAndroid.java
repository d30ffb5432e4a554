/*
 * Forwards analytics calls from Unity to the Flurry SDK through FlurryAgent. It covers opening and
 * closing a session against Unity's current activity, plain and timed events with optional string
 * parameters, errors and user attributes. Parameter arrays from the caller are turned into a map
 * by makeParamMap. Every public call writes to Logcat under TAG, and also writes a second line
 * through log when debugLogEnabled is set.
 */
package com.draderel.unityplugin.flurry;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class FlurryBridgeAndroid {
	/**
	 * Also passed to Flurry's own logging settings in startSession, so it must be set before that
	 * call to affect the SDK.
	 */
	public boolean debugLogEnabled = false;
	private String TAG = "_FlurryBridgeAndroid";
	
	private void log(String msg) {
		if (debugLogEnabled) {
			Log.i("Flurry Android Bridge", "FlurryBridgeAndroid: "+msg);
		}
	}
	
	/**
	 * Pairs keys and values by index, so {"a","b"} with {"1","2"} gives a=1, b=2. A repeated key
	 * keeps its later value, and a null array on either side gives an empty map.
	 */
	private HashMap<String, String> makeParamMap(String []keys, String[]values) {
		HashMap<String, String> pmap = new HashMap<String, String>();
		if (keys == null || values == null)
			return pmap;
		
		for (int i = 0; i < keys.length; i++) {
			pmap.put(keys[i], values[i]);
		}
		return pmap;
	}
	
	public void setAppVersion(String appVersion) {
		log("setAppVersion");
		FlurryAgent.setVersionName(appVersion);
	}
	
	public void startSession(String appID, boolean crashReportingEnabled) {
		log("startSession");
		Log.i(TAG, "startSession");
		// Crash capture and logging options are set before the session is opened with the current
		// Unity activity.
		FlurryAgent.setCaptureUncaughtExceptions(crashReportingEnabled);
		FlurryAgent.setLogEnabled(debugLogEnabled);
		FlurryAgent.setLogLevel(99);
		FlurryAgent.setLogEvents(debugLogEnabled);
		FlurryAgent.onStartSession(UnityPlayer.currentActivity, appID);
	}
	
	public void endSession() {
		log("endSession");
		Log.i(TAG, "endSession");
		FlurryAgent.onEndSession(UnityPlayer.currentActivity);
	}
	
	public void logEvent(String eventName) {
		log("logEvent");
		Log.i(TAG, "logEvent:"+eventName);
		FlurryAgent.logEvent(eventName);
	}
	
	public void logEventTimed(String eventName, boolean timed) {
		log("logEventTimed");
		Log.i(TAG, "logEvent:"+eventName);
		FlurryAgent.logEvent(eventName, timed);
	}
	
	public void logEventWithParameters(String eventName, String [] keys, String [] values) {
		log("logEventWithParameters");
		Log.i(TAG, "logEvent:"+eventName);
		FlurryAgent.logEvent(eventName, makeParamMap(keys, values));
	}
	
	public void logEventTimedWithParameters(String eventName, String [] keys, String [] values, boolean timed) {
		log("logEventTimedWithParameters");
		Log.i(TAG, "logEvent:"+eventName);
		FlurryAgent.logEvent(eventName, makeParamMap(keys, values), timed);
	}
	
	public void endTimedEventWithParameters(String eventName, String [] keys, String [] values) {
		log("endTimedEventWithParameters");
		Log.i(TAG, "endTimedEvent:"+eventName);
		FlurryAgent.endTimedEvent(eventName, makeParamMap(keys, values));
	}
	
	public void logError(String errorID, String message) {
		log("logError");
		Log.i(TAG, "onError");
		FlurryAgent.onError(errorID, message, "");
	}

    public void setUserID(String userID) {
        log("setUserID");
        Log.i(TAG, "setUserId");
        FlurryAgent.setUserId(userID);
    }

    public void setAge(int age) {
        log("setAge");
        Log.i(TAG, "setAge");
        FlurryAgent.setAge(age);
    }

    public void setGender(String gender) {
        log("setGender");
        Log.i(TAG, "setGender");
        // Only the first byte of the string's default-charset encoding is passed, so "m" and
        // "male" give the same value.
        FlurryAgent.setGender(gender.getBytes()[0]);
    }
}
