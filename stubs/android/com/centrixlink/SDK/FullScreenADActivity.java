package com.centrixlink.SDK;

import android.app.Activity;

/**
 * Stand-in for the Centrixlink ad SDK's player activity, which the manifest declares.
 */
public class FullScreenADActivity extends Activity {
}
