/*
 * Runs the bridge's calls once in session order and compares each FlurryAgent log line, one per
 * forwarded call, with the expected text, which also shows how the bridge converts its arguments.
 */
package com.draderel.unityplugin.flurry;

import static com.draderel.frisbee2.UnityHost.logged;
import static org.junit.Assert.assertEquals;

import com.draderel.frisbee2.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FlurryBridgeAndroidTest {
	@Test
	public void sessionEventsErrorAndUserReachTheAgent() {
		UnityHost.start();
		FlurryBridgeAndroid bridge = new FlurryBridgeAndroid();
		// Called before startSession, and the start line below shows version=2.1.
		bridge.setAppVersion("2.1");
		bridge.startSession("API-KEY", true);
		bridge.logEventWithParameters("level_won", new String[] { "level" }, new String[] { "3" });
		bridge.logEventTimed("boss_fight", true);
		bridge.endTimedEventWithParameters("boss_fight", new String[] { "won" }, new String[] { "yes" });
		bridge.logError("E42", "Out of memory");
		bridge.setUserID("user-7");
		bridge.setAge(30);
		bridge.setGender("m");
		bridge.endSession();

		// Traced: the key and value arrays become the map {level=3}; a timed event with no
		// parameters prints parameters=null; "m" reaches setGender as a byte printed back as m;
		// logEnabled false, logLevel 99 and logEvents false come from the bridge, since the test
		// never sets them.
		assertEquals(Arrays.asList(
				"startSession apiKey=API-KEY version=2.1 captureUncaughtExceptions=true logEnabled=false logLevel=99 logEvents=false",
				"logEvent level_won parameters={level=3} timed=false",
				"logEvent boss_fight parameters=null timed=true",
				"endTimedEvent boss_fight parameters={won=yes}",
				"onError E42 message=Out of memory errorClass=",
				"setUserId user-7",
				"setAge 30",
				"setGender m",
				"endSession"), logged("FlurryAgent"));
	}
}
