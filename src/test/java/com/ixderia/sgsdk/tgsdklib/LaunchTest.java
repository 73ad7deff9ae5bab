/*
 * Checks SDK start-up under Robolectric. The Unity entry point must read the app id, channel and
 * bundle from the manifest and answer initSDK to Unity, and an empty app id must be refused. It
 * also checks that the config lookup falls back to manifest values until a key is set, and how SDK
 * version strings compare. The first three tests build an AppHost first so the SDK has an activity
 * to start on; the version test needs none.
 */
package com.ixderia.sgsdk.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixderia.AppHost;
import com.ixderia.sgsdk.tgsdklib.ad.TGAdStatus;
import com.ixderia.sgsdk.tgsdklib.unity.TGSDKUnityMethods;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void unityInitializeReadsTheManifestAndAnswersInitSDK() {
        AppHost app = new AppHost();
        // initialize() takes no arguments, so this check makes sure the activity it reaches
        // through UnityPlayer is the host's, whose manifest the asserts below read.
        assertEquals(app.activity, UnityPlayer.currentActivity);

        TGSDKUnityMethods.initialize();

        // awaitUnity hands back the whole Unity message that begins with the given prefix; the
        // empty parentheses show initSDK carries no argument.
        assertEquals("TGSDK.initSDK()", app.awaitUnity("TGSDK.initSDK("));
        assertEquals("YOUR_TGSDK_APP_ID", TGSDK.getInstance().appID);
        assertEquals("10035", TGSDK.getInstance().channelID);
        assertEquals("com.ixderia.dotsandco", TGSDK.getInstance().bundleID);
    }

    @Test
    public void anEmptyAppIdFailsTheInitAndAValidOneThenInitializes() {
        AppHost app = new AppHost();
        // A one-element array lets the anonymous callback store its answer. The assert comes right
        // after the call with no waiting, so the empty-id failure must be reported before
        // initialize returns.
        final String[] answer = {null};
        TGSDK.initialize(app.activity, "", new TGSDKServiceResultCallBack() {
            @Override
            public void onSuccess(Object tag, Map<String, String> data) {
                answer[0] = "success";
            }

            @Override
            public void onFailure(Object tag, String info) {
                answer[0] = info;
            }
        });

        assertEquals("Your appid is null or empty, TGSDK could not init!!!", answer[0]);
        // With init refused, the status, its Unity string form and the cross-promotion image path
        // all report the uninitialized state, whatever the scene name.
        assertEquals(TGAdStatus.TGSDKNotInitialize, TGSDK.getAdStatus("any"));
        assertEquals("TGSDKNotInitialize", TGSDKUnityMethods.getAdStatus("any"));
        assertNull(TGSDK.getCPImagePath("any"));

        // A later start through Unity still succeeds, so the refused attempt leaves nothing that
        // blocks it.
        TGSDKUnityMethods.initialize();
        assertEquals("TGSDK.initSDK()", app.awaitUnity("TGSDK.initSDK("));
    }

    @Test
    public void sdkConfigFallsBackToTheManifestAndSetValuesWin() {
        new AppHost();
        TGSDKUnityMethods.initialize();
        // CHANNELID was never set, so the manifest's channel comes back; an unknown key gives
        // null.
        assertEquals("10035", TGSDK.getSDKConfig("CHANNELID"));
        assertNull(TGSDK.getSDKConfig("missing"));
        // A value set at runtime then takes precedence over the manifest.
        TGSDK.setSDKConfig("CHANNELID", "7");
        assertEquals("7", TGSDK.getSDKConfig("CHANNELID"));
    }

    @Test
    public void checkSDKVersionLetsTheFirstDifferingPartDecide() {
        // The asserts accept versions up to 1.6.7 and refuse 1.6.8. 1.5.9 passes because its
        // second part 5 is below 6, even though its last part 9 is above 7. A two-part version or
        // a non-numeric part is refused.
        assertTrue(TGSDK.checkSDKVersion("1.6.5"));
        assertTrue(TGSDK.checkSDKVersion("1.5.9"));
        assertTrue(TGSDK.checkSDKVersion("1.6.7"));
        assertFalse(TGSDK.checkSDKVersion("1.6.8"));
        assertFalse(TGSDK.checkSDKVersion("1.6"));
        assertFalse(TGSDK.checkSDKVersion("1.x.0"));
    }
}
