/*
 * Activity that adds nothing and inherits all behaviour from UnityPlayerNativeActivity.
 */
package com.draderel.frisbee2;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {
	
}
