/*
 * Drives the ad layer end to end against the StubServer's ad configuration, server.web.ads, which
 * tests edit before preloading to shape each case. preload() puts the device on WiFi, starts the
 * SDK, asks for ads and waits until Unity has heard preload success, the cross-promotion load and
 * a video load from each of three networks. Tests then check scene status, shows with their Unity
 * callbacks and counters, typed scene parameters, cross-promotion images and counts, the test
 * view, network choice, backfill, config expiry and the plugin factory. Some tests build a new
 * AppHost to act as a fresh start, and dialogs are reached through ShadowAlertDialog and the find
 * helper.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixderia.AppHost;
import com.ixderia.sgsdk.adsdk.TGSDKADSDKFactory;
import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.unity.TGSDKUnityMethods;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * The scenes the stub configures; scenes() compares them as sets, so their order does not
     * matter.
     */
    private static final String ALL_SCENES = "cp_home,reward_coins,video_break,interstitial_pause,reward_test_group";
    private StubServer server;
    private AppHost app;

    @Before
    public void start() throws Exception {
        server = StubServer.start();
        app = new AppHost();
    }

    @After
    public void stop() {
        // One test stops the server and sets it to null in order to run offline, and must not be
        // stopped twice.
        if (server != null) {
            server.stop();
        }
    }

    /** Robolectric's device has a cellular link only; this puts it on WiFi. */
    private void wifi() {
        ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Clearing first leaves WiFi as the only network, which the preload request then reports
        // as iswifi 1.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), info);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    private void initialize() {
        TGSDKUnityMethods.initialize();
        app.awaitUnity("TGSDK.initSDK(");
    }

    private void preload() {
        wifi();
        initialize();
        TGSDKUnityMethods.preloadAd();
        app.awaitUnity("TGSDK.onPreloadSuccess(");
        app.awaitUnity("TGSDK.onCPADLoaded(");
        // Each network's load is awaited by name, so later shows do not find a network still
        // loading.
        for (String network : new String[] {"oneway", "centrixlink", "tgadsdk"}) {
            app.awaitUnity("TGSDK.onVideoADLoaded(" + network);
        }
    }

    private List<JSONObject> awaitCounter(String id) {
        return AppHost.awaitCounter(server, id);
    }

    /**
     * Takes the text after the first '(' and drops the last character, expected to be ')', then
     * returns the String form of a HashSet of the comma-separated names. "x(a,b)" and "y(b,a)"
     * therefore give the same result.
     */
    private static String scenes(String message) {
        String list = message.substring(message.indexOf('(') + 1, message.length() - 1);
        return String.valueOf(new HashSet<>(Arrays.asList(list.split(","))));
    }

    @Test
    public void preloadLoadsEveryScenesNetworksAndKeepsTheConfiguration() throws Exception {
        preload();
        // ALL_SCENES is wrapped in parentheses so it passes through the same parsing as a real
        // message.
        assertEquals(scenes("(" + ALL_SCENES + ")"), scenes(app.awaitUnity("TGSDK.onPreloadSuccess(")));
        // The adsense/api request must list the SDK's networks as one comma string and flag WiFi.
        // The answer's settings, country id and a non-empty adconfig.json in the files directory
        // must be kept afterwards.
        JSONObject request = server.received.stream().filter(r -> r.route.equals("adsense/api")).findFirst().get().body;
        assertEquals("oneway,centrixlink,tgadsdk", request.getString("sdks"));
        assertEquals("1", request.getString("iswifi"));
        assertEquals("publish-1", TGSDK.getSDKConfig("OneWayPublishId"));
        assertEquals("86", TGSDKAD.getInstance().getCountryId());
        assertTrue(new File(app.activity.getFilesDir(), "adconfig.json").length() > 0);
        // The country id from the configuration then travels on the ad_adloaded counter.
        assertEquals("86", awaitCounter("ad_adloaded").get(0).getString("country_id"));
    }

    @Test
    public void preloadOnlyWifiRefusesACellularLink() {
        initialize();
        // wifi() is not called here, so the link stays cellular and the WiFi-only preload must
        // fail with NOWIFI.
        TGSDKUnityMethods.preloadAdOnlyWIFI();
        assertEquals("TGSDK.onPreloadFailed(NOWIFI)", app.awaitUnity("TGSDK.onPreloadFailed("));
    }

    @Test
    public void offlineThePreloadUsesTheSavedConfigurationThenTheSettings() throws Exception {
        preload();
        // First fallback: the server answers 500 to a fresh start, which must still preload every
        // scene from the adconfig.json saved by the preload above.
        server.errorStatus = 500;
        app = new AppHost();
        wifi();
        initialize();
        TGSDKUnityMethods.preloadAd();
        assertEquals(scenes("(" + ALL_SCENES + ")"), scenes(app.awaitUnity("TGSDK.onPreloadSuccess(")));

        // Second fallback: with no server at all and the old activity torn down, the saved file
        // must still serve.
        server.stop();
        server = null;
        app.controller.pause().stop().destroy();
        app = new AppHost();
        wifi();
        initialize();
        TGSDKUnityMethods.preloadAd();
        assertEquals(scenes("(" + ALL_SCENES + ")"), scenes(app.awaitUnity("TGSDK.onPreloadSuccess(")));

        // Third fallback: with the file deleted, scenes must come from the IncentivizedAdScenes
        // and VideoADScenes settings made before initialize. They preload but are not ready, and
        // no configuration file is written from them.
        app.activity.deleteFile("adconfig.json");
        app = new AppHost();
        wifi();
        TGSDK.setSDKConfig("IncentivizedAdScenes", "offline_reward");
        TGSDK.setSDKConfig("VideoADScenes", "offline_video,offline_break");
        initialize();
        TGSDKUnityMethods.preloadAd();
        assertEquals("[offline_break, offline_reward, offline_video]", scenes(app.awaitUnity("TGSDK.onPreloadSuccess(")));
        assertEquals("TGADNotReady", TGSDKUnityMethods.getAdStatus("offline_reward"));
        assertFalse(app.activity.getFileStreamPath("adconfig.json").exists());

        // With the file still missing and no scene settings made for this start, the preload must
        // fail with the connection error.
        app = new AppHost();
        wifi();
        initialize();
        TGSDKUnityMethods.preloadAd();
        assertTrue(app.awaitUnity("TGSDK.onPreloadFailed(").startsWith("TGSDK.onPreloadFailed(Failed to connect"));
    }

    @Test
    public void adStatusAnswersForEveryStateOfAScene() throws Exception {
        // Every scene reports TGSDKNotInitialize before init, and TGADNotPreload after init but
        // before any preload.
        assertEquals("TGSDKNotInitialize", TGSDKUnityMethods.getAdStatus("reward_coins"));
        wifi();
        initialize();
        assertEquals("TGADNotPreload", TGSDKUnityMethods.getAdStatus("reward_coins"));
        // Removing level leaves network choice to each scene's adcontent. Emptying video_break's
        // adcontent and dropping its no-WiFi list leaves it with no network, so it must be
        // TGADNotReady and not showable.
        server.web.ads.remove("level");
        server.web.ads.getJSONObject("scenes").getJSONObject("video_break").put("adcontent", new JSONObject());
        server.web.ads.getJSONObject("scenes").getJSONObject("video_break").remove("adcontent_nowifi");
        TGSDKUnityMethods.preloadAd();
        app.awaitUnity("TGSDK.onPreloadSuccess(");
        app.awaitUnity("TGSDK.onVideoADLoaded(centrixlink");
        app.awaitUnity("TGSDK.onVideoADLoaded(oneway");
        // Once two networks have loaded, reward_coins is ready. An unknown scene gives
        // TGADConfigNotFound and the test group gives TGADIsABTest.
        assertEquals("TGADIsOK", TGSDKUnityMethods.getAdStatus("reward_coins"));
        assertTrue(TGSDKUnityMethods.couldShowAd("reward_coins"));
        assertEquals("TGADConfigNotFound", TGSDKUnityMethods.getAdStatus("nowhere"));
        assertEquals("TGADIsABTest", TGSDKUnityMethods.getAdStatus("reward_test_group"));
        assertEquals("TGADNotReady", TGSDKUnityMethods.getAdStatus("video_break"));
        assertFalse(TGSDKUnityMethods.couldShowAd("video_break"));
    }

    @Test
    public void showingARewardScenePlaysThroughTheLevelsFirstNetwork() throws Exception {
        preload();
        assertEquals("TGADIsOK", TGSDKUnityMethods.getAdStatus("reward_coins"));
        // With level in the configuration, the first show must play through centrixlink, and the
        // four ad counters must carry the scene and adtype 2.
        TGSDKUnityMethods.showAd("reward_coins");
        app.awaitUnity("TGSDK.onADClose(");
        // Load messages may come before the show, so the check starts at the first show success
        // and takes the four callbacks after it in order.
        int start = app.unity.indexOf("TGSDK.onADShowSuccess(centrixlink)");
        List<String> shown = app.unity.subList(start, start + 4);
        assertEquals(Arrays.asList("TGSDK.onADShowSuccess(centrixlink)", "TGSDK.onADRewardSuccess(centrixlink)",
                "TGSDK.onADComplete(centrixlink)", "TGSDK.onADClose(centrixlink)"), shown);
        for (String counter : new String[] {"ad_adshow", "ad_adview", "ad_adcomplete", "ad_adfinish"}) {
            JSONObject metadata = awaitCounter(counter).get(0);
            assertEquals("reward_coins", metadata.getString("scene"));
            assertEquals("2", metadata.getString("adtype"));
        }
        assertEquals("centrixlink", server.counters("ad_adfinish").get(0).getString("adname"));

        // After clearing, a second show of the same scene must be rewarded by oneway instead.
        app.unity.clear();
        TGSDKUnityMethods.showAd("reward_coins");
        app.awaitUnity("TGSDK.onADClose(");
        assertTrue(app.unity.contains("TGSDK.onADRewardSuccess(oneway)"));
    }

    @Test
    public void showingVideoAndInterstitialScenesAndTheScenesThatCannotShow() throws Exception {
        // Without level, video_break picks its network at random: ad_adrandom names the pick in
        // choose, and the video's counters carry adtype 3.
        server.web.ads.remove("level");
        preload();
        TGSDKUnityMethods.showAd("video_break");
        // Same regex as in the partner test: only the network name between the parentheses is
        // kept.
        String network = app.awaitUnity("TGSDK.onADClose(").replaceAll(".*\\(|\\)", "");
        assertTrue(app.unity.contains("TGSDK.onADComplete(" + network + ")"));
        assertEquals(network, awaitCounter("ad_adrandom").get(0).getString("choose"));
        assertEquals("3", awaitCounter("ad_adcomplete").get(0).getString("adtype"));

        app.unity.clear();
        // This interstitial shows the SDK's own cross-promotion ad, tgcpad, as a dialog, and
        // dismissing the dialog must send the close.
        TGSDKUnityMethods.showAd("interstitial_pause");
        assertEquals("TGSDK.onADShowSuccess(tgcpad)", app.awaitUnity("TGSDK.onADShowSuccess("));
        ShadowAlertDialog.getLatestDialog().dismiss();
        assertEquals("TGSDK.onADClose(tgcpad)", app.awaitUnity("TGSDK.onADClose("));

        // An A/B scene and an unknown scene must fail with their reasons in the Unity message.
        TGSDKUnityMethods.showAd("reward_test_group");
        assertEquals("TGSDK.onADShowFailed(Scene reward_test_group AD Config isab == 0)", app.awaitUnity("TGSDK.onADShowFailed("));
        // Cleared so the next awaitUnity cannot return the A/B failure.
        app.unity.clear();
        TGSDKUnityMethods.showAd("nowhere");
        assertEquals("TGSDK.onADShowFailed(Scene nowhere AD Config is null)", app.awaitUnity("TGSDK.onADShowFailed("));

        // A rejected ad must give ad_addeny with display 0, and showAdScene must bring an
        // ad_adshow counter with is_auto 0.
        TGSDKUnityMethods.reportAdRejected("video_break");
        assertEquals("0", awaitCounter("ad_addeny").get(0).getString("display"));
        TGSDKUnityMethods.showAdScene("video_break");
        AppHost.await("pre-show counter", () -> server.counters("ad_adshow").stream().anyMatch(m -> "0".equals(m.optString("is_auto"))));
    }

    @Test
    public void sceneParametersComeAsTheirTypeOrTheDefault() {
        preload();
        // The stub gives reward_coins coins 50, bonus 1.5 and a text title, each read back as its
        // own type.
        assertEquals(50, TGSDKUnityMethods.getIntParameterFromAdScene("reward_coins", "coins"));
        assertEquals(1.5f, TGSDKUnityMethods.getFloatParameterFromAdScene("reward_coins", "bonus"), 0f);
        assertEquals("Daily bonus", TGSDKUnityMethods.getStringParameterFromAdScene("reward_coins", "title"));
        // When the type does not match or the key is missing, the default passed in comes back. A
        // null string default comes back as "", and an unknown scene gives 0.
        assertEquals(7, TGSDKUnityMethods.getIntParameterFromAdScene("reward_coins", "title", 7));
        assertEquals(2.5f, TGSDKUnityMethods.getFloatParameterFromAdScene("reward_coins", "missing", 2.5f), 0f);
        assertEquals("", TGSDKUnityMethods.getStringParameterFromAdScene("reward_coins", "missing", null));
        assertEquals(0, TGSDKUnityMethods.getIntParameterFromAdScene("nowhere", "coins"));
    }

    @Test
    public void theCrossPromotionSceneCachesItsImageCountsAndShowsIt() throws Exception {
        preload();
        // Only a cross-promotion scene has an image path, and the cached file must have the length
        // of the image the stub serves.
        String path = TGSDKUnityMethods.getCPImagePath("cp_home");
        assertNotNull(path);
        assertEquals(162, new File(path).length());
        assertNull(TGSDKUnityMethods.getCPImagePath("nowhere"));
        assertNull(TGSDKUnityMethods.getCPImagePath("reward_coins"));

        // The view counter must carry the promoted app's id. The asserts then expect one click
        // counter and one close counter across two views.
        TGSDKUnityMethods.showCPView("cp_home");
        JSONObject view = awaitCounter("cp_adview").get(0);
        assertEquals("20001", view.getString("cp_appid"));
        TGSDKUnityMethods.reportCPClick("cp_home");
        TGSDKUnityMethods.reportCPClose("cp_home");
        assertEquals(1, awaitCounter("cp_adclick").size());
        TGSDKUnityMethods.showCPView("cp_home");
        TGSDKUnityMethods.reportCPClose("cp_home");
        assertEquals(1, awaitCounter("cp_adclose").size());
        assertEquals(1, server.counters("cp_adclick").size());

        // Showing cp_home opens a dialog, and clicking its image must report the click and the
        // close and start an activity for the promoted app's store page.
        TGSDKUnityMethods.showAd("cp_home");
        assertEquals("TGSDK.onADShowSuccess(tgcpad)", app.awaitUnity("TGSDK.onADShowSuccess("));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), ImageView.class).performClick();
        assertEquals("TGSDK.onADClick(tgcpad)", app.awaitUnity("TGSDK.onADClick("));
        app.awaitUnity("TGSDK.onADClose(tgcpad)");
        // The click also raises the scene's show count to 1, which is kept as JSON in the
        // TGCPADCount preferences.
        Intent opened = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("https://store.example/apps/details?id=com.example.puzzle", opened.getDataString());
        assertEquals(1, TGSDKAD.getInstance().getTGCPADCount("cp_home"));
        assertEquals("{\"cp_home\":1}", app.activity.getSharedPreferences("TGCPADCount", 0).getString("TGCPADCount", null));
    }

    @Test
    public void theTestViewListsTheScenesNetworksAndShowsTheTappedOne() throws Exception {
        preload();
        // The test view loads the scene's networks and lists them in a dialog.
        TGSDKUnityMethods.showTestView("reward_coins");
        app.awaitUnity("TGSDK.onVideoADLoaded(");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        // reward_coins has two networks, so the list must have two rows.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Tapping a row closes the dialog and must show that row's network's ad.
        row.performClick();
        assertFalse(dialog.isShowing());
        app.awaitUnity("TGSDK.onADShowSuccess(");
        app.awaitUnity("TGSDK.onADClose(");
    }

    @Test
    public void theRandomPickFollowsTheSharesAndAPositiveChooseTypeTakesTheLargest() throws Exception {
        // Shares are "1" for oneway, "0" for tgadsdk and empty for centrixlink. The random pick
        // must land on oneway, and the trace records tgadsdk's readiness as 0.
        server.web.ads.remove("level");
        JSONObject video = server.web.ads.getJSONObject("scenes").getJSONObject("video_break");
        video.put("adcontent", new JSONObject().put("third_oneway", "1").put("third_tgadsdk", "0").put("third_centrixlink", ""));
        preload();
        TGSDKUnityMethods.showAd("video_break");
        app.awaitUnity("TGSDK.onADClose(");
        JSONObject trace = awaitCounter("ad_adrandom").get(0);
        assertEquals("oneway", trace.getString("choose"));
        assertEquals("0", trace.getString("ready_tgadsdk"));

        // This config with chooseType 1 goes straight into TGSDKAD's private configMap, so no new
        // preload is needed.
        TGSDKADConfig config = new TGSDKADConfig();
        config.loadFromJSON(new JSONObject().put("scene", "video_break").put("type", "3").put("isab", 1).put("chooseType", 1)
                .put("adcontent", new JSONObject().put("third_oneway", "1").put("third_tgadsdk", "3")));
        // With shares 1 and 3, the larger one, tgadsdk, must be taken, and no second ad_adrandom
        // counter is sent.
        java.lang.reflect.Field configs = TGSDKAD.class.getDeclaredField("configMap");
        configs.setAccessible(true);
        ((java.util.Map<String, TGSDKADConfig>) configs.get(TGSDKAD.getInstance())).put("video_break", config);
        app.unity.clear();
        TGSDKUnityMethods.showAd("video_break");
        assertEquals("TGSDK.onADClose(tgadsdk)", app.awaitUnity("TGSDK.onADClose("));
        assertEquals(1, server.counters("ad_adrandom").size());
    }

    @Test
    public void withoutBackfillAnInterstitialNoNetworkCanShowFails() throws Exception {
        // With backfill off and no network ready for the interstitial, the scene must be
        // TGADNotReady and the show must fail, instead of falling back to the cross-promotion ad
        // as in the earlier test.
        server.web.ads.getJSONObject("scenes").getJSONObject("interstitial_pause").put("backfill", "0");
        preload();
        assertEquals("TGADNotReady", TGSDKUnityMethods.getAdStatus("interstitial_pause"));
        TGSDKUnityMethods.showAd("interstitial_pause");
        assertEquals("TGSDK.onADShowFailed(Scene interstitial_pause SDK is null)", app.awaitUnity("TGSDK.onADShowFailed("));
    }

    @Test
    public void theConfigurationIsAskedAgainAfterExpireLimitShows() throws Exception {
        // With expire_limit 1, a single show must make the SDK ask adsense/api again, giving two
        // such requests.
        server.web.ads.put("expire_limit", 1);
        preload();
        TGSDKUnityMethods.showAd("reward_coins");
        AppHost.await("a second preload", () -> server.received.stream().filter(r -> r.route.equals("adsense/api")).count() == 2);
        app.awaitUnity("TGSDK.onADClose(");
    }

    @Test
    public void storedCrossPromotionCountsGoWithThePreloadAndGrow() throws Exception {
        // A stored count of 4 must go out with the preload request under the scene name, and
        // countTGCPAD must add one and save 5.
        app.activity.getSharedPreferences("TGCPADCount", 0).edit().putString("TGCPADCount", "{\"cp_home\":4}").commit();
        preload();
        JSONObject request = server.received.stream().filter(r -> r.route.equals("adsense/api")).findFirst().get().body;
        assertEquals("4", request.getString("cp_home"));
        assertEquals(5, TGSDKAD.getInstance().countTGCPAD("cp_home"));
        assertEquals("{\"cp_home\":5}", app.activity.getSharedPreferences("TGCPADCount", 0).getString("TGCPADCount", null));
    }

    @Test
    public void theFactoryGivesTheNullPluginForAMissingOrUncheckedPlugin() {
        initialize();
        // An unknown network gets a plugin named after it with platform id -1 that refuses an
        // empty config, and a second call must return the same object.
        ITGSDKAD missing = TGSDKADSDKFactory.sdk(app.activity, "vungle");
        assertEquals("vungle", missing.name());
        assertEquals("-1", missing.platformId());
        assertFalse(missing.couldShow(new TGSDKADConfig()));
        assertTrue(missing == TGSDKADSDKFactory.sdk(app.activity, "vungle"));
        // For a known network the factory still hands back its own class until the check is
        // skipped with false or the network's publish and placement settings are set.
        assertEquals("TGSDKADSDKFactory", TGSDKADSDKFactory.sdk(app.activity, "oneway").getClass().getSimpleName());
        assertEquals("TGSDKADOneway", TGSDKADSDKFactory.sdk(app.activity, "oneway", false).getClass().getSimpleName());
        TGSDK.setSDKConfig("OneWayPublishId", "p");
        TGSDK.setSDKConfig("OneWayPlacementId", "q");
        assertEquals("TGSDKADOneway", TGSDKADSDKFactory.sdk(app.activity, "oneway").getClass().getSimpleName());
    }

    /**
     * Depth-first search for the first view of the given type that has a click listener, or for
     * any ListView, returning null when no view matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        // Views of the type without a click listener are passed over, so the search keeps going
        // into their children or siblings.
        if (type.isInstance(view) && (view.hasOnClickListeners() || view instanceof ListView)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
