/*
 * Checks that the manifest makes UnityPlayerActivity the launcher, that once started it registers
 * itself both as the current plug-in activity and as UnityPlayer.currentActivity and shows a
 * UnityPlayer as the first content view, and that an activity result is handed to every plug-in
 * added with addPlugin, in the order they were added.
 */
package com.draderel.frisbee2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.draderel.unityutilities.BaseUnityPlugin;
import com.draderel.unityutilities.UnityPluginActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
	@Test
	public void launcherStartsTheGameAsPluginAndPlayerActivity() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.draderel.frisbee2");
		assertEquals(UnityPlayerActivity.class.getName(), launch.getComponent().getClassName());

		UnityPlayerActivity activity = UnityHost.start();
		assertSame(activity, UnityPluginActivity.getCurrent());
		assertSame(activity, UnityPlayer.currentActivity);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// android.R.id.content is the frame that setContentView fills, so child 0 is the view the
		// activity set as its content.
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
	}

	@Test
	public void activityResultsReachEveryAddedPlugin() {
		UnityPlayerActivity activity = UnityHost.start();
		final List<String> received = new ArrayList<String>();
		for (final String name : new String[] { "first", "second" }) {
			activity.addPlugin(new BaseUnityPlugin() {
				@Override
				public void onActivityResult(Activity from, int requestCode, int resultCode, Intent data) {
					// Activity.RESULT_OK is -1, which is why the expected strings read "7 -1
					// done".
					received.add(name + " " + requestCode + " " + resultCode + " " + data.getAction());
				}
			});
		}

		shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, new Intent("done"));

		// The order shows that plug-ins hear the result in the order addPlugin received them.
		assertEquals(Arrays.asList("first 7 -1 done", "second 7 -1 done"), received);
	}
}
