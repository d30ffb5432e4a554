/*
 * Only interstitial callbacks are here; the SDK's delegate also covers its other ad types.
 */
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/** Stand-in for the Chartboost SDK's delegate: what the app hears of its interstitials. */
public interface ChartboostDelegate {
    boolean shouldRequestInterstitial(String location);

    boolean shouldDisplayInterstitial(String location);

    void didCacheInterstitial(String location);

    void didFailToLoadInterstitial(String location, CBError.CBImpressionError error);

    void didDisplayInterstitial(String location);

    void didClickInterstitial(String location);

    void didDismissInterstitial(String location);

    void didCloseInterstitial(String location);
}
