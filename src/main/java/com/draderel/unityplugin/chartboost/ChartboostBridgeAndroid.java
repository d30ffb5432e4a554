/*
 * Bridges Unity to Chartboost interstitials at one fixed location, "Main Menu". startSession
 * starts the SDK on the UI thread and installs the delegate. cacheInterstitial and
 * showInterstitial post their SDK calls to that thread. The delegate forwards each SDK event to a
 * Unity object, passing the location string as the argument. Public delegate_ flags let Unity
 * decide whether requests and displays go ahead.
 */
package com.draderel.unityplugin.chartboost;

import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.unity3d.player.UnityPlayer;

public class ChartboostBridgeAndroid {

    public boolean debugLogsEnabled = true;

    /**
     * Unity GameObject that receives the callbacks; each CALLBACK_ string must match a method name
     * on it.
     */
    private final String CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME = "ChartboostBridgeReceiver";

    private final String CALLBACK_didCacheInterstitial = "callback_didCacheInterstitial";
    private final String CALLBACK_didFailToLoadInterstitial = "callback_didFailToLoadInterstitial";
    private final String CALLBACK_didDismissInterstitial = "callback_didDismissInterstitial";
    private final String CALLBACK_didCloseInterstitial = "callback_didCloseInterstitial";
    private final String CALLBACK_didClickInterstitial = "callback_didClickInterstitial";
    private final String CALLBACK_didShowInterstitial = "callback_didShowInterstitial";

    private String _appId = "";
    private String _appSignature = "";

    public boolean delegate_shouldRequestInterstitial = true;
    public boolean delegate_shouldDisplayInterstitial = true;
    public boolean delegate_shouldRequestInterstitialsInFirstSession = true;

    /**
     * Each event forwards only the location string to Unity; the failure error is logged by name
     * only and not passed on.
     */
    private ChartboostDelegate delegate = new ChartboostDelegate() {
        @Override
        public void didCacheInterstitial(String location) {
            log("didCacheInterstital");
            UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didCacheInterstitial, location);
        }
        @Override
        public void didClickInterstitial(String location) {
            log("didClickInterstital");
            UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didClickInterstitial, location);
        }
        @Override
        public void didCloseInterstitial(String location) {
            log("didCloseInterstitial");
            UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didCloseInterstitial, location);
        }
        @Override
        public void didDismissInterstitial(String location) {
            log("didDismissInterstitial");
            UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didDismissInterstitial, location);
        }
        @Override
        public void didFailToLoadInterstitial(String location,
                CBError.CBImpressionError error) {
            log("didFailToLoadInterstitial");
            UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didFailToLoadInterstitial, location);
        }
        @Override
        public void didDisplayInterstitial(String location) {
            log("didShowInterstitial");
            // The SDK's display event is reported to Unity under the didShow callback name.
            UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didShowInterstitial, location);
        }
        @Override
        public boolean shouldDisplayInterstitial(String location) {
            log("shouldDisplayInterstitial");
            // Read on every call, so Unity can flip the flag at runtime and affect the next
            // display decision.
            return delegate_shouldDisplayInterstitial;
        }
        @Override
        public boolean shouldRequestInterstitial(String location) {
            log("shouldRequestInterstitial");
            return delegate_shouldRequestInterstitial;
        }
    };

    public ChartboostBridgeAndroid() {
    }

    public void startSession(final String appId, final String appSignature) {
        Log.d("ChartboostBridgeAndroid", "ChartboostBridgeAndroid.startSession");
        _appId = appId;
        _appSignature = appSignature;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Starts with the credentials, then installs the delegate so later cache and show
                // events reach Unity, then runs the activity lifecycle calls.
                Chartboost.startWithAppId(UnityPlayer.currentActivity, appId, appSignature);
                Chartboost.setDelegate(delegate);
                // With auto-caching off, interstitials are cached only when cacheInterstitial is
                // called.
                Chartboost.setAutoCacheAds(false);
                Chartboost.onCreate(UnityPlayer.currentActivity);
                Chartboost.onStart(UnityPlayer.currentActivity);
            }
        });
    }

    private void log(String msg) {
        if (debugLogsEnabled)
            Log.i("Chartboost Android Bridge", "ChartboostBridgeAndroid: " + msg);
    }

    public void cacheInterstitial() {
        Log.d("ChartboostBridgeAndroid", "ChartboostBridgeAndroid.cacheInterstitial");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Uses the same location string as showInterstitial and hasCachedInterstitial, so
                // the cached ad is the one shown and checked.
                String CBLocationMainMenu = "Main Menu";
                Chartboost.cacheInterstitial(CBLocationMainMenu);
            }
        });
    }

    public void showInterstitial() {
        Log.d("ChartboostBridgeAndroid", "ChartboostBridgeAndroid.showInterstitial");
        log("showInterstitial");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                String CBLocationMainMenu = "Main Menu";
                Chartboost.showInterstitial(CBLocationMainMenu);
            }
        });
    }

    public boolean hasCachedInterstitial() {
        log("hasCachedInterstitial");
        String CBLocationMainMenu = "Main Menu";
        // Runs on the caller's thread rather than being posted, so a cacheInterstitial still
        // queued on the UI thread has not taken effect yet.
        return Chartboost.hasInterstitial(CBLocationMainMenu);
    }
}
