/*
 * Adapts the Oneway video SDK to the ITGSDKAD plugin contract. It turns Oneway listener callbacks
 * into the host's preload, show, reward and monitor listener calls. preload must run before show:
 * it initializes Oneway once, passes this object as the Oneway listener, and records the placement
 * id that couldShow and show later use. The setters fill the listener fields, and the Oneway
 * callbacks read them, so callbacks that arrive before a listener is registered are only logged.
 * init, reloadAd and the lifecycle hooks do nothing here.
 */
package com.ixderia.sgsdk.adsdk;

import android.app.Activity;
import android.content.Intent;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADMonitorListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGRewardVideoADListener;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig;

import mobi.oneway.sdk.OnewaySdk;
import mobi.oneway.sdk.OnewaySdkError;
import mobi.oneway.sdk.OnewaySdkListener;
import mobi.oneway.sdk.OnewayVideoFinishType;

/**
 * Serves both as the plugin instance and as the OnewaySdkListener given to OnewaySdk.init, so the
 * Oneway callbacks land on this same object.
 */
public final class TGSDKADOneway extends TGSDKADOnewayVersion implements OnewaySdkListener {

	/**
	 * Host listeners. Each setter ignores null, so passing null later keeps the earlier listener.
	 */
	private ITGADListener adListener = null;
	private ITGPreloadListener preloadListener = null;
	private ITGRewardVideoADListener rewardAdListener = null;
	private ITGADMonitorListener monitorListener = null;

	/**
	 * Set only by preload, on the call that starts Oneway initialization. It stays null until then
	 * and is the id passed to isPlacementAdPlayable and showAdVideo.
	 */
	private String placementid;

	@Override
	public void init(TGSDKAD adSDK) {

	}

	@Override
	public boolean checkParams(TGSDKAD adInstance) {
		// Needs both Oneway ids in the SDK config and the Oneway show activity in the manifest.
		// The && stops at the first failing check, so only that check's warning is logged.
		return TGSDKADSDKFactory.checkADSDKParams(name(), "OneWayPublishId") &&
				TGSDKADSDKFactory.checkADSDKParams(name(), "OneWayPlacementId") &&
				checkADSDK(adInstance);
	}

	@Override
	public boolean checkADSDK(TGSDKAD adInstance) {
		return TGSDKADSDKFactory.checkADSDKActivity(name(), "mobi.oneway.sdk.AdShowActivity");
	}

	@Override
	public String name() {
		return "oneway";
	}

	@Override
	public String platformId() {
		return ADPlatform.PLATFORM_ONEWAY;
	}

	@Override
	public void preload(Activity activity, TGSDKAD adInstance, TGSDKADConfig adconfig, ITGPreloadListener listener) {
		if(listener != null) {
			this.preloadListener = listener;
		}

		// Guarded by OnewaySdk.isInited. If Oneway is already initialized when preload runs, the
		// ids are not read and placementid keeps its current value.
		if(!OnewaySdk.isInited()) {
			String publishid = adInstance.getFromSGPROMO("OneWayPublishId");
			placementid = adInstance.getFromSGPROMO("OneWayPlacementId");
			// Hands over this as the listener and the host's debugEnv flag as the last argument.
			OnewaySdk.init(activity, publishid, this, TGSDK.getInstance().debugEnv);
		}
	}

	@Override
	public void reloadAd(Activity activity, TGSDKAD adInstance) {

	}

	@Override
	public boolean couldShow(TGSDKADConfig config) {
		boolean show = false;
		// Only the third-party video and award types are served. Any other type logs a warning and
		// reports false.
		switch (config.type) {
			case TGAdType3rdVideo:
			case TGAdType3rdAward:
				show = OnewaySdk.isPlacementAdPlayable(placementid);
				break;
			default:
				TGSDKUtil.warning(name() + " not support [" + config.scene + "] AD type");
				break;
		}
		return show;
	}

	@Override
	public void setADListener(ITGADListener listener) {
		if(listener != null) {
			adListener = listener;
		}
	}

	@Override
	public void setRewardVideoADListener(ITGRewardVideoADListener listener) {
		if(listener != null) {
			rewardAdListener = listener;
		}
	}

	@Override
	public void setADMonitorListener(ITGADMonitorListener listener) {
		if(listener != null) {
			monitorListener = listener;
		}
	}

	@Override
	public void show(Activity activity, TGSDKAD adInstance, TGSDKADConfig adconfig) {
		// When couldShow is false, the host gets onShowFailed at once rather than through a Oneway
		// callback.
		if(couldShow(adconfig)) {
			OnewaySdk.showAdVideo(activity, placementid);
		} else {
			if(adListener != null) {
				adListener.onShowFailed(name(), "couldShow return false");
			}
		}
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

	}

	@Override
	public void onResume(Activity activity) {

	}

	@Override
	public void onDestroy(Activity activity) {

	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

	}

	@Override
	public void cleanCache() {
		TGSDKUtil.debug(name() + " not support cleanCache");
	}

	@Override
	public void onAdReady(String placementId) {
		// The preload listener is told a video loaded whatever placement id Oneway reports.
		TGSDKUtil.debug("OneWay onAdReady: " + placementId);
		if(preloadListener != null) {
			preloadListener.onVideoADLoaded(name());
		}
	}

	@Override
	public void onAdStart(String placementId) {
		// onAdStart is what the host sees as a successful show.
		TGSDKUtil.debug("OneWay onAdStart: " + placementId);
		if(adListener != null) {
			adListener.onShowSuccess(name());
		}
	}

	@Override
	public void onAdFinish(String placementId, OnewayVideoFinishType type) {
		// Example: SKIPPED gives onADSkip, then onADAwardFailed(name, "SKIPPED"), then onADClose.
		// COMPLETED gives onADComplete, onADAwardSuccess and onADClose. A type outside the three
		// cases keeps the reason "unknow".
		String reason = "unknow";
		boolean isComplete = false;
		switch (type) {
			case COMPLETED:
				isComplete = true;
				TGSDKUtil.debug("OneWay onAdFinish: " + placementId + ", COMPLETED");
				if(adListener != null) {
					adListener.onADComplete(name());
				}
				break;
			case SKIPPED:
				reason = "SKIPPED";
				TGSDKUtil.debug("OneWay onAdFinish: " + placementId + ", SKIPPED");
				if(monitorListener != null) {
					monitorListener.onADSkip(name());
				}
				break;
			case ERROR:
				reason = "ERROR";
				TGSDKUtil.debug("OneWay onAdFinish: " + placementId + ", ERROR");
				break;
		}
		if(rewardAdListener != null) {
			if(isComplete) {
				rewardAdListener.onADAwardSuccess(name());
			} else {
				rewardAdListener.onADAwardFailed(name(), reason);
			}
		}
		// Each finish ends with onADClose, whatever its type.
		if(adListener != null) {
			adListener.onADClose(name());
		}
	}

	@Override
	public void onSdkError(OnewaySdkError error, String message) {
		// Maps the Oneway error to its name for logging and for the monitor's onADFetchFailed. A
		// value outside the listed cases is reported as "unknow".
		String err = "unknow";
		switch (error) {
			case NOT_INITIALIZED:
				err = "NOT_INITIALIZED";
				break;
			case INITIALIZE_FAILED:
				err = "INITIALIZE_FAILED";
				break;
			case INVALID_ARGUMENT:
				err = "INVALID_ARGUMENT";
				break;
			case VIDEO_PLAYER_ERROR:
				err = "VIDEO_PLAYER_ERROR";
				break;
			case INIT_SANITY_CHECK_FAIL:
				err = "INIT_SANITY_CHECK_FAIL";
				break;
			case AD_BLOCKER_DETECTED:
				err = "AD_BLOCKER_DETECTED";
				break;
			case FILE_IO_ERROR:
				err = "FILE_IO_ERROR";
				break;
			case DEVICE_ID_ERROR:
				err = "DEVICE_ID_ERROR";
				break;
			// SHOW_ERROR alone also reaches the ad listener, so that error is reported both as a
			// show failure and as a fetch failure.
			case SHOW_ERROR:
				err = "SHOW_ERROR";
				if(adListener != null) {
					adListener.onShowFailed(name(), err);
				}
				break;
			case INTERNAL_ERROR:
				err = "INTERNAL_ERROR";
				break;
			case CAMPAIGN_NO_FILL:
				err = "CAMPAIGN_NO_FILL";
				break;
		}
		TGSDKUtil.debug("OneWay onSdkError: " + err);
		if(monitorListener != null) {
			monitorListener.onADFetchFailed(name(), err);
		}
	}

}
