/*
 * Tests AdColonyBridgeAndroid against the AdColony classes: each test starts a fresh activity,
 * configures zones through the bridge and reads what reached the game from the UnityPlayer log. Ad
 * playback answers through the main looper, so a test idles it before reading sent(); the ID and
 * query tests read return values directly. A finished message starts with 1 for a shown ad and 0
 * for none, then the zone.
 */
package com.draderel.unityplugin.adcolony;

import static com.draderel.frisbee2.UnityHost.logged;
import static com.draderel.frisbee2.UnityHost.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draderel.frisbee2.UnityHost;
import com.jirbo.adcolony.AdColony;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdColonyBridgeAndroidTest {
    private AdColonyBridgeAndroid bridge;

    @Before
    public void setUp() {
        UnityHost.start();
        bridge = new AdColonyBridgeAndroid();
    }

    @Test
    public void adInConfiguredZoneStartsAndFinishesShownAndASecondWaits() throws Exception {
        bridge.configure("app", new String[] { "zoneA", "zoneB" });
        bridge.playVideoAdForZoneWithPopups("zoneB", false, false);
        // The flag is already true before the main looper has run, so the bridge marks the ad as
        // running at the call itself.
        assertTrue(bridge.videoAdCurrentlyRunning());
        // Made while zoneB runs: after idling, this zoneA request has produced neither a start nor
        // a finish, as the checks below show.
        bridge.playVideoAdForZoneWithPopups("zoneA", false, false);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("zoneB"), sent("_callback_onAdStartedInZone"));
        List<String> finished = sent("_callback_onAdAttemptFinished");
        assertEquals(1, finished.size());
        // Shown ad: first field 1, second field the zone; the rest of the text is not checked.
        assertTrue(finished.get(0), finished.get(0).startsWith("1;zoneB;"));
        assertFalse(bridge.videoAdCurrentlyRunning());

        // Two requests from the game's thread, both posted before either runs: the second waits too.
        Thread game = new Thread(() -> {
            bridge.playVideoAdForZoneWithPopups("zoneA", false, false);
            bridge.playVideoAdForZoneWithPopups("zoneB", false, false);
        });
        game.start();
        // join ensures both calls have returned, so both are queued before the looper runs either.
        game.join();
        shadowOf(Looper.getMainLooper()).idle();
        // Only zoneA, the first of the two, is added after zoneB; zoneB's request from the thread
        // gives no callback, so finished grows to just 2.
        assertEquals(Arrays.asList("zoneB", "zoneA"), sent("_callback_onAdStartedInZone"));
        assertEquals(2, sent("_callback_onAdAttemptFinished").size());
    }

    @Test
    public void v4vcZoneRewardsBeforeTheAttemptFinishes() {
        // Zone settings: currency Gems, amount 5, one view per reward, three views left today;
        // with one view per reward a single play earns the reward.
        AdColony.setV4VCZone("zoneV", "Gems", 5, 1, 3);
        bridge.configure("app", new String[] { "zoneV" });
        bridge.playVideoAdForZoneWithPopups("zoneV", true, true);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> messages = logged("UnityPlayer");
        // Exactly three lines: start, reward, finish, in that order, and the popup flags set to
        // true add no messages of their own.
        assertEquals(3, messages.size());
        assertTrue(messages.get(0).contains("_callback_onAdStartedInZone, zoneV"));
        // Reward text is success flag 1, currency, amount and zone, here "1;Gems;5;zoneV".
        assertTrue(messages.get(1).contains("_callback_onV4VCReward, 1;Gems;5;zoneV"));
        assertTrue(messages.get(2).contains("_callback_onAdAttemptFinished, 1;zoneV;"));
    }

    @Test
    public void adInUnconfiguredZoneIsNoFill() {
        bridge.configure("app", new String[] { "zoneA" });
        bridge.playVideoAdForZoneWithPopups("elsewhere", false, false);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(sent("_callback_onAdStartedInZone").isEmpty());
        String finished = sent("_callback_onAdAttemptFinished").get(0);
        // No-fill: first field 0, the requested zone next, and "NoFill:true" in the rest.
        assertTrue(finished, finished.startsWith("0;elsewhere;"));
        assertTrue(finished, finished.contains("NoFill:true"));
    }

    @Test
    public void customAndDeviceIdReadBackWhatWasSet() {
        bridge.setCustomID("player-1");
        bridge.setDeviceID("device-1");
        assertEquals("player-1", bridge.getCustomID());
        assertEquals("device-1", bridge.getDeviceID());
    }

    @Test
    public void v4vcQueriesGiveTheZonesRewards() {
        // Coins, 10 per reward, three views per reward, four views left today.
        AdColony.setV4VCZone("zoneQ", "Coins", 10, 3, 4);
        bridge.configure("app", new String[] { "zoneQ", "zoneA" });

        assertTrue(bridge.isVirtualCurrencyRewardAvailableForZone("zoneQ"));
        assertFalse(bridge.isVirtualCurrencyRewardAvailableForZone("zoneA"));
        assertEquals("Coins", bridge.getVirtualCurrencyNameForZone("zoneQ"));
        assertEquals(10, bridge.getVirtualCurrencyRewardAmountForZone("zoneQ"));
        // Views per reward are looked up by currency name, not by zone.
        assertEquals(3, bridge.getVideosPerReward("Coins"));
        assertEquals(0, bridge.getVideoCreditBalance("Coins"));

        bridge.playVideoAdForZoneWithPopups("zoneQ", false, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Worked count: one view toward the three needed gives a balance of 1, and four views left
        // minus one leaves 3 for today.
        assertEquals(1, bridge.getVideoCreditBalance("Coins"));
        assertEquals(3, bridge.getVirtualCurrencyRewardsAvailableTodayForZone("zoneQ"));
        // One view of three earns nothing yet, so no reward is sent.
        assertTrue(sent("_callback_onV4VCReward").isEmpty());
    }
}
