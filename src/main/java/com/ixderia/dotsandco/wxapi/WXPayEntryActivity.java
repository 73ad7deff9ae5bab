package com.ixderia.dotsandco.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixderia.dotsandco.pluspay.PlusPayHelper;

/**
 * The activity WeChat opens to return a payment's result; the result goes on to PlusPayHelper.
 */
public class WXPayEntryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PlusPayHelper.getInstance().handleIntent(getIntent());
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		PlusPayHelper.getInstance().handleIntent(intent);
		finish();
	}
}
