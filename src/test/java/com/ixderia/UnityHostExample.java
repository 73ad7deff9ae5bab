package com.ixderia;

import com.ixderia.dotsandco.unity.PlusPayUnity;
import com.ixderia.sgsdk.tgsdklib.unity.TGSDKUnityMethods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The program's run, not a test: Robolectric hosts the app, this class plays the Unity game's
 * part and makes the calls a game's scripts make, in a game's order. The output is what Unity
 * would receive: the "[Unity] object.method(message)" lines. Run it with
 * mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playTheGame() throws Exception {
        StubServer server = StubServer.start();
        try {
            AppHost app = new AppHost();

            TGSDKUnityMethods.initialize();
            app.awaitUnity("TGSDK.initSDK(");

            TGSDKUnityMethods.userPlatformRegister("player-one", "secret");
            app.awaitUnity("TGSDK.userPlatformRegisterSuccess(");
            TGSDKUnityMethods.userPlatformLogin("player-one", "secret");
            app.awaitUnity("TGSDK.userPlatformLoginSuccess(");

            TGSDKUnityMethods.preloadAd();
            app.awaitUnity("TGSDK.onPreloadSuccess(");
            AppHost.await("a ready reward scene", () -> TGSDKUnityMethods.getAdStatus("reward_coins").equals("TGADIsOK"));
            System.out.println("getAdStatus(reward_coins) = " + TGSDKUnityMethods.getAdStatus("reward_coins"));
            TGSDKUnityMethods.showAd("reward_coins");
            app.awaitUnity("TGSDK.onADClose(");

            TGSDKUnityMethods.sendCounter("level_complete", "{\"level\":1,\"stars\":3}");

            PlusPayUnity.initialize();
            PlusPayUnity.initWeiXinPay("player-one", "gems_60", "60 gems", "6.00");
            String initialized = app.awaitUnity("PlusPay.onPayInitialized(");
            PlusPayUnity.checkPayOrder(initialized.substring(initialized.indexOf('(') + 1, initialized.length() - 1));
            app.awaitUnity("PlusPay.onPayFailure(");
        } finally {
            server.stop();
        }
    }
}
