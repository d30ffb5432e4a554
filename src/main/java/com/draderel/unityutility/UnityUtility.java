/*
 * Gives Unity static helpers for Android: a readable device name, the app's version name, the
 * app's files directory and native alert popups. Each popup is built inside a Runnable posted to
 * the current activity's UI thread, so the calling method returns before the dialog shows. The
 * callback variant tells a named Unity GameObject which button closed the dialog, through
 * UnityPopupCallback and UnitySendMessage.
 */
package com.draderel.unityutility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;

import com.draderel.unityutilities.UnityPluginActivity;
import com.unity3d.player.UnityPlayer;

public class UnityUtility {
	public static String getDeviceModel() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the maker when the model already starts with it, and the check is
		// case-sensitive. For manufacturer "samsung" and model "SM-G900" the result is "Samsung
		// SM-G900".
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Upper-cases only the first character and leaves the rest as is; null or empty input gives
	 * "".
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
	
	public static String getApplicationVersionName() {
		// Stays "0" when the package lookup throws. A null versionName becomes the string "null"
		// through the concatenation.
		String ret = "0";
		PackageManager manager = UnityPlayer.currentActivity.getPackageManager();
	    PackageInfo info;
		try {
			info = manager.getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
			ret = info.versionName+"";
		} catch (NameNotFoundException e) {
		} catch (Exception e){}
	    return ret;
	}
	
	public static void utilityShowNativePopup(final String title, final String message, final String cancelButtonTitle) {
		//Show Android specific dialog
		Runnable newRunnable = new Runnable(){
			@Override
			public void run() {
				// Unlike the callback variant, this dialog takes its context from
				// UnityPluginActivity.getCurrent(), and its only button dismisses it without
				// telling Unity.
				final AlertDialog alertDialog = new AlertDialog.Builder(UnityPluginActivity.getCurrent()).create();
				
				//Setting Dialog Title
				alertDialog.setTitle(title);
		 
				//Setting Dialog Message
				alertDialog.setMessage(message);
		 
				//Setting Cancel Button
				alertDialog.setButton(Dialog.BUTTON_NEGATIVE, cancelButtonTitle, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						alertDialog.dismiss();
		            }
		        });
		 
		       
		        // Showing Alert Message
		        alertDialog.show();
			}
		};
		UnityPlayer.currentActivity.runOnUiThread(newRunnable);
	}

    /**
     * A null button title leaves that button out. Each button reports its index to Unity: cancel
     * 0, button2 1, button3 2. Closing the popup with back or a tap outside reports 0 too.
     */
    public static void utilityShowNativePopupWithCallback(final String unityGameObjectName, final String title, final String message, final String cancelButtonTitle, final String optionalButton2, final String optionalButton3) {
		//Show Android specific dialog
		Runnable newRunnable = new Runnable(){
			@Override
			public void run() {
				// The dialog is built here rather than in the caller because Android views are
				// created and shown on the UI thread.
				final AlertDialog alertDialog = new AlertDialog.Builder(UnityPlayer.currentActivity).create();

				//Setting Dialog Title
				alertDialog.setTitle(title);

				//Setting Dialog Message
				alertDialog.setMessage(message);

				//Setting Cancel Button
				if (cancelButtonTitle != null) {
					alertDialog.setButton(Dialog.BUTTON_NEGATIVE, cancelButtonTitle, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							// Dismissing does not fire the cancel listener below, so each button
							// press reports to Unity only once.
							alertDialog.dismiss();
                            UnityPopupCallback(unityGameObjectName, 0);
						}
					});
				}

				if (optionalButton2 != null) {
					alertDialog.setButton(Dialog.BUTTON_POSITIVE, optionalButton2, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							alertDialog.dismiss();
                            UnityPopupCallback(unityGameObjectName, 1);
						}
					});
				}

				if (optionalButton3 != null) {
					alertDialog.setButton(Dialog.BUTTON_NEUTRAL, optionalButton3, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							alertDialog.dismiss();
							UnityPopupCallback(unityGameObjectName, 2);
						}
					});
				}

				// Back or a tap outside closes the popup as the cancel button does
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(final DialogInterface dialog) {
						UnityPopupCallback(unityGameObjectName, 0);
					}
				});

				// Showing Alert Message
				alertDialog.show();
			}
		};
		UnityPlayer.currentActivity.runOnUiThread(newRunnable);
	}

    /**
     * Sends the index as a string to the NativePopupDialog_NativePopupClosed method of the named
     * GameObject, so pressing button3 sends "2".
     */
    static final void UnityPopupCallback(String gameObjectName, int buttonPressed) {
        UnityPlayer.UnitySendMessage(gameObjectName, "NativePopupDialog_NativePopupClosed", Integer.toString(buttonPressed));
    }

    /**
     * Returns the absolute path of the app's private files directory on internal storage.
     */
    public static String getFilesDir() {
        return UnityPlayer.currentActivity.getFilesDir().getAbsolutePath();
    }

}
