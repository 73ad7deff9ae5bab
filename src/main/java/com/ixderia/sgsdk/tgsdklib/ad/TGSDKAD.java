/*
 * Runs an Android ad mediation layer as one process-wide instance. setup builds it from an
 * Activity, finds the installed network plugins and registers a connectivity receiver. preload
 * asks the config server for per-scene ad configs and falls back to a saved copy of the last
 * response, or to scene lists in the SDK config. Each scene config becomes plugin instances, kept
 * in sdkMap by network name or, for CP scenes, in cpSdkMap by scene, and each is preloaded on the
 * UI thread. getADStatus and show pick a plugin per scene by level order, configured weights or CP
 * backfill, and every plugin event is counted with TGSDK.SendCounter before being relayed on the
 * UI thread to the app's listeners. Lifecycle calls fan out to the plugins, successful shows
 * trigger a repreload after a count or time limit, and per-scene CP counts persist in
 * SharedPreferences and travel with each preload request.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import com.ixderia.sgsdk.adsdk.ADPlatform;
import com.ixderia.sgsdk.adsdk.TGSDKADSDKFactory;
import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.request.BaseRequest;
import com.ixderia.sgsdk.tgsdklib.testsuite.AdItem;
import com.ixderia.sgsdk.tgsdklib.testsuite.AdTestDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for every plugin it creates, so plugin events pass through these callbacks
 * before reaching the app's listeners; the state below is shared by the preload path, the show
 * path and UI-thread runnables, with only preload and show synchronized.
 */
public class TGSDKAD implements ITGADListener, ITGADMonitorListener, ITGPreloadListener, ITGRewardVideoADListener {

    /**
     * App-private file name for the saved copy of the last server response.
     */
    private static final String LOCALCONFIG_FILENAME = "adconfig.json";

    /**
     * Reader on the saved copy, opened by preload; once it is consumed or closed it stays null
     * until the next preload opens it.
     */
    private InputStreamReader configReader;
    /**
     * Writer for the .new file; addSGPromoConfigForOffline writes one server response through it
     * and then sets it to null, so later responses are not saved until preload opens a new one.
     */
    private OutputStreamWriter configWriter;

    /**
     * Created once by setup and returned by getInstance, which yields null before setup has run.
     */
    private static TGSDKAD instance = null;
    // current ads/config members

    private ITGSDKAD currentSDK = null;
    /**
     * Set by show together with currentSDK to the chosen plugin and scene config; onADSkip and
     * sendADCounter read them after the show has started.
     */
    private TGSDKADConfig currentConfig = null;
    /**
     * Shared plugin instances keyed by network name, one per name however many scenes use it.
     */
    private HashMap<String, ITGSDKAD> sdkMap = null;
    /**
     * Scene name to config; entries are reloaded in place on repreload and never removed.
     */
    private HashMap<String, TGSDKADConfig> configMap = null;
    /**
     * CP plugin instances keyed by scene name, one per CP scene; getADSDK searches this map before
     * sdkMap.
     */
    private HashMap<String, ITGSDKAD> cpSdkMap = null;
    private ITGPreloadListener preloadListener = null;
    private ITGADListener adListener = null;
    private ITGRewardVideoADListener rewardVideoListener = null;
    private ITGADMonitorListener monitorListener = null;
    /**
     * Built once from the first response holding a level object and kept across repreloads.
     */
    private AdLevel adLevel = null;
    /**
     * Position in the level list chosen by chooseLevelADSDK for the current show, or -1 when the
     * show did not come from the level list.
     */
    private int levelIndex = -1;
    /**
     * preloading is true while a request is in flight, repreloads included; preloaded turns true
     * at the first usable config and is never cleared, so preload runs once and later refreshes go
     * through the repreload in show.
     */
    private boolean preloading = false;
    private boolean preloaded = false;
    /**
     * Set by markADShow so that the next show or showCPView does not send a second show counter;
     * those calls clear it again.
     */
    private boolean adShowReported = false;
    /**
     * Set when preload is deferred because TGSDK.isWIFI() returned 2; ConnectivityReceiver runs
     * the deferred preload once that value changes.
     */
    private boolean preloadPending = false;

    // CP ads members

    private boolean cpViewShowing = false;
    /**
     * cpClicked and cpClosed start true so the first showCPView does not treat an earlier view as
     * left open.
     */
    private boolean cpClicked = true;
    private boolean cpClosed = true;
    /**
     * Per-scene CP counts, mirrored to SharedPreferences and sent as extra parameters with each
     * preload request; null until something is loaded or counted.
     */
    private HashMap<String, Long> cpCounts = null;

    //extra data

    private String countryId = null;

    /**
     * get the countryId returned by the ad server
     */
    public String getCountryId() {
        // Set from the response's country_id, or to "-1" when preload fails without a saved copy
        // and no earlier response set it.
        return countryId;
    }


    // single instance
    public static TGSDKAD setup(Context context)  {
        // Only the first call builds the instance, and later calls ignore their context; the
        // context must be an Activity because the constructor casts it.
        if (instance == null) {
            instance = new TGSDKAD(context);
        }
        return instance;
    }

    public static TGSDKAD getInstance() {
        return instance;
    }

    // random ads members

    private long showStartTime = 0;
    /**
     * True between a show's onShowSuccess and its close or failure; onADClose sends the finish
     * counter only when it is set, and onPause resets showOrder when it is not.
     */
    private boolean showSucceeded = false;

    // counter

    private long showOrder = 0;

    // reload
    private boolean preloadAllowed = true;
    /**
     * Seconds since the epoch of the last successful preload response, compared with expireTime
     * after each successful show. preloadAllowed is cleared when a repreload starts, which
     * silences preload callbacks to the app and stops preloadADSDK from preloading plugins that
     * already exist.
     */
    private long lastPreloadTime = 0;
    /**
     * In seconds; together with expireLimit it decides when a successful show starts a repreload.
     */
    private int expireTime = DEFAULT_EXPIRE_TIME;

    // current count of reload
    private int reloadCount = 0;
    // allowed max count of reload
    private int expireLimit = DEFAULT_EXPIRE_LIMIT;

    // broadcast network state
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Last TGSDK.isWIFI() value seen; overwritten in the constructor and on each connectivity
     * broadcast, and only a change away from 2 triggers any work.
     */
    private int wifiState = 2;

    /**
     * Comma-separated names of plugins whose checkADSDK passed, sent as the sdks preload
     * parameter; stays null when none passed.
     */
    private String installedPlugins = null;

    /**
     * Order matters: prefs must be set before loadCPCounts reads it, installADPlugins must run
     * before the first preload so installedPlugins is filled, and onResume registers the
     * connectivity receiver so a deferred preload can resume.
     */
    private TGSDKAD(Context context)  {
        // ads map

        sdkMap = new HashMap<String, ITGSDKAD>();
        configMap = new HashMap<String, TGSDKADConfig>();
        cpSdkMap = new HashMap<String, ITGSDKAD>();


        // Seeds the value ConnectivityReceiver compares each broadcast against.
        wifiState = TGSDK.isWIFI();

        prefs = context.getSharedPreferences("TGCPADCount", Context.MODE_PRIVATE);

        TGSDKUtil.cleanTGSDKCache();
        loadCPCounts();
        installADPlugins((Activity) context);

        onResume((Activity) context);
    }

    /**
     * 600 seconds, used when the response has no numeric expire_time and no local override is set.
     */
    private static int DEFAULT_EXPIRE_TIME = 10 * 60;
    /**
     * Successful shows allowed before a repreload when neither the response nor the local config
     * sets a limit.
     */
    private static int DEFAULT_EXPIRE_LIMIT = 10;

    /**
     * Relays plugin and manager preload results to the app on the UI thread; while preloadAllowed
     * is false during a repreload the app is not told again.
     */
    @Override
    public void onPreloadSuccess(final String scenes) {
        // notify if plugins preload something
        if (preloadListener != null && preloadAllowed) {
            TGSDK.getInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    preloadListener.onPreloadSuccess(scenes);
                }
            });
        }
    }

    /**
     * Same gating as onPreloadSuccess, so a failing repreload stays silent to the app.
     */
    @Override
    public void onPreloadFailed(final String scene, final String error) {
        // notify if plugins preload something

        if (preloadListener != null && preloadAllowed) {
            TGSDK.getInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    preloadListener.onPreloadFailed(scene, error);
                }
            });
        }
    }

    /**
     * Counts the CP load under the ad name, or the unknown marker when the name is null, then
     * refreshes an open test dialog and notifies the preload listener on the UI thread; the dialog
     * refresh runs even without a listener.
     */
    @Override
    public void onCPADLoaded(final String adName) {
        HashMap<String, String> map = new HashMap<String, String>(1);
        if (adName != null) {
            map.put(csADName, adName);
        } else {
            map.put(csADName, cs_unknow);
        }
        TGSDK.SendCounter(csCP_adloaded, map);
        if (preloadListener != null) {
            TGSDK.getInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    if (testSuiteView != null) {
                        testSuiteView.refresh();
                    }
                    preloadListener.onCPADLoaded(adName);
                }
            });
        } else {
            TGSDK.getInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    if (testSuiteView != null) {
                        testSuiteView.refresh();
                    }
                }
            });
        }
    }

    /**
     * Works like onCPADLoaded but also treats an empty name as unknown, and counts under the video
     * loaded event.
     */
    @Override
    public void onVideoADLoaded(final String adName) {
        HashMap<String, String> map = new HashMap<String, String>(1);
        if (!TextUtils.isEmpty(adName)) {
            map.put(csADName, adName);
        } else {
            map.put(csADName, cs_unknow);
        }
        TGSDK.SendCounter(csAD_loaded, map);
        if (preloadListener != null) {
            TGSDK.getInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    if (testSuiteView != null) {
                        testSuiteView.refresh();
                    }
                    preloadListener.onVideoADLoaded(adName);
                }
            });
        } else {
            TGSDK.getInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    if (testSuiteView != null) {
                        testSuiteView.refresh();
                    }
                }
            });
        }
    }

    /**
     * Ignores events without an ad name; otherwise it logs, counts with the error text, tells the
     * monitor listener and reports a caught exception through TGSDKUtil.
     */
    @Override
    public void onADFetchFailed(final String adName, final String error) {

        if (adName == null || adName.length() == 0) return;

        final String reason = (error == null) ? cs_unknow : error;

        HashMap<String, String> map = new HashMap<String, String>();
        map.put(csADName, adName);
        map.put(csAD_error, reason);

        String msg = "Fetch AD fail : [" + adName + "] " + reason;
        TGSDKUtil.warning(msg);

        TGSDK.SendCounter(csAD_fetchfail, map, true);

        if (monitorListener != null) {
            TGSDK.getInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    monitorListener.onADFetchFailed(adName, reason);
                }
            });
        }
        TGSDKUtil.postCatchedExceptionToBugly(new TGSDKADFetchFailException(msg));
    }

    /**
     * Counts the skip against the plugin and config the last show chose; sendADCounter sends
     * nothing when no show has set a config.
     */
    @Override
    public void onADSkip(final String adName) {
        sendADCounter(currentConfig, csAD_adskip, currentSDK, null);

        if (null != monitorListener) {
            TGSDK.getInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    monitorListener.onADSkip(adName);
                }
            });
        }
    }

    /**
     * These callbacks only relay plugin events to the app listener on the UI thread; show wraps
     * each chosen plugin in its own listener that counts events before calling them.
     */
    @Override
    public void onShowSuccess(final String adName) {
        if (adListener != null) {
            TGSDK.getInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    adListener.onShowSuccess(adName);
                }
            });
        }
    }

    /**
     * The failure is reported as a caught exception even when no app listener is set.
     */
    @Override
    public void onShowFailed(final String adName, final String error) {
        String msg = "AD Show fail : [" + adName + "] " + error;
        TGSDKUtil.postCatchedExceptionToBugly(new TGSDKADShowADFailException(msg));

        if (adListener != null) {
            TGSDK.getInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    adListener.onShowFailed(adName, error);
                }
            });
        }
    }

    @Override
    public void onADComplete(final String adName) {
        if (adListener != null) {
            TGSDK.getInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    adListener.onADComplete(adName);
                }
            });
        }
    }

    @Override
    public void onADClick(final String adName) {
        if (adListener != null) {
            TGSDK.getInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    adListener.onADClick(adName);
                }
            });
        }
    }

    @Override
    public void onADClose(final String adName) {
        if (adListener != null) {
            TGSDK.getInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    adListener.onADClose(adName);
                }
            });
        }
    }

    /**
     * Reward callbacks reach this instance directly, since show registers it as each chosen
     * plugin's reward listener.
     */
    @Override
    public void onADAwardSuccess(final String adName) {
        if (rewardVideoListener != null) {
            TGSDK.getInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    rewardVideoListener.onADAwardSuccess(adName);
                }
            });
        }
    }

    @Override
    public void onADAwardFailed(final String adName, final String error) {
        if (rewardVideoListener != null) {
            TGSDK.getInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    rewardVideoListener.onADAwardFailed(adName, error);
                }
            });
        }
    }

    /**
     * Reads a value from the SDK config held by TGSDK; used for the fallback scene lists and the
     * app id.
     */
    public String getFromSGPROMO(String key) {
        return TGSDK.getSDKConfig(key);
    }

    //////////////////////////////////////////////////////////////////////
    //================================  Preload
    ///////////////////////////////////////////////////////////////////

    /**
     * Value of the "scene" request parameter asking for all scenes
     */
    private static final int SCENES_TYPE_ALL = 0;

    /**
     * One config request; scene and sdks are set by the caller before execute, and parseResponse
     * hands the JSON to addSGPromoConfigForOffline, which fills configMap.
     */
    final class PreloadRequest extends BaseRequest {

        public String scene = null;
        public String sdks = null;
        private Activity activity = null;
        private TGSDKAD ad = null;

        PreloadRequest(Activity activity, TGSDKAD ad) {
            super();
            this.activity = activity;
            this.ad = ad;
        }

        /**
         * Builds the query from fixed routing values, identity and app fields from TGSDK, the
         * network state, an optional debug flag and, last, one parameter per stored CP count.
         */
        @Override
        protected void addCommonParams() {
            params.put("c", "adsense");
            params.put("a", "api");
            String tgid = TGSDK.getInstance().tgid;
            params.put("tgid", (tgid == null) ? "" : tgid);

            // The registration date is URL-encoded as UTF-8; a missing date or an encoding failure
            // sends an empty value.
            String register_time = TGSDK.getInstance().userRegisterDate;
            if (register_time == null) {
                params.put("register_time", "");
            } else {
                try {
                    params.put("register_time", URLEncoder.encode(register_time, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    params.put("register_time", "");
                    e.printStackTrace();
                }
            }

            params.put("scene", scene);
            params.put("sdks", sdks);
            params.put("appid", TGSDK.getInstance().appID);
            // Read again at request time rather than taken from wifiState.
            params.put("iswifi", String.valueOf(TGSDK.isWIFI()));
            params.put("bundleid", TGSDK.getInstance().bundleID);
            params.put("version", TGSDK.SDKVersion());
            params.put("appversion", TGSDK.getInstance().bundleVersion);

            if (TGSDK.getInstance().debugEnv) {
                params.put("debug", "yes");
            }

            // Each CP count becomes its own parameter keyed by scene, e.g. a stored count of 3 for
            // scene s adds s=3; a scene name equal to one of the keys above replaces that key's
            // value.
            if (ad.cpCounts == null || ad.cpCounts.isEmpty()) return;
            for (String key : ad.cpCounts.keySet()) {
                Long value = ad.cpCounts.get(key);
                params.put(key, String.valueOf(value));
            }
        }

        @Override
        protected String getEndpoint() {
            // Host comes from configHost under the tgPublicHost setting, with the given default.
            return configHost("tgPublicHost", "config.adnetic.example/api.php?");
        }

        @Override
        protected Map<String, String> parseResponse(JSONObject object) {
            // The response is applied here; the returned map is empty because PreloadCallback
            // reads configMap instead.
            ad.addSGPromoConfigForOffline(activity, object);
            return new HashMap<String, String>();
        }

    }

    /**
     * Finishes a preload: it updates the preload flags, closes the saved copy's reader and tells
     * the preload listener the loaded scene names, trying two offline sources before reporting
     * failure.
     */
    final class PreloadCallback implements BaseRequest.Listener {

        private TGSDKAD adManager = TGSDKAD.this;
        private Activity activity = null;

        PreloadCallback(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(BaseRequest req, Map<String, String> map) {
            // An empty configMap means the response carried no usable info, so it goes through the
            // same offline fallbacks as a failed request.
            if (adManager.configMap == null || adManager.configMap.isEmpty()) {
                onError(req, "Info not found from preload response");
                return;
            }
            adManager.preloading = false;
            adManager.preloaded = true;

            // The saved copy is read only when a preload fails, so its reader is closed here.
            try {
                if (adManager.configReader != null) adManager.configReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            adManager.configReader = null;

            // Restarts the expireTime window that show's success handler measures.
            adManager.lastPreloadTime = System.currentTimeMillis() / 1000;

            // Scene names are joined with commas in configMap's order, e.g. scenes a and b give
            // "a,b"; onPreloadSuccess still drops the result while preloadAllowed is false.
            if (adManager.preloadListener != null) {
                String scenes = "";
                if (adManager.configMap != null && !adManager.configMap.isEmpty()) {
                    for (Iterator<String> it = adManager.configMap.keySet().iterator(); it.hasNext(); ) {
                        scenes += it.next();
                        if (it.hasNext()) {
                            scenes += ",";
                        }
                    }
                }
                adManager.onPreloadSuccess(scenes);
            }
        }

        @Override
        public void onError(BaseRequest req, String error) {
            // preloading is cleared first so that preload can run again if every fallback fails.
            adManager.preloading = false;

            Log.e("TGSDK", "preload Error : " + error);

            // First fallback: the saved copy of the last server response, read through the reader
            // preload opened.
            JSONObject localConfig = adManager.loadLocalConfig();
            if (localConfig != null && localConfig.has("info")) {
                TGSDKUtil.warning("WARING : I can not fetch config data from TGServer, So load from location");
                adManager.addSGPromoConfigForOffline(activity, localConfig);
                adManager.preloaded = true;

                if (adManager.preloadListener != null) {
                    String scenes = "";
                    if (adManager.configMap != null && !adManager.configMap.isEmpty()) {
                        for (Iterator<String> it = adManager.configMap.keySet().iterator(); it.hasNext(); ) {
                            scenes += it.next();
                            if (it.hasNext()) {
                                scenes += ",";
                            }
                        }
                    }
                    adManager.onPreloadSuccess(scenes);
                }
                return;
            }

            // Without a saved copy the country is recorded as "-1", unless an earlier response set
            // it.
            if (adManager.countryId == null) {
                adManager.countryId = "-1";
            }

            // Second fallback: scene lists in the SDK config under four keys, one for each type
            // code from 1 to 4, each turned into default scene entries by addSgPromoScenes.
            JSONObject ads = new JSONObject();
            SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dataString = dfs.format(new Date());

            ads = adManager.addSgPromoScenes(ads, "CPAdScenes", "1", dataString);
            ads = adManager.addSgPromoScenes(ads, "IncentivizedAdScenes", "2", dataString);
            ads = adManager.addSgPromoScenes(ads, "VideoADScenes", "3", dataString);
            ads = adManager.addSgPromoScenes(ads, "InterstitialAdScenes", "4", dataString);

            if (ads.length() > 0) {
                JSONObject offline = new JSONObject();
                try {
                    offline.put("info", ads);
                    // The __islocal__ marker keeps addSGPromoConfigForOffline from writing this
                    // built config over the saved copy.
                    offline.put("__islocal__", true);

                    TGSDKUtil.warning("WARING : I can not fetch config data from TGServer, So load from sgpromo.plist");

                    adManager.addSGPromoConfigForOffline(activity, offline);

                    adManager.preloaded = true;

                    if (adManager.preloadListener != null) {
                        String scenes = "";
                        if (adManager.configMap != null && !adManager.configMap.isEmpty()) {
                            for (Iterator<String> it = adManager.configMap.keySet().iterator(); it.hasNext(); ) {
                                scenes += it.next();
                                if (it.hasNext()) {
                                    scenes += ",";
                                }
                            }
                        }
                        adManager.onPreloadSuccess(scenes);
                    }
                    return;
                } catch (JSONException ex) {
                    TGSDKUtil.warning("WARING : I can't fetch config data from TGServer, But when I try to load from sgpromo.plist I catch an error : " + ex.getLocalizedMessage());
                }
            }

            // Every fallback failed or was empty; preloaded stays false so preload can be called
            // again.
            adManager.onPreloadFailed("", error);
        }

    }

    /**
     * Reads the whole saved copy once and parses it. The reader is set to null in every case, so a
     * second call returns null until preload opens it again. It also returns null when no reader
     * is open, the read fails or the text is not a JSON object.
     */
    private JSONObject loadLocalConfig() {
        String content = null;
        JSONObject json = null;
        try {
            if (configReader != null) {
                BufferedReader reader = new BufferedReader(configReader);
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                configReader.close();

                content = builder.toString();
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            configReader = null;
        }

        if (content != null) {
            try {
                json = new JSONObject(content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json;
    }

    /**
     * Adds one default scene entry for each comma-separated name in the SDK config under sg, or
     * under "Dev" + sg when debugEnv is set, e.g. "a,b" under CPAdScenes adds entries a and b with
     * type "1". The object is returned for chaining, and a JSON error keeps the entries added so
     * far.
     */
    private JSONObject addSgPromoScenes(JSONObject jsonObject, String sg, String type, String dataString) {
        String scenes = null;

        if (TGSDK.getInstance().debugEnv) {
            scenes = getFromSGPROMO("Dev" + sg);
        } else {
            scenes = getFromSGPROMO(sg);
        }
        if (scenes != null) {
            scenes = scenes.trim();
        }

        if (scenes != null && scenes.length() > 0) {
            // The names are not trimmed one by one, so "a, b" gives a scene named " b".
            String[] array = scenes.split(",");
            if (array.length > 0) {
                try {
                    for (String scene : array) {
                        JSONObject sceneObj = new JSONObject();
                        sceneObj.put("id", "-1");
                        sceneObj.put("name", scene);
                        sceneObj.put("starttime", "0000-00-00 00:00:00");
                        sceneObj.put("endtime", "0000-00-00 00:00:00");
                        sceneObj.put("url", "");
                        sceneObj.put("img", "");
                        sceneObj.put("info", "");
                        sceneObj.put("addtime", dataString);
                        sceneObj.put("platform", "0");
                        sceneObj.put("appid", getFromSGPROMO("appid"));
                        sceneObj.put("toappid", "");
                        sceneObj.put("scene", scene);
                        sceneObj.put("status", "0");
                        sceneObj.put("ab", "0");
                        sceneObj.put("type", type);
                        // Only the CP type code "1" gets a CP network name; the other types leave
                        // it empty.
                        if (type.equalsIgnoreCase("1")) {
                            sceneObj.put("cpadnetwork", "heyzap_cp");
                        } else {
                            sceneObj.put("cpadnetwork", "");
                        }
                        sceneObj.put("reward", "");
                        sceneObj.put("is_level", "1");
                        sceneObj.put("scene_name", scene);
                        sceneObj.put("status_name", "");
                        sceneObj.put("isab", "1");

                        // Every default scene gets the same four networks with equal shares of 40.
                        JSONObject contentObj = new JSONObject();
                        contentObj.put("third_unityads", "40");
                        contentObj.put("third_vungle", "40");
                        contentObj.put("third_domob", "40");
                        contentObj.put("third_oneway", "40");
                        sceneObj.put("adcontent", contentObj);

                        // params_key "local" marks these entries in the counters sent by
                        // sendADCounter.
                        sceneObj.put("params_key", "local");

                        jsonObject.put(scene, sceneObj);
                    }
                } catch (JSONException ex) {
                    TGSDKUtil.debug("WARING : I can't fetch config data from TGServer, But when I try to load from sgpromo.plist I catch an error : " + ex.getLocalizedMessage());
                }
            }
        }
        return jsonObject;
    }

    /**
     * Applies one config object, whether from the server, the saved copy or the built fallback. It
     * saves server responses, copies per-network params into the SDK config, reads country,
     * channel, expiry and cache settings, and builds the level list once. Then, for each scene in
     * info, it loads the scene config and preloads the plugins it names. A JSON error outside the
     * inner catches stops the rest of the object from being applied.
     */
    private void addSGPromoConfigForOffline(Activity activity, JSONObject object) {
        try {
            // keep a copy of the server response for offline use
            if (configWriter != null && object != null && object.length() > 0 && object.has("info")
                    && !object.has("__islocal__")) {
                // The rename happens only after a complete write and close, so a write error skips
                // it; the writer is dropped either way, so later responses are not saved.
                try {
                    configWriter.write(object.toString());
                    configWriter.close();
                    activity.getFileStreamPath(LOCALCONFIG_FILENAME + ".new").renameTo(activity.getFileStreamPath(LOCALCONFIG_FILENAME));
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    configWriter = null;
                }
            }

            // copy per-sdk params into the SDK config unless already set
            boolean sdkParamsLoaded = false;
            // Network params fill only keys that are empty in the SDK config, so values set
            // locally win over the server's.
            if (object.has("sdk")) {
                try {
                    JSONObject sdks = object.getJSONObject("sdk");
                    for (Iterator<String> it = sdks.keys(); it.hasNext(); ) {
                        String sdkName = it.next();
                        try {
                            JSONObject sdkObj = sdks.getJSONObject(sdkName);
                            if (sdkObj.has("params")) {
                                JSONObject sdkParams = sdkObj.getJSONObject("params");
                                for (Iterator<String> paramIt = sdkParams.keys(); paramIt.hasNext(); ) {
                                    String key = paramIt.next();
                                    String value = String.valueOf(sdkParams.get(key));
                                    if (TextUtils.isEmpty(TGSDK.getSDKConfig(key))) {
                                        TGSDK.setSDKConfig(key, value);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                    sdkParamsLoaded = true;
                } catch (JSONException e) {
                }
            }
            // A missing or unparsable sdk object leaves sdkParamsLoaded false, which is reported
            // as an app id or package name mismatch.
            if (!sdkParamsLoaded) {
                TGSDKUtil.warning("Your AppID or Bundle ID (Package Name) is not as same as which you registed on Adnetic");
            }

            // The channel id is taken only when the response's bundle id matches the app's,
            // ignoring case.
            if (object.has("bundleid")) {
                try {
                    if (String.valueOf(object.get("bundleid")).equalsIgnoreCase(TGSDK.getInstance().bundleID)
                            && object.has("channelid")) {
                        TGSDK.getInstance().channelID = String.valueOf(object.get("channelid"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (object.has("country_id")) {
                countryId = String.valueOf(object.get("country_id"));
            }

            // expireTime comes from local tgsdk_preload_expire_time if numeric, else the
            // response's expire_time if numeric, else 600 seconds; e.g. a response of "300" with a
            // local "60" gives 60.
            if (object.has("expire_time")) {
                try {
                    expireTime = Integer.parseInt(String.valueOf(object.get("expire_time")));
                } catch (NumberFormatException e) {
                    expireTime = DEFAULT_EXPIRE_TIME;
                }
            } else {
                expireTime = DEFAULT_EXPIRE_TIME;
            }
            String localExpireTime = TGSDK.getSDKConfig("tgsdk_preload_expire_time");
            if (localExpireTime != null) {
                try {
                    expireTime = Integer.parseInt(localExpireTime);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // expireLimit follows the same order with tgsdk_preload_expire_limit and expire_limit,
            // defaulting to 10.
            if (object.has("expire_limit")) {
                try {
                    expireLimit = Integer.parseInt(String.valueOf(object.get("expire_limit")));
                } catch (NumberFormatException e) {
                    expireLimit = DEFAULT_EXPIRE_LIMIT;
                }
            } else {
                expireLimit = DEFAULT_EXPIRE_LIMIT;
            }
            String localExpireLimit = TGSDK.getSDKConfig("tgsdk_preload_expire_limit");
            if (localExpireLimit != null) {
                try {
                    expireLimit = Integer.parseInt(localExpireLimit);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // Only "no", in any case, turns cache cleaning off; any other value turns it on, and a
            // missing key keeps the previous setting.
            if (object.has("enable_clean_cache")) {
                if (String.valueOf(object.get("enable_clean_cache")).equalsIgnoreCase("no")) {
                    enableCleanCache = false;
                } else {
                    enableCleanCache = true;
                }
            }

            boolean hasLevel;
            // hasLevel is true only in the call that builds the list and finds it available; later
            // calls treat award scenes like the rest.
            if (object.has("level") && adLevel == null) {
                try {
                    adLevel = new AdLevel(activity, object.getJSONObject("level"));
                    hasLevel = adLevel.isAvailable();
                } catch (JSONException e) {
                    e.printStackTrace();
                    hasLevel = false;
                }
            } else {
                hasLevel = false;
            }

            if (object.has("info")) {
                // Convert from {info:{...}} to config map
                JSONObject configs = object.getJSONObject("info");
                String summary = "";
                boolean levelLoaded = false;

                for (Iterator<String> it = configs.keys(); it.hasNext(); ) {

                    String scene = it.next();
                    summary = summary + "\n+------------------------------+\n| " + scene + " : ";

                    // Existing config objects are reloaded in place, so holders of a reference see
                    // the new values; a scene whose JSON fails to load stays in the map and is
                    // skipped.
                    TGSDKADConfig config = configMap.get(scene);
                    if (config == null) {
                        config = new TGSDKADConfig();
                        configMap.put(scene, config);
                    }
                    TGSDKUtil.debug("adConfig loadFromeJSON : " + scene);
                    try {
                        config.loadFromJSON(configs.getJSONObject(scene));
                        try {
                            // One counter per scene, with hit false when isab is 0 and true
                            // otherwise; getADStatus and show refuse scenes with isab 0.
                            JSONObject grayscale = new JSONObject();
                            grayscale.put("scene", scene);
                            if (config.isab == 0) {
                                grayscale.put("hit", false);
                            } else {
                                grayscale.put("hit", true);
                            }
                            TGSDK.SendCounter("ad_grayscle", grayscale, true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        continue;
                    }

                    String cpScene = config.scene;
                    String img = config.img;
                    String url = config.url;
                    String toappid = config.toappid;
                    // A CP scene needs a non-empty scene, img, url and toappid. Each such scene
                    // gets its own CP plugin, put in cpSdkMap before preloadADSDK looks it up
                    // there.
                    if (cpScene != null && cpScene.length() > 0 && img != null && img.length() > 0 && url != null
                            && url.length() > 0 && toappid != null && toappid.length() > 0
                            && config.type == TGAdType.TGAdTypeCP) {
                        ITGSDKAD cpSdk = TGSDKADSDKFactory.sdk(activity, "tgcpad");
                        cpSdk.init(this);
                        cpSdkMap.put(cpScene, cpSdk);
                        preloadADSDK(activity, "tgcpad", config);
                        summary = summary + "tgcpad, ";
                    }

                    // With a level list, the first award scene preloads every level network except
                    // one excluded name, and later award scenes are skipped whole; an empty list
                    // lets the scene fall through to its own networks.
                    if (config.type == TGAdType.TGAdType3rdAward && hasLevel) {
                        if (levelLoaded) {
                            continue;
                        }
                        List<String> levelSDKs = adLevel.getSDKNames();
                        if (levelSDKs != null && levelSDKs.size() > 0) {
                            for (int i = 0; i < levelSDKs.size(); i++) {
                                String sdkName = levelSDKs.get(i);
                                if (sdkName.equalsIgnoreCase("heyzap")) {
                                    TGSDKUtil.debug("Waring : TGSDKADRecord has heyzap!!!");
                                } else {
                                    preloadADSDK(activity, sdkName, config);
                                    summary = summary + sdkName + ", ";
                                }
                            }
                            levelLoaded = true;
                            continue;
                        }
                    }

                    // adcontent_nowifi networks are always preloaded; adcontent networks are added
                    // only when TGSDK.isWIFI() is not 0 or adcontent_nowifi is empty.
                    Map<String, String> adcontent_nowifi = config.adcontent_nowifi;
                    if (adcontent_nowifi != null && !adcontent_nowifi.isEmpty()) {
                        for (String sdkName : adcontent_nowifi.keySet()) {
                            preloadADSDK(activity, sdkName, config);
                            summary = summary + sdkName + ", ";
                        }
                    }

                    if (TGSDK.isWIFI() != 0 || adcontent_nowifi == null || adcontent_nowifi.isEmpty()) {
                        Set<String> adNames = config.getADNames();
                        if (adNames != null) {
                            for (String sdkName : adNames) {
                                // When hasLevel is set this name is skipped here, and the level
                                // path skips it too, so it is not preloaded at all.
                                if (sdkName.equalsIgnoreCase("heyzap") && hasLevel) {
                                    continue;
                                }
                                TGSDKUtil.debug("Load AD SDK : " + sdkName);
                                preloadADSDK(activity, sdkName, config);
                                summary = summary + sdkName + ", ";
                            }
                        }
                    }
                }

                TGSDKUtil.debug("\n+------------------------------+\n|   TGSDK  PRELOAD  FINISHED   |" + summary
                        + "\n+------------------------------+\n");
            } else {
                TGSDKUtil.debug("loadFromJSON not found info");
            }

        } catch (JSONException e) {
            Log.e("TGSDK", "loadFromJSON ERROR : " + e.getLocalizedMessage());
        }
    }

    /***
     * Request from TGServer and prepare data for ads, Must be call this before call other function
     *
     * @param activity
     * @param listener (can be nil)
     */
    public synchronized void preload(Activity activity, ITGPreloadListener listener) {
        // Repeated calls are ignored while a request runs or after any successful preload;
        // refreshes happen only through the repreload that show starts.
        if (preloading) {
            TGSDKUtil.warning("[Waring] TGSDK is preloading...wait please.");
            return;
        }

        if (preloaded) {
            TGSDKUtil.warning("[Waring] TGSDK has preloaded do not try again.");
            return;
        }

        // When TGSDK.isWIFI() is 2 nothing is requested; the listener is kept and
        // ConnectivityReceiver calls preload again once the value changes.
        if (TGSDK.isWIFI() == 2) {
            if (listener != null) {
                preloadListener = listener;
            }
            preloadPending = true;
            return;
        }

        preloading = true;
        if (listener != null) {
            preloadListener = listener;
        }

        // open local cache file
        if (configReader == null) {
            // A missing saved copy, as on first run, leaves the reader null, which loadLocalConfig
            // treats as having no copy.
            try {
                configReader = new InputStreamReader(activity.openFileInput(LOCALCONFIG_FILENAME));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (configWriter == null) {
            try {
                // Written beside the saved copy and renamed over it once complete, so the copy is
                // still there for loadLocalConfig when this preload fails.
                configWriter = new OutputStreamWriter(activity.openFileOutput(LOCALCONFIG_FILENAME + ".new", Activity.MODE_PRIVATE));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // scene is always the all-scenes value 0, and sdks lists the installed plugins, or is
        // empty when none are installed.
        PreloadRequest request = new PreloadRequest(activity, this);
        request.scene = String.valueOf(SCENES_TYPE_ALL);
        if (installedPlugins == null) {
            request.sdks = "";
        } else {
            request.sdks = installedPlugins;
        }
        // The callback keeps the activity so that the fallbacks and plugin preloads can use it.
        request.listener = new PreloadCallback(activity);

        request.execute();

    }

    /**
     * Request from TGServer and prepare data for ads, Must be call this before call other function
     *
     * @param activity
     */
    public void preload(Activity activity) {
        preload(activity, null);
    }


    /**
     * At most one open test dialog; it is cleared by its dismiss listener and refreshed by the
     * loaded callbacks.
     */
    private AdTestDialog testSuiteView = null;

    /**
     * Shows a test dialog listing each network in the scene's content that has a plugin instance,
     * with whether it can show and whether its params check passes; needs a finished preload and a
     * scene with non-empty content.
     */
    public void showTestView(Activity activity, String scene) {

        if (testSuiteView != null) return;

        if (!this.preloaded) {
            TGSDKUtil.warning("Can not to show TestView because : You have not preloaded, Please call TGSDK.preloadAd");
            return;
        }

        TGSDKADConfig config = this.configMap.get(scene);
        if (config == null) return;

        if (config.adcontent == null || config.adcontent.size() == 0) {
            if (config.adcontent_nowifi == null || config.adcontent_nowifi.isEmpty()) {
                return;
            }
        }

        Map<String, String> adcontent = config.adcontent;
        // Same content choice as chooseRandomADSDK: adcontent_nowifi replaces adcontent only when
        // TGSDK.isWIFI() is 0 and it is non-empty.
        if (TGSDK.isWIFI() == 0) {
            if (config.adcontent_nowifi != null && !config.adcontent_nowifi.isEmpty()) {
                adcontent = config.adcontent_nowifi;
            }
        }

        String netStrings = "";
        // Builds a comma list of the networks that have an instance, e.g. a and c out of a, b and
        // c when b has none.
        for (String netName : adcontent.keySet()) {
            ITGSDKAD sdk = getADSDK(netName);
            if (sdk == null) continue;
            if (!TextUtils.isEmpty(netStrings)) {
                netName = netStrings + "," + netName;
            }
            netStrings = netName;
        }

        if (TextUtils.isEmpty(netStrings) || activity == null) {
            if (TextUtils.isEmpty(netStrings)) {
                TGSDKUtil.debug("No Ad plugin found");
            } else if (activity == null) {
                TGSDKUtil.debug("Context is null");
            }
            return;
        }

        List<AdItem> adItems = new ArrayList<AdItem>();
        for (String netName : netStrings.split(",")) {

            // couldShow here goes through getADStatus with the network as platformID, so it
            // reflects all the status checks for that network.
            boolean isAB = TGSDKAD.getInstance().couldShow(scene, netName);
            ITGSDKAD adsdk = sdkMap.get(netName);
            boolean isOK = adsdk.checkParams(this);
            AdItem child = new AdItem(netName, isOK, isAB);
            adItems.add(child);
        }

        // Storing the dialog makes later calls return early until dismissal clears it.
        testSuiteView = new AdTestDialog(activity, scene, adItems).show();
        testSuiteView.setDismissListener(new AdTestDialog.DismissListener() {
            @Override
            public void onDismissed() {
                testSuiteView = null;
            }
        });
    }

    //==========
    // AD events string
    // Event names and fields sent with TGSDK.SendCounter
    //==========

    // Monitor Ads

    private static final String csAD_adshow = "ad_adshow";
    private static final String csAD_addeny = "ad_addeny";
    private static final String csAD_adview = "ad_adview";
    private static final String csAD_adclick = "ad_adclick";
    private static final String csAD_adfinish = "ad_adfinish";
    private static final String csAD_adcomplete = "ad_adcomplete";
    private static final String csAD_fetchfail = "ad_fetchfail";

    /**
     * Sent with the trace map when chooseRandomADSDK picks by weight.
     */
    private static final String csAD_random = "ad_adrandom";
    /**
     * Sent by onVideoADLoaded; the CP loaded event below is sent by onCPADLoaded.
     */
    private static final String csAD_loaded = "ad_adloaded";
    private static final String csAD_adskip = "ad_adskip";

    private static final String csCP_adloaded = "cp_adloaded";
    private static final String csCP_adclick = "cp_adclick";
    private static final String csCP_adclose = "cp_adclose";
    private static final String csCP_adview = "cp_adview";

    /**
     * Keys of the counter maps built in sendADCounter.
     */
    private static final String csPlatform = "platform";
    private static final String csScene = "scene";
    private static final String csAdType = "adtype";
    private static final String csParamKey = "params_key";
    private static final String csAdDisplay = "display";

    /**
     * Counts a CP click only when the scene's config is of CP type; the ad name is not used.
     */
    public void reportAD(String scene, String adname) {
        TGSDKADConfig config = this.configMap.get(scene);
        if (config != null && config.type == TGAdType.TGAdTypeCP) {
            sendADCounter(config, csCP_adclick, null, null);
        }
    }

    private static final String csADVersion = "adversion";
    private static final String csADName = "adname";

    /**
     * Added by sendADCounter from the scene's toappid or from the current CP plugin.
     */
    private static final String csCP_appid = "cp_appid";
    private static final String csAD_error = "error";
    /**
     * Value used for a missing ad name or error.
     */
    private static final String cs_unknow = "unknow";

    /**
     * Counts one view attempt: a null or empty error means the view happened, so display is 1;
     * otherwise the error is sent with display 0. CP scenes use the CP view event.
     */
    private void reportADView(ITGSDKAD sdk, String scene, String errorMsg) {
        TGSDKADConfig config = this.configMap.get(scene);
        HashMap<String, String> map = new HashMap<String, String>();
        boolean isShow = false;
        if (errorMsg != null && errorMsg.length() != 0) {
            map.put(csAD_error, errorMsg);
        } else {
            isShow = true;
            map.put(csAD_error, "");
        }

        if (config == null) {
            map.put(csScene, scene);
            map.put(csAdType, "0");
        }
        if (config != null && TGAdType.TGAdTypeCP == config.type) {
            sendADCounter(config, csCP_adview, isShow, sdk, map);
        } else {
            sendADCounter(config, csAD_adview, isShow, sdk, map);
        }
    }

    /**
     * Builds and sends one counter for a scene config, and sends nothing when config is null.
     * Entries from extra may replace earlier fields, but env and order are written last and always
     * come from the config and showOrder.
     */
    private void sendADCounter(TGSDKADConfig config, String key, boolean display, ITGSDKAD sdk, Map<String, String> extra) {
        if (config != null) {
            String scene = config.scene;
            TGSDKADConfig sceneConfig = null;
            String cp_appid = null;
            if (configMap != null && !configMap.isEmpty()) {
                sceneConfig = configMap.get(scene);
            }
            if (sceneConfig != null) {
                if (sceneConfig.toappid != null && sceneConfig.toappid.length() > 0) {
                    cp_appid = sceneConfig.toappid;
                }
            }
            if (cp_appid == null) {
                if (currentSDK != null) {
                    String platformId = currentSDK.platformId();
                    // With no toappid in the scene config, the app id comes from the current SDK,
                    // but only when it is the CP plugin.
                    if (platformId != null && platformId.equalsIgnoreCase(ADPlatform.PLATFORM_TGCPAD)) {
                        CPAdSDK cp = (CPAdSDK) currentSDK;
                        cp_appid = cp.toappid();
                    }
                }
            }
            HashMap<String, String> map = new HashMap<String, String>();
            // Without a plugin, platform and version are "0" and no ad name is sent.
            if (sdk != null) {
                map.put(csPlatform, sdk.platformId());
                map.put(csADVersion, sdk.version());
                map.put(csADName, sdk.name());
            } else {
                map.put(csPlatform, "0");
                map.put(csADVersion, "0");
            }
            map.put(csScene, config.scene);
            map.put(csAdType, config.adType());
            String params_key = config.params_key;
            map.put(csParamKey, (params_key == null) ? "" : params_key);
            if (cp_appid != null) {
                map.put(csCP_appid, cp_appid);
            }
            if (display) {
                map.put(csAdDisplay, "1");
            } else {
                map.put(csAdDisplay, "0");
            }

            // Only show counters carry is_auto, equal to the display flag: markADShow passes true
            // from show and showCPView, and false from reportADPreShow.
            if (key.equalsIgnoreCase(csAD_adshow)) {
                if (display) {
                    map.put("is_auto", "1");
                } else {
                    map.put("is_auto", "0");
                }
            }

            if (extra != null && !extra.isEmpty()) {
                for (String extraKey : extra.keySet()) {
                    map.put(extraKey, extra.get(extraKey));
                }
            }
            map.put("env", String.valueOf(config.env));
            map.put("order", String.valueOf(showOrder));

            TGSDK.SendCounter(key, map, true);

        }

    }

    /**
     * Shortcut that always counts with display 1.
     */
    private void sendADCounter(TGSDKADConfig config, String key, ITGSDKAD sdk, Map<String, String> extra) {
        sendADCounter(config, key, true, sdk, extra);
    }

    /**
     * Sends the deny counter with display 0 for a known scene; an unknown scene sends nothing.
     */
    public void reportADRejected(String scene) {
        TGSDKADConfig config = this.configMap.get(scene);
        if (config != null) {
            sendADCounter(config, csAD_addeny, false, null, null);
        }
    }

    /**
     * Sends the show counter and sets adShowReported so that the next show or showCPView skips its
     * own show counter.
     */
    private void markADShow(String scene, boolean isRandom) {
        TGSDKADConfig config = this.configMap.get(scene);
        if (config != null) {
            adShowReported = true;
            sendADCounter(config, csAD_adshow, isRandom, null, null);
        }
    }

    /**
     * Lets the app report the show before calling show; that counter carries is_auto 0, and show
     * then adds none.
     */
    public void reportADPreShow(String scene) {
        markADShow(scene, false);
    }

    /**
     * After refreshing the level list, picks the first network whose plugin exists and can show
     * the scene, and stores its position in levelIndex for markShown after a successful show.
     * Returns null when there is no list, the list is unavailable or no network is ready.
     */
    private ITGSDKAD chooseLevelADSDK(TGSDKADConfig config) {
        ITGSDKAD adsdk = null;
        if (adLevel == null) {
            return adsdk;
        }
        adLevel.refresh();
        if (!adLevel.isAvailable()) {
            return adsdk;
        }

        // 按照服务器等级设置顺序调用。
        List<String> sdks = adLevel.getSDKNames();
        if (sdks != null && sdks.size() != 0) {

            for (int i = 0; i < sdks.size(); i++) {
                String sdkName = sdks.get(i);
                ITGSDKAD sdk = getADSDK(sdkName);
                if (sdk != null) {
                    boolean couldShow = sdk.couldShow(config);
                    if (couldShow) {
                        adsdk = sdk;
                        levelIndex = i;
                        TGSDKUtil.debug("levelAD choose : " + sdk.name() + " at " + i);
                        break;
                    }
                }

                TGSDKUtil.debug("levelAD not choose : " + sdkName);
            }
        }
        return adsdk;
    }

    /**
     * Picks among content networks whose plugin exists and can show the scene, by weight or, when
     * chooseType is above 0, the heaviest one. When none is ready it falls back to a random CP
     * plugin if the scene allows backfill. Every weighted pick is counted with a trace of each
     * network's weight and range.
     */
    private ITGSDKAD chooseRandomADSDK(TGSDKADConfig config) {

        ITGSDKAD adsdk = null;

        if (config.adcontent == null || config.adcontent.size() == 0) {
            if (config.adcontent_nowifi == null || config.adcontent_nowifi.isEmpty()) {
                return adsdk;
            }
        }

        Map<String, String> adcontent = config.adcontent;
        if (TGSDK.isWIFI() == 0) {
            if (config.adcontent_nowifi != null && !config.adcontent_nowifi.isEmpty()) {
                adcontent = config.adcontent_nowifi;
            }
        }

        int allWeights = 0;
        int maxWeight = -1;
        int lowWeight = 0;
        String higherSDKName = null;
        int index = 0;

        HashMap<String, Integer> randomMap = new HashMap<String, Integer>();
        HashMap<String, String> trace = new HashMap<String, String>();
        for (Iterator<String> it = adcontent.keySet().iterator(); it.hasNext(); ) {
            String sdkName = it.next();
            ITGSDKAD sdk = getADSDK(sdkName);
            if (sdk == null) continue;
            // Weights are the configured share times 100. For example, shares "3" and "1" become
            // 300 and 100, so allWeights is 400. An unparsable share skips the network.
            Integer weight;
            try {
                weight = Integer.valueOf(adcontent.get(sdkName)) * 100;
            } catch (NumberFormatException e) {
                continue;
            }

            // Negative shares are skipped, a network with platform id 0 is skipped when its share
            // is 0, and a platform id that is not a number skips the network too.
            if (weight < 0) continue;

            String platformId = sdk.platformId();

            try {
                int platform_id = Integer.parseInt(platformId);
                if (platform_id == 0 && weight == 0) {
                    continue;
                }
            } catch (NumberFormatException e) {
                continue;
            }

            // Only ready networks join the draw; maxWeight keeps the first of equal heaviest
            // weights in map order.
            if (sdk.couldShow(config)) {
                allWeights += weight;
                randomMap.put(sdkName, weight);
                if (weight > maxWeight) {
                    maxWeight = weight;
                    higherSDKName = sdkName;
                }
                trace.put("ready_" + sdkName, String.valueOf(weight));
            } else {
                trace.put("notready_" + sdkName, String.valueOf(weight));
            }

        }

        int randomMapCount = randomMap.size();
        if (randomMapCount > 0) {
            // A chooseType of 0 or less draws by weight; a chooseType above 0 takes the heaviest
            // ready network.
            if (config.chooseType <= 0 || higherSDKName == null) {
                trace.put("randomCount", String.valueOf(randomMapCount));
                Random random = new Random();
                Iterator<String> iterator = randomMap.keySet().iterator();
                int randomValue;
                // When all ready weights are 0 a network is drawn by index instead, e.g. three
                // zero-weight networks draw 0, 1 or 2 in map order.
                if (allWeights == 0) {
                    randomValue = random.nextInt(randomMapCount);
                } else {
                    randomValue = random.nextInt(allWeights);
                }
                // Walks the ranges in map order, e.g. weights 300 then 100 give [0,300) and
                // [300,400), so a draw of 350 picks the second network; a single ready network is
                // picked whatever the draw, and lowWeight and index stop advancing once a network
                // is chosen.
                while (iterator.hasNext()) {
                    String sdkName = iterator.next();
                    Integer weight = randomMap.get(sdkName);
                    trace.put("random_" + sdkName, String.valueOf(lowWeight) + "," + String.valueOf(lowWeight + weight));
                    if (adsdk == null) {
                        if (randomMapCount == 1 || (allWeights == 0 && randomValue == index) || (lowWeight <= randomValue && randomValue < lowWeight + weight)) {
                            trace.put("random", String.valueOf(randomValue));
                            trace.put("choose", sdkName);
                            adsdk = getADSDK(sdkName);
                        }
                        lowWeight += weight;
                        index++;
                    }
                }

                if (adsdk != null) {
                    TGSDK.SendCounter(csAD_random, trace, true);
                }
            } else {
                adsdk = getADSDK(higherSDKName);
            }

        } else {
            // Backfill: when no content network is ready and backfill is above 0, any CP plugin
            // that can show this scene's config is a candidate, and one is picked at random among
            // several.
            if (!cpSdkMap.isEmpty() && config.backfill > 0) {

                List<ITGSDKAD> backFillSDKs = new ArrayList<ITGSDKAD>();

                Iterator<String> cpSdkIterator = cpSdkMap.keySet().iterator();
                while (cpSdkIterator.hasNext()) {
                    String platformId = cpSdkIterator.next();
                    ITGSDKAD sdk = cpSdkMap.get(platformId);
                    boolean couldShow = sdk.couldShow(config);
                    if (couldShow) {
                        backFillSDKs.add(sdk);
                    }
                }

                int cpAdsCount = backFillSDKs.size();

                if (1 == cpAdsCount) {
                    adsdk = backFillSDKs.get(0);
                } else if (cpAdsCount > 0) {
                    Random rand = new Random();
                    int randomIndex = rand.nextInt(cpAdsCount);
                    adsdk = backFillSDKs.get(randomIndex);
                }
            }
        }
        return adsdk;
    }

    /**
     * Says whether show could display the scene. It checks in order that preload is done, the
     * config exists and isab is not 0; for CP scenes it then checks only that scene's CP plugin.
     * Otherwise it tries a requested platform, the level list, each content network by share and
     * platform id, and CP backfill; the do-while(false) lets failing cases break out to the common
     * return.
     */
    public TGAdStatus getADStatus(String scene, String platformID) {
        TGAdStatus status = TGAdStatus.TGADIsOK;

        if (this.preloaded == false) {

            TGSDKUtil.warning("Can not to show AD [ " + scene + " ] because : You have not preloaded, Please call TGSDK.preloadAd");
            return TGAdStatus.TGADNotPreload;

        } else {

            TGSDKADConfig config = this.configMap.get(scene);
            if (config == null) {
                TGSDKUtil.warning("Can not to show AD [ " + scene + " ] because : This scene not belong this app");
                return TGAdStatus.TGADConfigNotFound;
            }

            if (config.isab == 0) {
                TGSDKUtil.warning("Can not to show AD [ " + scene + " ] because : AD Config isab == 0");
                return TGAdStatus.TGADIsABTest;
            }

            ITGSDKAD sdk;
            do {
                if (config.type == TGAdType.TGAdTypeCP) {
                    sdk = this.cpSdkMap.get(config.scene);
                    if (sdk == null || !sdk.couldShow(config)) {
                        TGSDKUtil.warning("[ " + scene + " ] not ready");
                        status = TGAdStatus.TGADNotReady;
                    } else {
                        status = TGAdStatus.TGADIsOK;
                    }
                    break;
                }

                // A requested platform with no plugin instance falls through to the general checks
                // instead of failing.
                if (platformID != null) {
                    // a specific platform was requested
                    sdk = getADSDK(platformID);
                    if (sdk != null) {
                        return sdk.couldShow(config) ? TGAdStatus.TGADIsOK : TGAdStatus.TGADNotReady;
                    }
                }

                if (adLevel != null && adLevel.isAvailable()) {

                    List<String> sdks = adLevel.getSDKNames();
                    if (sdks != null && sdks.size() > 0) {
                        for (int i = 0; i < sdks.size(); i++) {
                            sdk = getADSDK(sdks.get(i));
                            if (sdk != null && sdk.couldShow(config)) {
                                return TGAdStatus.TGADIsOK;
                            }
                        }
                    }
                }

                // Choose sdk by rate, it come from server

                if (config.adcontent == null && config.adcontent_nowifi == null) {
                    TGSDKUtil.warning("Can not to show AD [ " + scene + " ] because : AD Content is null");
                    status = TGAdStatus.TGADNotReady;
                    break;
                }

                if ((config.adcontent == null || config.adcontent.isEmpty())
                        && (config.adcontent_nowifi == null || config.adcontent_nowifi.isEmpty())) {
                    TGSDKUtil.warning("Can not to show AD [ " + scene + " ] because : AD Content count == 0");
                    status = TGAdStatus.TGADNotReady;
                    break;
                }

                Map<String, String> adcontent = config.adcontent;
                if (TGSDK.isWIFI() == 0) {
                    if (config.adcontent_nowifi != null && !config.adcontent_nowifi.isEmpty()) {
                        adcontent = config.adcontent_nowifi;
                    }
                }

                int platform_id = -1;
                int rate = -1;

                // Applies the same filters as chooseRandomADSDK: negative platform ids or shares,
                // unparsable values, and platform 0 with share 0 are skipped, and the first ready
                // network returns OK.
                for (String adName : adcontent.keySet()) {
                    sdk = getADSDK(adName);
                    if (sdk == null) continue;
                    try {
                        platform_id = Integer.parseInt(sdk.platformId());
                        if (platform_id < 0) continue;
                        try {
                            rate = Integer.parseInt(adcontent.get(adName));
                        } catch (NumberFormatException e) {
                            rate = -1;
                        }
                        if (rate < 0) continue;
                        if (platform_id == 0 && rate == 0) continue;
                        if (sdk.couldShow(config)) {
                            return TGAdStatus.TGADIsOK;
                        }
                    } catch (NumberFormatException e) {
                        continue;
                    }
                }

                // Same backfill rule as chooseRandomADSDK.
                if (config.backfill > 0 && this.cpSdkMap != null && !this.cpSdkMap.isEmpty()) {
                    Collection<ITGSDKAD> cps = this.cpSdkMap.values();
                    for (Iterator<ITGSDKAD> iterator = cps.iterator(); iterator.hasNext(); ) {
                        ITGSDKAD cpsdk = iterator.next();
                        if (cpsdk.couldShow(config)) {
                            return TGAdStatus.TGADIsOK;
                        }
                    }
                }

                TGSDKUtil.warning("[ " + scene + " ] not ready");
                status = TGAdStatus.TGADNotReady;
            } while (false);
        }
        return status;
    }

    public TGAdStatus getADStatus(String scene) {
        return getADStatus(scene, null);
    }

    /**
     * True only when getADStatus returns TGADIsOK.
     */
    public boolean couldShow(String scene, String platformID) {
        return TGAdStatus.TGADIsOK == getADStatus(scene, platformID);
    }

    public boolean couldShow(String scene) {
        return couldShow(scene, null);
    }

    /**
     * May be null; every relay checks for null before posting to the UI thread.
     */
    public void setADListener(ITGADListener listener) {
        adListener = listener;
    }

    /**
     * Set video ad reward listener
     *
     * @param listener
     */
    public void setRewardVideoADListener(ITGRewardVideoADListener listener) {
        rewardVideoListener = listener;
    }

    public void setMonitorListener(ITGADMonitorListener listener) {
        this.monitorListener = listener;
    }

    /////////////////////////////////////////////////////////
    //================================
    // Show部分
    //================================
    /////////////////////////////////////////////////////////

    //==========
    // show公有方法
    // 依照配置文件指定的adcontent内容流量分配比例随机选择广告展示
    //==========
    public synchronized void show(Activity activity, String scene, String platformID) {

        // The previous show's plugin and config are cleared first, so onADSkip and the CP app id
        // lookup see nothing from an earlier show if this one fails.
        currentSDK = null;
        currentConfig = null;
        if (!this.preloaded) {
            TGSDKUtil.warning("Can not to show AD [ " + scene + " ] because : You have not preloaded, Please call TGSDK.preloadAd");
            return;
        }

        TGSDKADConfig config = this.configMap.get(scene);

        // A missing config or isab of 0 fails the show, but onShowFailed is called only when an
        // app listener is set.
        if (config == null || config.isab == 0) {
            if (adListener != null) {
                if (config == null) {
                    TGSDKUtil.warning("Can not to show AD because : Scene " + scene + " AD Config is null");
                    onShowFailed("", "Scene " + scene + " AD Config is null");
                } else {
                    TGSDKUtil.warning("Can not to show AD because : Scene " + scene + " AD Config isab == 0");
                    onShowFailed("", "Scene " + scene + " AD Config isab == 0");
                }
            }

            return;
        }

        // Selection order: the scene's CP plugin for CP scenes, else the requested platform, else
        // the level list for award and video scenes; then a weighted draw or backfill; then the
        // first plugin in sdkMap that can show the scene.
        ITGSDKAD sdk = null;
        if (TGAdType.TGAdTypeCP == config.type) {
            sdk = this.cpSdkMap.get(config.scene);
        } else if (platformID != null) {
            sdk = getADSDK(platformID);
        } else {
            if (config.type == TGAdType.TGAdType3rdAward || config.type == TGAdType.TGAdType3rdVideo) {
                sdk = chooseLevelADSDK(config);
            }
        }

        if (sdk == null) {
            sdk = chooseRandomADSDK(config);
        }
        if (sdk == null && this.sdkMap != null && this.sdkMap.size() > 0) {
            Collection<ITGSDKAD> sdks = this.sdkMap.values();
            for (Iterator<ITGSDKAD> iterator = sdks.iterator(); iterator.hasNext(); ) {
                ITGSDKAD candidate = iterator.next();
                boolean couldShow = candidate.couldShow(config);
                if (couldShow) {
                    sdk = candidate;
                    break;
                }
            }
        }

        // With no plugin, the failed view is counted and the app is told, both only when an app
        // listener is set.
        if (sdk == null) {
            if (adListener != null) {
                String msg = "Can not to show AD because : Scene " + scene + " SDK is null";
                TGSDKUtil.warning(msg);
                reportADView(sdk, scene, msg);
                this.onShowFailed("", "Scene " + scene + " SDK is null");
            }
            return;
        }

        // Unless reportADPreShow already counted it, the show is counted here with is_auto 1, and
        // the flag is then cleared for the next show.
        if (adShowReported == false) {
            markADShow(scene, true);
        }

        adShowReported = false;
        // showOrder counts shows since the last onPause that came while no show was between
        // success and close, and it is sent as the order field of every counter.
        showOrder += 1;

        TGSDKUtil.debug("Will to show : " + sdk.name());

        currentSDK = sdk;
        currentConfig = config;

        // Counted as a successful view before the plugin runs; a later plugin failure sends a
        // second view counter with an error.
        reportADView(sdk, scene, null);

        final TGSDKAD tgsdkad = this;
        final ITGSDKAD chosen = sdk;

        // A fresh listener for each show, capturing this show's activity, scene, config and chosen
        // plugin, so its counters refer to this show even if currentConfig changes later.
        sdk.setADListener(new ITGADListener() {

            @Override
            public void onShowSuccess(String adName) {

                tgsdkad.showSucceeded = true;

                tgsdkad.onShowSuccess(adName);

                // Marks the level network as shown only when the index is still inside the list,
                // then clears the index for the next show.
                int shownLevelIndex = tgsdkad.levelIndex;
                if (shownLevelIndex >= 0) {
                    if (tgsdkad.adLevel != null && shownLevelIndex < tgsdkad.adLevel.getSDKNames().size()) {
                        tgsdkad.adLevel.markShown(shownLevelIndex);
                    }
                    tgsdkad.levelIndex = -1;
                }

                // Repreload check, e.g. with a limit of 10 and 600 seconds: the tenth success
                // since the last reset, or any success 600 or more seconds after the last preload,
                // starts a new request and resets the count to 0.
                long now = System.currentTimeMillis() / 1000;

                long interval = now - tgsdkad.lastPreloadTime;
                int count = tgsdkad.reloadCount + 1;

                TGSDKUtil.debug(String.format("TGSDK repreload %d/%d %d/%d", count, tgsdkad.expireLimit, interval, tgsdkad.expireTime));

                if (count >= tgsdkad.expireLimit || interval >= tgsdkad.expireTime) {
                    TGSDKUtil.debug("TGSDK repreload ...");
                    // The repreload silences preload callbacks to the app and keeps existing
                    // plugins from being preloaded again; preloaded stays true, so shows carry on
                    // meanwhile, and this path opens no writer for the saved copy.
                    tgsdkad.preloadAllowed = false;
                    tgsdkad.preloading = true;
                    tgsdkad.reloadCount = 0;

                    PreloadRequest request = tgsdkad.new PreloadRequest(activity, tgsdkad);
                    request.scene = String.valueOf(SCENES_TYPE_ALL);
                    request.listener = tgsdkad.new PreloadCallback(activity);
                    request.execute();
                } else {
                    tgsdkad.reloadCount = count;
                }
            }

            @Override
            public void onShowFailed(String adName, String error) {
                // A failure counts a view with a fixed error text and drops the level index
                // without marking it shown.
                tgsdkad.showSucceeded = false;
                tgsdkad.reportADView(chosen, scene, "3rd AD SDK Error");
                tgsdkad.onShowFailed(adName, error);
                if (tgsdkad.levelIndex >= 0) {
                    tgsdkad.levelIndex = -1;
                }
            }

            @Override
            public void onADComplete(String adName) {
                tgsdkad.sendADCounter(config, csAD_adcomplete, chosen, null);
                tgsdkad.onADComplete(adName);
            }

            @Override
            public void onADClick(String adName) {
                if (config.type == TGAdType.TGAdTypeCP) {
                    tgsdkad.sendADCounter(config, csCP_adclick, chosen, null);
                } else {
                    tgsdkad.sendADCounter(config, csAD_adclick, chosen, null);
                }
                tgsdkad.onADClick(adName);
            }

            // The finish counter needs a prior success and a duration of at least one whole
            // second, e.g. a start at 100 and a close at 100 sends nothing; the success flag is
            // cleared on every close.
            @Override
            public void onADClose(String adName) {
                if (tgsdkad.showSucceeded) {
                    if (tgsdkad.showStartTime > 0) {
                        long now = System.currentTimeMillis() / 1000;
                        long duration = now - tgsdkad.showStartTime;
                        if (duration > 0) {
                            TGSDKUtil.debug(adName + " has finished an AD with " + duration + "seconds.");
                            HashMap<String, String> extra = new HashMap<String, String>();
                            extra.put("playtime", String.valueOf(duration));
                            extra.put("bykill", "no");
                            if (adName != null) {
                                extra.put(csADName, adName);
                            }
                            tgsdkad.sendADCounter(config, csAD_adfinish, chosen, extra);
                        }
                    }
                }
                tgsdkad.showSucceeded = false;
                tgsdkad.onADClose(adName);
            }
        });

        // Reward callbacks bypass the per-show wrapper and go straight to onADAwardSuccess and
        // onADAwardFailed.
        sdk.setRewardVideoADListener(this);

        // The start time is taken in whole seconds just before the plugin is asked to show.
        tgsdkad.showStartTime = System.currentTimeMillis() / 1000;
        sdk.show(activity, tgsdkad, config);
    }

    public synchronized void show(Activity activity, String scene) {
        show(activity, scene, null);
    }

    /**
     * Returns the cached CP image for the scene, a file named by the config's hashimg inside
     * TGSDKUtil.localCachePath(), or null when the scene is unknown or the file is missing.
     */
    public String getCPImagePath(String scene) {
        TGSDKADConfig config = configMap.get(scene);
        if (config == null) {
            return null;
        }

        String path = TGSDKUtil.localCachePath();
        File file = new File(path, config.hashimg);

        if (!file.isFile()) {
            return null;
        }

        path = file.getAbsolutePath();

        TGSDKUtil.debug("CP AD Image : " + path);

        return path;
    }


    //////////////////////////////////////////////////////////////////////
    //==================== 用于通知什么时候显示CPView， 和什么时候关闭
    ///////////////////////////////////////////////////////////////////

    // 当用户看到CP的View，一定要调用此方法
    public void showCPView(String scene) {

        // The app calls this when a CP view appears; it counts a show unless reportADPreShow
        // already did, and then counts a view.
        if (adShowReported == false) {
            markADShow(scene, true);
        }

        adShowReported = false;

        // A previous view left neither clicked nor closed is closed first; the starting values of
        // true keep the very first call from doing this.
        if (cpClicked == false && cpClosed == false) {
            TGSDKUtil.debug("[Waring] You need to call TGSDK.reportCPClose:(\"" + scene + "\") or TGSDK.reportCPClick(\"" + scene + "\") when finished CP AD");
            reportCPClose(scene);
        }
        reportADView(null, scene, null);

        cpViewShowing = true;
        cpClicked = false;
        cpClosed = false;
    }

    // 当用户点击CPView，CP于确定CP广告已经被点击，且广告已经成功跳转则必须调用此方法
    public void reportCPClick(String scene) {

        // A click without an open view first records one through showCPView, which resets both
        // flags so the click is accepted.
        if (cpViewShowing == false) {
            TGSDKUtil.debug("[Waring] You need to call TGSDK.showCPView:(\"" + scene + "\"); when you popup CP AD");
            showCPView(scene);
        }

        cpViewShowing = false;

        if (cpClosed == true) {
            // 当广告已经关闭后，不允许调用CP广告的点击
            TGSDKUtil.debug("[Waring] You has called TGSDK.reportCPClose(\"" + scene + "\") do not call TGSDK.reportCPClick(\"" + scene + "\") at same time");
            return;
        } else {
            cpClicked = true;
        }

        // Sends nothing for a scene without config, since sendADCounter ignores a null config.
        TGSDKADConfig config = configMap.get(scene);
        sendADCounter(config, csCP_adclick, null, null);

    }

    // 当用户关闭CPView，或者点击了关闭按钮，CP必须调用这个方法以关闭CPView
    public void reportCPClose(String scene) {
        // Mirrors reportCPClick: a close without an open view records one first, and a close after
        // a click is ignored.
        if (cpViewShowing == false) {
            TGSDKUtil.debug("[Waring] You need to call TGSDK.showCPView:(\"" + scene + "\"); when you popup CP AD");
            showCPView(scene);
        }

        cpViewShowing = false;

        if (cpClicked == true) {
            // 当广告已经被点击后，不允许再调用CP广告的关闭
            TGSDKUtil.debug("[Waring] You has called TGSDK.reportCPClick(\"" + scene + "\") do not call TGSDK.reportCPClose(\"" + scene + "\") at same time");
            return;
        } else {
            cpClosed = true;
        }

        TGSDKADConfig config = configMap.get(scene);
        sendADCounter(config, csCP_adclose, null, null);
    }

    /////////////////////////////////////////////////////////
    //================================
    // AD框架的内部方法
    //================================
    /////////////////////////////////////////////////////////

    private void preloadADSDK(final Activity activity, final String sdkName, final TGSDKADConfig config) {
        // Runs on the UI thread. A CP scene uses the instance already placed in cpSdkMap; other
        // networks share one instance per name, created and initialized on first use. During a
        // repreload an existing shared instance is left alone; otherwise the instance is preloaded
        // again for this scene's config, after its cache is cleaned when that is enabled.
        final TGSDKAD tgsdkad = this;
        TGSDK.getInstance().runAtUIThread(new Runnable() {
            @Override
            public void run() {

                ITGSDKAD sdk = null;
                if (sdkName.equalsIgnoreCase("tgcpad")) {
                    sdk = tgsdkad.cpSdkMap.get(config.scene);
                } else {

                    ITGSDKAD existing = tgsdkad.sdkMap.get(sdkName);
                    if (existing != null && !tgsdkad.preloadAllowed) {
                        return;
                    }

                    sdk = tgsdkad.sdkMap.get(sdkName);
                    if (sdk == null) {
                        sdk = TGSDKADSDKFactory.sdk(activity, sdkName);
                        if (sdk != null) {
                            sdk.init(tgsdkad);
                            tgsdkad.sdkMap.put(sdkName, sdk);
                        }
                    }
                }

                if (sdk != null && config != null) {
                    sdk.setADMonitorListener(tgsdkad);
                    if (tgsdkad.enableCleanCache) {
                        sdk.cleanCache();
                    }
                    sdk.preload(activity, tgsdkad, config, tgsdkad);
                }

            }
        });
    }

    /**
     * Creates a new instance for one network after preload and preloads it for every scene whose
     * adcontent or adcontent_nowifi names it. It replaces any instance already stored under that
     * name, and does nothing before preload or when no scene names the network.
     */
    public void lazyADSDKForPreload(final Activity activity, final String sdkName) {
        if (configMap == null || configMap.isEmpty()) {
            return;
        }
        final TGSDKAD tgsdkad = this;
        TGSDK.getInstance().runAtUIThread(new Runnable() {
            @Override
            public void run() {

                ArrayList<TGSDKADConfig> sceneConfigs = new ArrayList<TGSDKADConfig>(configMap.size());
                for (String scene : configMap.keySet()) {
                    TGSDKADConfig config = configMap.get(scene);
                    if (config.adcontent != null) {
                        if (config.adcontent.containsKey(sdkName)) {
                            sceneConfigs.add(config);
                            continue;
                        }
                    }
                    if (config.adcontent_nowifi != null) {
                        if (config.adcontent_nowifi.containsKey(sdkName)) {
                            sceneConfigs.add(config);
                            continue;
                        }
                    }
                }
                if (sceneConfigs.isEmpty()) return;

                ITGSDKAD sdk = TGSDKADSDKFactory.sdk(activity, sdkName);

                tgsdkad.sdkMap.put(sdkName, sdk);
                sdk.init(tgsdkad);

                for (TGSDKADConfig config : sceneConfigs) {
                    sdk.setADMonitorListener(tgsdkad);
                    sdk.preload(activity, tgsdkad, config, tgsdkad);
                }
            }
        });
    }

    /**
     * Looks up CP plugins by scene first and then shared plugins by network name, so a network
     * name equal to a CP scene name resolves to the CP plugin.
     */
    public ITGSDKAD getADSDK(String sdkName) {
        ITGSDKAD sdk = cpSdkMap.get(sdkName);
        if (sdk == null) {
            sdk = sdkMap.get(sdkName);
        }
        return sdk;
    }

    /**
     * Probes each known SDK name through the factory and keeps the names of plugins whose
     * checkADSDK passes, joined with commas, e.g. two passing plugins a and b give "a,b".
     */
    private void installADPlugins(Activity activity) {
        StringBuffer pluginNames = new StringBuffer();
        int installed = 0;
        for (String name : ADPlatform.ADSDK_NAMES) {
            ITGSDKAD sdk = TGSDKADSDKFactory.sdk(activity, name, false);
            if (sdk != null && sdk.checkADSDK(this)) {
                if (installed != 0) {
                    pluginNames.append(",");
                }
                pluginNames.append(sdk.name());
                installed++;

            }
        }

        if (installed != 0) {
            installedPlugins = pluginNames.toString();
            TGSDKUtil.debug("Install AD Plugins : " + installedPlugins);
        }
    }

    /////////////////////////////////////////////////////////
    //================================
    // Activity Lifecycle Callback
    //================================
    /////////////////////////////////////////////////////////

    public void onPause(Activity activity) {
        // Unregistering stops connectivity broadcasts until onResume registers a new receiver;
        // errors from unregistering are ignored.
        if (connectivityReceiver != null) {
            try {
                activity.unregisterReceiver(connectivityReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            connectivityReceiver = null;
        }

        // showOrder is reset unless a show is currently between success and close.
        if (!showSucceeded) {
            showOrder = 0;
        }

        // The lifecycle fan-out takes its keys from sdkMap only; instances held only in cpSdkMap
        // are not visited.
        if (sdkMap == null || sdkMap.isEmpty())  return;
        for (String platformId : sdkMap.keySet()) {
            ITGSDKAD sdk = getADSDK(platformId);
            if (sdk != null) {
                sdk.onPause(activity);
            }
        }
    }

    public void onResume(Activity activity) {
        // Registered here and from the constructor, so connectivity changes are watched from setup
        // on while the activity is resumed.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver(activity);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            activity.registerReceiver(connectivityReceiver, intentFilter);
        }
        if (sdkMap == null || sdkMap.isEmpty())  return;
        for (String platformId : sdkMap.keySet()) {
            ITGSDKAD sdk = getADSDK(platformId);
            if (sdk != null) {
                sdk.onResume(activity);
            }
        }
    }

    public void onStart(Activity activity) {
        if (sdkMap == null || sdkMap.isEmpty())  return;
        for (String platformId : sdkMap.keySet()) {
            ITGSDKAD sdk = getADSDK(platformId);
            if (sdk != null) {
                sdk.onStart(activity);
            }
        }
    }

    public void onStop(Activity activity) {
        if (sdkMap == null || sdkMap.isEmpty())  return;
        for (String platformId : sdkMap.keySet()) {
            ITGSDKAD sdk = getADSDK(platformId);
            if (sdk != null) {
                sdk.onStop(activity);
            }
        }
    }

    public void onDestroy(Activity activity) {
        if (sdkMap == null || sdkMap.isEmpty())  return;
        for (String platformId : sdkMap.keySet()) {
            ITGSDKAD sdk = getADSDK(platformId);
            if (sdk != null) {
                // Each plugin's cache is cleaned before the plugin is destroyed when
                // enableCleanCache is set.
                if (enableCleanCache) {
                    sdk.cleanCache();
                }
                sdk.onDestroy(activity);
            }
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (sdkMap == null || sdkMap.isEmpty())  return;
        for (String platformId : sdkMap.keySet()) {
            ITGSDKAD sdk = getADSDK(platformId);
            if (sdk != null) {
                sdk.onActivityResult(activity, requestCode, resultCode, data);
            }
        }
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (sdkMap == null || sdkMap.isEmpty())  return;
        for (String platformId : sdkMap.keySet()) {
            ITGSDKAD sdk = getADSDK(platformId);
            if (sdk != null) {
                sdk.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Acts only on a change away from the stored value 2: it runs a deferred preload if one is
     * pending and none has run or is running, and otherwise asks every shared plugin to reload.
     * The stored value is updated on every broadcast.
     */
    final class ConnectivityReceiver extends BroadcastReceiver {
        private Activity activity = null;
        private TGSDKAD ad = TGSDKAD.this;

        public ConnectivityReceiver(Activity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int curState = TGSDK.isWIFI();
            if (curState != ad.wifiState && ad.wifiState == 2) {
                if (ad.preloadPending && !ad.preloaded && !ad.preloading) {
                    ad.preload(activity, ad.preloadListener);
                } else {
                    for (String platformId : ad.sdkMap.keySet()) {
                        ITGSDKAD sdk = ad.sdkMap.get(platformId);
                        // Passes the single instance, which is this receiver's outer object once
                        // setup has run.
                        sdk.reloadAd(activity, TGSDKAD.getInstance());
                    }
                }
            }
            ad.wifiState = curState;
        }
    }

    //==========
    // 记录每个cp的调用次数，并存储
    //==========

    private SharedPreferences prefs = null;

    /**
     * Loads counts from the JSON object stored under TGCPADCount, mapping scene to number; a
     * missing or empty string leaves cpCounts null, and a parse error keeps the entries read so
     * far.
     */
    private void loadCPCounts() {
        if (prefs == null) return;

        String str = prefs.getString("TGCPADCount", null);
        if (str == null || str.length() == 0) {
            return;
        }

        if (cpCounts == null) {
            cpCounts = new HashMap<String, Long>();
        }

        JSONObject json = null;

        try {
            json = new JSONObject(str);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                long value = json.getLong(key);
                cpCounts.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the whole map back as one JSON string and commits synchronously; an empty map is not
     * written, so the stored string keeps its last contents.
     */
    private void saveCPCounts() {
        if (cpCounts == null || cpCounts.isEmpty() || prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            JSONObject json = null;
            try {
                json = new JSONObject();
                for (String key : cpCounts.keySet()) {
                    json.put(key, cpCounts.get(key));
                }
                editor.putString("TGCPADCount", json.toString());
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /***
     * Add a counter to TGCP，and return now value
     */
    public long countTGCPAD(String scene) {
        // Increments and saves the scene's count, starting at 1 for a new scene, e.g. a stored 4
        // becomes 5 and 5 is returned.
        if (cpCounts == null) {
            cpCounts = new HashMap<String, Long>();
        }
        long count = 0;
        Long storedCount = cpCounts.get(scene);
        if (storedCount == null) {
            count = 1L;
            cpCounts.put(scene, count);
            saveCPCounts();
        } else {
            cpCounts.put(scene, storedCount + 1);
            saveCPCounts();
            count = storedCount + 1;
        }
        return count;
    }

    /***
     * Set TGCP count to specify value
     *
     * @param scene
     * @param count
     */
    public void setTGCPADCount(String scene, long count) {
        // A count of 0 is ignored, so this cannot reset a scene; any other value, negatives
        // included, is stored and saved.
        if (0 == count) return;
        if (cpCounts == null) {
            cpCounts = new HashMap<String, Long>();
        }
        cpCounts.put(scene, count);
        saveCPCounts();
    }

    /***
     * Get TGCP count
     */
    public long getTGCPADCount(String scene) {
        // Returns 0 for an unknown scene or when nothing has been counted.
        long count = 0;
        if (cpCounts == null || cpCounts.isEmpty()) {
            return 0;
        }
        Long storedCount = cpCounts.get(scene);
        count = (storedCount == null) ? 0 : storedCount;

        return count;
    }

    // ad config

    public Object parameterFromScene(String scene, String key) {
        // Returns the raw value from the scene's params_value map, or null when configMap, the
        // scene, its map or the key is missing.
        Object obj = null;
        if (configMap != null) {
            TGSDKADConfig config = configMap.get(scene);
            if (config != null) {
                if (config.params_value != null) {
                    obj = config.params_value.get(key);
                }
            }
        }
        return obj;
    }

    /**
     * Changed only by addSGPromoConfigForOffline from enable_clean_cache, and read by preloadADSDK
     * and onDestroy.
     */
    private boolean enableCleanCache = true;

}
