/*
 * Adapts the Centrixlink video SDK to the TGSDK ad interface. The first preload starts the shared
 * Centrixlink instance with the app id and secret key from the promo config and registers
 * eventListener. Show requests work only after that step, since the centrixlink field stays null
 * until then. SDK events arrive through eventListener and are forwarded to the preload, ad and
 * reward listeners stored by the setters. Pause and resume are passed on to the SDK, and onDestroy
 * unregisters the listener.
 */
package com.ixderia.sgsdk.adsdk;

import android.app.Activity;
import android.content.Intent;

import com.centrixlink.SDK.Centrixlink;
import com.centrixlink.SDK.CentrixlinkVideoADListener;
import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADMonitorListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGRewardVideoADListener;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig;

import java.util.Iterator;
import java.util.Map;

public class TGSDKADCentrixlink extends TGSDKADCentrixlinkVersion {

    @Override
    public boolean checkParams(TGSDKAD tgSdkAD) {
        boolean result = true;
        // Both config keys must pass before the activity check runs; && skips the later checks
        // after the first failure.
        result = result && TGSDKADSDKFactory.checkADSDKParams(name(), "CentrixlinkAppID");
        result = result && TGSDKADSDKFactory.checkADSDKParams(name(), "CentrixlinkSecretKey");
        result = result && checkADSDK(tgSdkAD);
        return result;
    }

    @Override
    public boolean checkADSDK(TGSDKAD tgSdkAd) {
        boolean result = true;
        // Fails unless the SDK's FullScreenADActivity passes the factory's activity check, which
        // also makes checkParams fail.
        result = result && TGSDKADSDKFactory.checkADSDKActivity(name(), "com.centrixlink.SDK.FullScreenADActivity");
        return result;
    }

    @Override
    public String name() {
        // Passed as the source name in every listener callback.
        return "centrixlink";
    }

    @Override
    public String platformId() {
        return ADPlatform.PLATFORM_CENTRIXLINK;
    }

    /**
     * Makes SDK startup run once per adapter instance.
     */
    private boolean hasInited = false;
    private Centrixlink centrixlink;
    private ITGADListener listener = null;
    private ITGPreloadListener preloadListener = null;
    private ITGRewardVideoADListener rewardAdListener = null;
    private ITGADMonitorListener monitorListener = null;

    /**
     * Deliberately empty; all setup waits for the first preload.
     */
    @Override
    public void init(TGSDKAD tgSdkAd){
    }

    @Override
    public void preload(Activity activity, TGSDKAD tgSdkAD, TGSDKADConfig config, ITGPreloadListener listener) {
        // A null listener keeps the previously stored one.
        if (listener != null) {
            preloadListener = listener;
        }
        if(!hasInited){
            // The flag is set before the SDK starts, so later preload calls only replace the
            // preload listener.
            hasInited = true;
            centrixlink = Centrixlink.sharedInstance();
            centrixlink.setDebugEnable(TGSDK.getInstance().debugEnv);
            String centrixlinkAppID = tgSdkAD.getFromSGPROMO("CentrixlinkAppID");
            String centrixlinkSecretKey = tgSdkAD.getFromSGPROMO("CentrixlinkSecretKey");
            centrixlink.startWithAppID(activity,centrixlinkAppID,centrixlinkSecretKey);
            // Registered only after centrixlink is assigned, so the callbacks below can rely on
            // the field being non-null.
            centrixlink.addEventListeners(eventListener);
        }
    }

    @Override
    public void reloadAd(Activity activity, TGSDKAD tgSdkAD) {
    }

    @Override
    public boolean couldShow(TGSDKADConfig config) {
        boolean result = false;
        // Supports only the third-party award and video types; before preload the field is null
        // and the result stays false, and other types log a warning naming the scene.
        switch (config.type) {
            case TGAdType3rdAward:
            case TGAdType3rdVideo:
                if (centrixlink != null) {
                    result = centrixlink.hasPreloadAD();
                }
                break;
            default:
                TGSDKUtil.warning(name() + " not support [" + config.scene + "] AD type");
                break;
        }
        return result;
    }

    @Override
    public void setADListener(ITGADListener adListener) {
        // Null is ignored, so a listener cannot be cleared by passing null.
        if (adListener != null) {
            listener = adListener;
        }
    }

    @Override
    public void setRewardVideoADListener(ITGRewardVideoADListener rewardVideoListener) {
        if (rewardVideoListener != null) {
            rewardAdListener = rewardVideoListener;
        }
    }

    @Override
    public void setADMonitorListener(ITGADMonitorListener listener) {
        if (listener != null) {
            monitorListener = listener;
        }
    }

    @Override
    public void show(Activity activity, TGSDKAD tgSdkAD, TGSDKADConfig config) {
        // When couldShow is false the listener gets onShowFailed; a successful show is reported
        // later by centrixLinkVideoADWillShow, not here.
        if (couldShow(config)) {
            switch (config.type) {
                case TGAdType3rdAward:
                case TGAdType3rdVideo:
                    if (centrixlink != null) {
                        centrixlink.playAD(activity);
                    }
                    break;
                default:
                    break;
            }
        }else {
            if (listener != null) {
                listener.onShowFailed(name(), "couldShow return false");
            }
        }
    }

    @Override
    public void cleanCache() {
        TGSDKUtil.debug(name() + " not support cleanCache");
    }

    @Override
    public void back(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
    }
    @Override
    public void onStop(Activity activity) {
    }
    @Override
    public void onPause(Activity activity) {
        // Uses sharedInstance instead of the field, so forwarding works even before preload has
        // assigned centrixlink.
        Centrixlink.sharedInstance().onPause();

    }
    @Override
    public void onResume(Activity activity){
        Centrixlink.sharedInstance().onResume();
    }

    @Override
    public void onDestroy(Activity activity){
        Centrixlink centrixlink = Centrixlink.sharedInstance();
        // Removes the same eventListener instance that preload registered.
        centrixlink.removeEventListeners(eventListener);
        centrixlink.setDebugCallBack(null);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    private CentrixlinkVideoADListener eventListener = new CentrixlinkVideoADListener(){
        @Override
        public void centrixLinkHasPreloadAD(boolean hasAD) {
            TGSDKUtil.debug("CentrixLink centrixLinkHasPreloadAD");
            // A preload result with hasAD false produces no callback at all.
            if (preloadListener != null) {
                if (hasAD) {
                    preloadListener.onVideoADLoaded(name());
                }
            }
        }

        @Override
        public void centrixLinkVideoADWillShow(Map resultMap) {
            TGSDKUtil.debug("CentrixLink centrixLinkVideoADWillShow");
            if (listener != null) {
                listener.onShowSuccess(name());
            }
        }

        @Override
        public void centrixLinkVideoADDidShow(Map map) {
            TGSDKUtil.debug("CentrixLink centrixLinkVideoADDidShow");
        }

        @Override
        public void centrixLinkVideoADClose(Map map) {
            // Each close reports the reward first, then complete and close, in that order;
            // afterwards, if another ad is already preloaded, the preload listener is told right
            // away.
            TGSDKUtil.debug("CentrixLink centrixLinkVideoADClose");
            if (rewardAdListener != null) {
                rewardAdListener.onADAwardSuccess(name());
            }
            if(listener != null){
                listener.onADComplete(name());
                listener.onADClose(name());
            }

            if (preloadListener != null) {
                if (centrixlink.hasPreloadAD()) {
                    preloadListener.onVideoADLoaded(name());
                }
            }
        }

        @Override
        public void centrixLinkVideoADShowFail(Map errorInfo) {
            // A map {code=5} yields "CentrixLink centrixLinkVideoADShowFail: {code : 5}", with
            // entries appended without a separator; a null or empty map leaves just the prefix.
            StringBuffer errBuf = new StringBuffer("CentrixLink centrixLinkVideoADShowFail: ");
            if (errorInfo != null && !errorInfo.isEmpty()) {
                errBuf.append("{");
                Iterator itr = errorInfo.keySet().iterator();
                while (itr.hasNext()) {
                    Object key = itr.next();
                    errBuf.append(String.valueOf(key));
                    errBuf.append(" : ");
                    errBuf.append(String.valueOf(errorInfo.get(key)));
                }
                errBuf.append("}");
            }
            String err = errBuf.toString();
            TGSDKUtil.warning(err);
            if (listener != null) {
                listener.onShowFailed(name(), err);
            }
        }

        @Override
        public void centrixLinkVideoADAction(Map map) {
            // The SDK's action event is reported to TGSDK as a click.
            TGSDKUtil.debug("CentrixLink centrixLinkVideoADAction");
            if (listener != null) {
                listener.onADClick(name());
            }
        }
    };
}
