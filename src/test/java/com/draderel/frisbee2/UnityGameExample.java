/*
 * Runs one scripted session under Robolectric: it starts UnityPlayerActivity, reaches each plug-in
 * by class name through reflection, and prints every call with its return value while
 * Robolectric's log is echoed to standard output. The steps share one activity and run in order.
 * The billing part must register the store's bind answer before init, and work posted to the main
 * looper runs only where the script idles the looper. The plug-ins are driven through the same
 * UnityHost call helper that IABBridgeTest uses.
 */
package com.draderel.frisbee2;

import static com.draderel.frisbee2.UnityHost.call;
import static com.draderel.frisbee2.UnityHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.jirbo.adcolony.AdColony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Unity is not available, so this class plays the game scripts' part. It launches
 * UnityPlayerActivity under Robolectric, calls each plug-in by name as the scripts do, and prints
 * what the calls return; the log lines printed with them show what the plug-ins sent back to Unity
 * (tag UnityPlayer) and what the stand-ins did. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
	@Test
	public void play() throws Exception {
		// Sends Robolectric's captured log lines to standard output, so they interleave with the
		// lines printed by say.
		ShadowLog.stream = System.out;
		UnityPlayerActivity activity = UnityHost.start();

		System.out.println("== UnityUtility");
		// The utility is passed as its Class rather than as an instance, and its methods are
		// called without creating one.
		Object utility = Class.forName("com.draderel.unityutility.UnityUtility");
		say("getDeviceModel", call(utility, "getDeviceModel"));
		say("getApplicationVersionName", call(utility, "getApplicationVersionName"));
		say("getFilesDir", call(utility, "getFilesDir"));
		call(utility, "utilityShowNativePopup", "Welcome", "Tap to play.", "OK");
		call(utility, "utilityShowNativePopupWithCallback", "PopupReceiver", "Quit?", "Leave the game?", "No", "Yes", null);
		AlertDialog popup = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		say("popup shown", popup.isShowing() + ", the player presses Yes");
		// Pressing Yes may post work to the main looper, and idling runs that work before the
		// billing section starts.
		popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== In-app billing (the store lists two products)");
		InAppBillingServiceStandIn store = new InAppBillingServiceStandIn(activity);
		store.addProduct("coins", "$0.99", "Coins", "A bag of coins");
		store.addProduct("noads", "$1.99", "No Ads", "Removes the ads");
		// Registered before the bridge exists, so that init's bind is answered by this store.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		Object iab = create("com.draderel.androidiablibrary.IABBridge");
		call(iab, "init", "");
		waitFor("AndroidPurchaseProvider_InitSuccessful");
		say("isIabPossible", call(iab, "isIabPossible"));
		call(iab, "requestProductInfo", "coins;noads", "true;false");
		waitFor("AndroidPurchaseProvider_ProductRequestSuccessful");
		// The second argument is the cookie that IABBridgeTest shows arriving as the developer
		// payload.
		say("startPurchase coins", call(iab, "startPurchase", "coins", "cookie-1"));
		say("purchase screen", "comes back cancelled: no payment here");
		// No payment can happen here, so the flow's request code is answered with a cancel, which
		// ends the flow as a failure.
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
				Activity.RESULT_CANCELED, null);
		say("restoreNonConsumablePurchases", call(iab, "restoreNonConsumablePurchases", "coins;noads", "true;false"));
		waitFor("AndroidPurchaseProvider_RestoreFinished");

		System.out.println("== AdColony (zone vz1 rewards 5 Gems a view)");
		// Set on the AdColony class before the bridge is created, so the bridge's later vz1
		// queries read these settings.
		AdColony.setV4VCZone("vz1", "Gems", 5, 1, 10);
		Object adColony = create("com.draderel.unityplugin.adcolony.AdColonyBridgeAndroid");
		call(adColony, "configure", "app-1", new String[] { "vz1", "z2" });
		call(adColony, "setCustomID", "player-1");
		say("getCustomID", call(adColony, "getCustomID"));
		call(adColony, "playVideoAdForZoneWithPopups", "z2", false, false);
		// Each play is followed by idling the main looper, so work the ad posts runs before the
		// next call.
		shadowOf(Looper.getMainLooper()).idle();
		call(adColony, "playVideoAdForZoneWithPopups", "vz1", true, true);
		shadowOf(Looper.getMainLooper()).idle();
		say("getVirtualCurrencyNameForZone vz1", call(adColony, "getVirtualCurrencyNameForZone", "vz1"));
		say("getVirtualCurrencyRewardsAvailableTodayForZone vz1",
				call(adColony, "getVirtualCurrencyRewardsAvailableTodayForZone", "vz1"));

		System.out.println("== Chartboost");
		Object chartboost = create("com.draderel.unityplugin.chartboost.ChartboostBridgeAndroid");
		call(chartboost, "startSession", "app-1", "app-signature");
		call(chartboost, "cacheInterstitial");
		say("hasCachedInterstitial", call(chartboost, "hasCachedInterstitial"));
		call(chartboost, "showInterstitial");

		System.out.println("== Flurry");
		Object flurry = create("com.draderel.unityplugin.flurry.FlurryBridgeAndroid");
		call(flurry, "setAppVersion", "1.0");
		call(flurry, "startSession", "flurry-app-key", true);
		// Keys and values are passed as two arrays of equal length.
		call(flurry, "logEventWithParameters", "level_won", new String[] { "level" }, new String[] { "3" });
		call(flurry, "logError", "E42", "Out of memory");
		call(flurry, "setAge", 30);
		call(flurry, "endSession");
	}

	/** new AndroidJavaObject(className) */
	private static Object create(String className) throws Exception {
		// Throws if the class has no no-argument constructor or if that constructor is not
		// accessible.
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}

	private static void say(String call, Object result) {
		// The "Unity>" prefix sets the script's own lines apart from the log lines.
		System.out.println("Unity> " + call + " -> " + result);
	}
}
