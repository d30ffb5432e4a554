/*
 * Tests ChartboostBridgeAndroid against the Chartboost class: every callback reaches the log at
 * once, under receiver ChartboostBridgeReceiver and location "Main Menu", so no looper idling is
 * needed. The bridge's public delegate_ fields are the answers it gives when asked whether to
 * request or display, and setting them changes what gets cached and shown.
 */
package com.draderel.unityplugin.chartboost;

import static com.draderel.frisbee2.UnityHost.logged;
import static com.draderel.frisbee2.UnityHost.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draderel.frisbee2.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChartboostBridgeAndroidTest {
    /**
     * Every callback carries this location, as the expected log lines below show.
     */
    private static final List<String> MAIN_MENU = Collections.singletonList("Main Menu");
    private ChartboostBridgeAndroid bridge;

    @Before
    public void setUp() {
        UnityHost.start();
        bridge = new ChartboostBridgeAndroid();
    }

    @Test
    public void cachedInterstitialIsShownThenDismissedAndClosed() {
        bridge.startSession("app", "signature");
        bridge.cacheInterstitial();
        assertEquals(MAIN_MENU, sent("callback_didCacheInterstitial"));
        assertTrue(bridge.hasCachedInterstitial());

        // Clearing drops the cache callback, so the list below holds only the three lines of the
        // show.
        ShadowLog.clear();
        bridge.showInterstitial();
        assertEquals(Arrays.asList(
                "UnitySendMessage(ChartboostBridgeReceiver, callback_didShowInterstitial, Main Menu)",
                "UnitySendMessage(ChartboostBridgeReceiver, callback_didDismissInterstitial, Main Menu)",
                "UnitySendMessage(ChartboostBridgeReceiver, callback_didCloseInterstitial, Main Menu)"), logged("UnityPlayer"));
        // Showing removes the location from the cache, so a second show would fail to load.
        assertFalse(bridge.hasCachedInterstitial());
    }

    @Test
    public void showWithNothingCachedFailsToLoad() {
        bridge.startSession("app", "signature");
        bridge.showInterstitial();
        // Nothing cached makes the show report NO_AD_FOUND to the delegate, which the bridge
        // forwards as this failure.
        assertEquals(MAIN_MENU, sent("callback_didFailToLoadInterstitial"));
        assertTrue(sent("callback_didShowInterstitial").isEmpty());
    }

    @Test
    public void delegateFieldsDecideWhatIsCachedAndShown() {
        bridge.startSession("app", "signature");
        bridge.delegate_shouldRequestInterstitial = false;
        // With a refused request, caching returns before the session check, so no callback at all
        // is sent, not even a failure.
        bridge.cacheInterstitial();
        assertFalse(bridge.hasCachedInterstitial());
        assertTrue(sent("callback_didCacheInterstitial").isEmpty());

        bridge.delegate_shouldRequestInterstitial = true;
        bridge.delegate_shouldDisplayInterstitial = false;
        bridge.cacheInterstitial();
        bridge.showInterstitial();
        // Display refused: the show sends nothing and the interstitial stays cached for a later
        // show.
        assertTrue(sent("callback_didShowInterstitial").isEmpty());
        assertTrue(bridge.hasCachedInterstitial());
    }
}
