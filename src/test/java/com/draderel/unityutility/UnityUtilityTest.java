/*
 * Calls UnityUtility's static methods by name through UnityHost.call and checks the device model
 * text built from Build values, the app's version name and files directory, and native popups
 * found through ShadowAlertDialog. A button click or a cancel reports the button's index to the
 * game under NativePopupDialog_NativePopupClosed once the main looper has idled.
 */
package com.draderel.unityutility;

import static com.draderel.frisbee2.UnityHost.call;
import static com.draderel.frisbee2.UnityHost.sent;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.draderel.frisbee2.UnityHost;
import com.draderel.frisbee2.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UnityUtilityTest {
	@Test
	public void deviceModelNamesTheManufacturerOnce() throws Exception {
		UnityHost.start();
		ShadowBuild.setManufacturer("HTC");
		ShadowBuild.setModel("HTC One");
		// The model already starts with "HTC", so it is returned unchanged.
		assertEquals("HTC One", call(UnityUtility.class, "getDeviceModel"));

		ShadowBuild.setManufacturer("samsung");
		ShadowBuild.setModel("SM-G900");
		// "SM-G900" does not start with "samsung", so the manufacturer is capitalised and put in
		// front: "Samsung SM-G900".
		assertEquals("Samsung SM-G900", call(UnityUtility.class, "getDeviceModel"));
	}

	@Test
	public void versionNameAndFilesDirAreTheApplicationsOwn() throws Exception {
		UnityPlayerActivity activity = UnityHost.start();
		assertEquals("1.0", call(UnityUtility.class, "getApplicationVersionName"));
		assertEquals(activity.getFilesDir().getAbsolutePath(), call(UnityUtility.class, "getFilesDir"));
	}

	@Test
	public void popupShowsTitleMessageAndCancelButton() throws Exception {
		UnityHost.start();
		// Title, message and one button label; the label lands on the negative button.
		call(UnityUtility.class, "utilityShowNativePopup", "Saved", "Your game was saved.", "OK");

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Saved", shadowOf(dialog).getTitle().toString());
		assertEquals("Your game was saved.", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void popupWithCallbackSendsTheIndexOfEachButton() throws Exception {
		UnityHost.start();
		// Negative, positive, neutral are clicked in turn and report 0, 1, 2.
		int[] buttons = { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL };
		for (int button : buttons) {
			// Each round opens a new popup, which getLatestDialog then returns.
			call(UnityUtility.class, "utilityShowNativePopupWithCallback", "Popup", "Quit?", "Leave the game?", "No", "Yes", "Later");
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
			// Idling sends the click's message before the next popup is opened.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Arrays.asList("0", "1", "2"), sent("NativePopupDialog_NativePopupClosed"));

		// A null third label hides the neutral button while the positive one stays visible.
		call(UnityUtility.class, "utilityShowNativePopupWithCallback", "Popup", "Quit?", "Leave the game?", "No", "Yes", null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());

		// Back closes it as cancel does.
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel reports 0, the same index as the negative button.
		assertEquals(Arrays.asList("0", "1", "2", "0"), sent("NativePopupDialog_NativePopupClosed"));
	}
}
