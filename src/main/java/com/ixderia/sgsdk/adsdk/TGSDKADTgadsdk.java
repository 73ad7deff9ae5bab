/*
 * Adapts the TGADSDK video library to the ITGSDKAD plugin contract. For the video or award ad
 * types, preload initializes the library once with the appid and an optional adxurl from the promo
 * settings, then starts a video preload. couldShow and show act on the shared TGADSDK instance
 * obtained there. Library events arrive on an inner TGADSDKListener, which forwards them to
 * whichever host listeners are set at that moment.
 */
package com.ixderia.sgsdk.adsdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADMonitorListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGRewardVideoADListener;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig;
import com.yomob.tgsdklib.TGADSDK;
import com.yomob.tgsdklib.TGADSDKListener;

class TGSDKADTgadsdk extends TGSDKADTgadsdkVersion {

	/**
	 * Null until preload initializes the library. couldShow treats null as not showable.
	 */
	private TGADSDK tgadsdk;
	/**
	 * Set before initialize, so every later preload call skips initialization.
	 */
	private boolean initStarted = false;
	/**
	 * The ad and reward setters assign directly, so null clears them. The monitor setter ignores
	 * null.
	 */
	private ITGADListener listener;
	private ITGPreloadListener preloadListener;
	private ITGRewardVideoADListener rewardAdListener;
	private ITGADMonitorListener monitorListener;
	/**
	 * Preload success, will-load and loading progress are only logged. Load, show, click, close,
	 * completion and error events go to the host listeners.
	 */
	private TGADSDKListener tgadsdkListener = new TGADSDKListener() {

		@Override
		public void preloadSuccess() {
			TGSDKUtil.debug("TGADSDK preloadSuccess");
		}

		@Override
		public void adWillLoad() {
			TGSDKUtil.debug("TGADSDK adWillLoad");
		}

		@Override
		public void adIsLoading(double progress) {
			TGSDKUtil.debug("TGADSDK adIsLoading : " + progress);
		}

		@Override
		public void adDidLoad() {
			TGSDKUtil.debug("TGADSDK adDidLoad");
			if(null != preloadListener) {
				preloadListener.onVideoADLoaded(TGSDKADTgadsdk.this.name());
			}
		}

		@Override
		public void adWillShow() {
			TGSDKUtil.debug("TGADSDK adWillShow");
			if(null != listener) {
				listener.onShowSuccess(TGSDKADTgadsdk.this.name());
			}
		}

		@Override
		public void adVideoCompleted() {
			// A completed video counts as both complete and rewarded. Nothing in this class
			// reports a reward failure.
			TGSDKUtil.debug("TGADSDK adVideoCompleted");
			if(null != listener) {
				listener.onADComplete(TGSDKADTgadsdk.this.name());
			}
			if(null != rewardAdListener) {
				rewardAdListener.onADAwardSuccess(TGSDKADTgadsdk.this.name());
			}
		}

		// Video clicks and web clicks both map to onADClick.
		@Override
		public void videoDidClick() {
			TGSDKUtil.debug("TGADSDK videoDidClick");
			if(null != listener) {
				listener.onADClick(TGSDKADTgadsdk.this.name());
			}
		}

		@Override
		public void webDidClick() {
			TGSDKUtil.debug("TGADSDK webDidClick");
			if(null != listener) {
				listener.onADClick(TGSDKADTgadsdk.this.name());
			}
		}

		@Override
		public void adDidClosed() {
			TGSDKUtil.debug("TGADSDK adDidClosed");
			if(null != listener) {
				listener.onADClose(TGSDKADTgadsdk.this.name());
			}
		}

		// Data errors reach the monitor as fetch failures. adError below reaches the ad listener
		// as a show failure.
		@Override
		public void dataError(String msg) {
			TGSDKUtil.debug("TGADSDK dataError : " + msg);
			if(null != monitorListener) {
				monitorListener.onADFetchFailed(TGSDKADTgadsdk.this.name(), msg);
			}
		}

		@Override
		public void adError(String msg) {
			TGSDKUtil.debug("TGADSDK adError : " + msg);
			if(null != listener) {
				listener.onShowFailed(TGSDKADTgadsdk.this.name(), msg);
			}
		}

	};

	@Override
	public void init(TGSDKAD adSDK) {

	}

	@Override
	public boolean checkParams(TGSDKAD adInstance) {
		// The activity checks run first, so the appid warning appears only when both activities
		// are present.
		return checkADSDK(adInstance) && TGSDKADSDKFactory.checkADSDKParams(name(), "appid");
	}

	@Override
	public boolean checkADSDK(TGSDKAD adInstance) {
		// Both library activities must be declared in the manifest and loadable.
		return TGSDKADSDKFactory.checkADSDKActivity(name(), "com.yomob.tgsdklib.TGVideoActivity") &&
				TGSDKADSDKFactory.checkADSDKActivity(name(), "com.yomob.tgsdklib.TGWebActivity");
	}

	@Override
	public String name() {
		return "tgadsdk";
	}

	@Override
	public String platformId() {
		return ADPlatform.PLATFORM_TGADSDK;
	}

	@Override
	public void preload(Activity activity, TGSDKAD adInstance, TGSDKADConfig adconfig, ITGPreloadListener listener) {
		if(listener != null) {
			this.preloadListener = listener;
		}

		// Other ad types neither set the guard nor initialize, so a later video or award preload
		// can still start the library.
		switch (adconfig.type) {
			case TGAdType3rdVideo:
			case TGAdType3rdAward:
				if(!initStarted) {
					initStarted = true;
					String adxUrl = adInstance.getFromSGPROMO("adxurl");
					// A missing or empty adxurl falls back to a built-in endpoint.
					if(TextUtils.isEmpty(adxUrl)) {
						adxUrl = "https://adxapi.example/adx/adsense/video";
					}

					TGADSDK.initialize(activity, adInstance.getFromSGPROMO("appid"), adxUrl, tgadsdkListener);
					// The shared instance is fetched after initialize and kept for couldShow and
					// show.
					tgadsdk = TGADSDK.sharedInstance();
					tgadsdk.preloadVideoAD();
				}
				break;
		}
	}

	@Override
	public void reloadAd(Activity activity, TGSDKAD adInstance) {}

	@Override
	public boolean couldShow(TGSDKADConfig config) {
		boolean show = false;
		switch (config.type) {
			case TGAdType3rdVideo:
			case TGAdType3rdAward:
				if(null != tgadsdk) {
					show = tgadsdk.couldShowVideoAD();
				}
				break;
			default:
				TGSDKUtil.warning(name() + " not support [" + config.scene + "] AD type");
				break;
		}
		return show;
	}

	@Override
	public void setADListener(ITGADListener listener) {
		this.listener = listener;
	}

	@Override
	public void setRewardVideoADListener(ITGRewardVideoADListener listener) {
		this.rewardAdListener = listener;
	}

	@Override
	public void setADMonitorListener(ITGADMonitorListener listener) {
		if(listener != null) {
			this.monitorListener = listener;
		}
	}

	@Override
	public void show(Activity activity, TGSDKAD adInstance, TGSDKADConfig config) {
		// Only the video and award types are shown. This requires preload to have set tgadsdk.
		// Results come back through the inner listener, not a return value.
		switch (config.type) {
			case TGAdType3rdVideo:
			case TGAdType3rdAward:
				tgadsdk.showVideoAD();
				break;
			default:
				break;
		}
	}

	@Override
	public void back(Activity activity) {}

	@Override
	public void onStart(Activity activity) {}

	@Override
	public void onStop(Activity activity) {}

	@Override
	public void onPause(Activity activity) {}

	@Override
	public void onResume(Activity activity) {}

	@Override
	public void onDestroy(Activity activity) {}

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

}
