/*
 * Keeps a static reference to the most recently created instance, so that static calls from Unity
 * can find the activity, and passes every onActivityResult on to the registered plug-ins in the
 * order they were added.
 */
package com.draderel.unityutilities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

/**
 * The activity the Unity plug-ins run in. The running instance is reachable through getCurrent(),
 * and activity results are handed on to every plug-in added with addPlugin.
 */
public class UnityPluginActivity extends Activity
{
    /**
     * Replaced by each onCreate; nothing here resets it.
     */
    private static UnityPluginActivity current = null;
    private ArrayList<BaseUnityPlugin> plugins = new ArrayList<BaseUnityPlugin>();

    public static UnityPluginActivity getCurrent()
    {
        return current;
    }

    public static void unitySendMessage(String gameObjectName, String methodName, String message)
    {
        // Forwards to the engine's UnitySendMessage, which calls methodName on the named game
        // object with the message.
        UnityPlayer.UnitySendMessage(gameObjectName, methodName, message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        current = this;
    }

    public void addPlugin(BaseUnityPlugin plugin)
    {
        plugins.add(plugin);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The base call runs before the plug-ins; every plug-in sees every result, so each must
        // ignore request codes it did not start.
        super.onActivityResult(requestCode, resultCode, data);
        for (BaseUnityPlugin plugin : plugins)
        {
            plugin.onActivityResult(this, requestCode, resultCode, data);
        }
    }
}
