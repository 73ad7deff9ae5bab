package com.yomob.tgsdklib;

import android.app.Activity;

/**
 * Stand-in for one of the TGADSDK video ad SDK's activities, which the manifest declares.
 */
public class TGWebActivity extends Activity {
}
