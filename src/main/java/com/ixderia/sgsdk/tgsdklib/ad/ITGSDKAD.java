/*
 * Contract for an ad network plugin: its identity (name, platformId, version), preloading and
 * readiness checks, show, listener setters, and forwarded Activity lifecycle calls. In
 * TGSDKADTgcpad, preload hands the plugin its scene config and later calls depend on that config.
 * couldShow decides whether show displays anything. show reports its outcome only through a
 * listener already set with setADListener, so events that happen before a listener is set are not
 * delivered.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

import android.app.Activity;
import android.content.Intent;

/**
 * An ad network plugin, created by name through TGSDKADSDKFactory.
 */
public interface ITGSDKAD {
    void init(TGSDKAD adInstance);

    boolean checkParams(TGSDKAD adInstance);

    boolean checkADSDK(TGSDKAD adInstance);

    String name();

    String platformId();

    String version();

    void preload(Activity activity, TGSDKAD adInstance, TGSDKADConfig adconfig, ITGPreloadListener listener);

    void reloadAd(Activity activity, TGSDKAD adInstance);

    boolean couldShow(TGSDKADConfig config);

    void setADListener(ITGADListener listener);

    void setRewardVideoADListener(ITGRewardVideoADListener listener);

    void setADMonitorListener(ITGADMonitorListener listener);

    void show(Activity activity, TGSDKAD adInstance, TGSDKADConfig config);

    void back(Activity activity);

    void onStart(Activity activity);

    void onStop(Activity activity);

    void onPause(Activity activity);

    void onResume(Activity activity);

    void onDestroy(Activity activity);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void cleanCache();
}
