/*
 * Runs the base onCreate first, which records this activity as the current one, then creates the
 * UnityPlayer with this activity, sets it as the content view and asks it to take focus.
 */
package com.draderel.frisbee2;

import android.os.Bundle;

import com.draderel.unityutilities.UnityPluginActivity;
import com.unity3d.player.UnityPlayer;

/**
 * The game's activity: a UnityPluginActivity that creates the engine's UnityPlayer and shows it.
 */
public class UnityPlayerNativeActivity extends UnityPluginActivity {
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
	}
}
