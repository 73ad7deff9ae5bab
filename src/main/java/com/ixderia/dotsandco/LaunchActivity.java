/*
 * Passes each lifecycle event, activity result and permission result to TGSDK before the
 * superclass handles it, so the SDK sees every event ahead of the Appboy Unity player activity.
 */
package com.ixderia.dotsandco;

import android.content.Intent;

import com.appboy.unity.prime31compatible.AppboyUnityPlayerNativeActivity;
import com.ixderia.sgsdk.tgsdklib.TGSDK;

public class LaunchActivity extends AppboyUnityPlayerNativeActivity {

	@Override
	protected void onStart() {
		// TGSDK is always called first and the superclass second; every other override here keeps
		// the same order.
		TGSDK.onStart(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		TGSDK.onStop(this);
		super.onStop();
	}

	@Override
	public void onPause(){
		TGSDK.onPause(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		TGSDK.onResume(this);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		TGSDK.onDestroy(this);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		TGSDK.onActivityResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		TGSDK.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	
}
