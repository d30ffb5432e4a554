/*
 * Subclasses receive the activity along with each result, so they can act on it without holding a
 * reference of their own.
 */
package com.draderel.unityutilities;

import android.app.Activity;
import android.content.Intent;

/**
 * A plug-in added to the UnityPluginActivity with addPlugin. It hears every activity result that
 * the activity receives.
 */
public abstract class BaseUnityPlugin
{
    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
