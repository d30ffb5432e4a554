package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view; the engine itself is not part of this project.
 * Creating it for an activity makes that activity currentActivity, and each UnitySendMessage is
 * written to the log under the tag "UnityPlayer" so that runs and tests can read what was sent.
 */
public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
	}

	/**
	 * Only logs here, whereas Unity calls the named method on the named GameObject, passing the
	 * message.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("UnityPlayer", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
	}
}
