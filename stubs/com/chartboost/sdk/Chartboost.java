package com.chartboost.sdk;

import android.app.Activity;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Chartboost ad service's SDK; the ad network is not part of this project. Once a
 * session is started, an interstitial that the delegate agrees to request is cached for its
 * location. Showing a cached one displays it; no person is there to click, so it is then dismissed
 * and closed. Every answer goes to the delegate at once.
 */
public class Chartboost {
    private static boolean sessionStarted = false;
    private static ChartboostDelegate delegate;
    private static final Set<String> cachedLocations = new HashSet<String>();

    /** Starts a new session; nothing is cached in it yet. */
    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        sessionStarted = true;
        cachedLocations.clear();
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    /**
     * The flag is ignored, so nothing is fetched again after a show; in the SDK, auto-caching
     * makes it cache a new interstitial after one is shown.
     */
    public static void setAutoCacheAds(boolean autoCacheAds) {
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void cacheInterstitial(String location) {
        if (delegate == null || !delegate.shouldRequestInterstitial(location)) {
            return;
        }
        if (!sessionStarted) {
            delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.SESSION_NOT_STARTED);
            return;
        }
        cachedLocations.add(location);
        delegate.didCacheInterstitial(location);
    }

    public static boolean hasInterstitial(String location) {
        return cachedLocations.contains(location);
    }

    public static void showInterstitial(String location) {
        if (delegate == null) {
            return;
        }
        if (!cachedLocations.contains(location)) {
            delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
            return;
        }
        if (delegate.shouldDisplayInterstitial(location)) {
            cachedLocations.remove(location);
            delegate.didDisplayInterstitial(location);
            delegate.didDismissInterstitial(location);
            delegate.didCloseInterstitial(location);
        }
    }
}
