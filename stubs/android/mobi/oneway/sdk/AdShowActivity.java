package mobi.oneway.sdk;

import android.app.Activity;

/**
 * Stand-in for the OneWay ad SDK's player activity, which the manifest declares.
 */
public class AdShowActivity extends Activity {
}
