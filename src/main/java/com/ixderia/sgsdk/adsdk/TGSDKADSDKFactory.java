/*
 * Creates ad platform plugins by reflection and returns a placeholder plugin when one cannot be
 * loaded or fails its checks. sdk builds a class name in this package from the platform name and
 * instantiates it. Unless told not to, it then runs the plugin's checkParams. A missing class, a
 * failed instantiation or failed checks yield the cached placeholder for that name. The
 * placeholder reports nothing as showable and answers show with onShowFailed when an ad listener
 * is set. Plugins call the static checkADSDKParams and checkADSDKActivity helpers from their own
 * checkParams.
 */
package com.ixderia.sgsdk.adsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADMonitorListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGRewardVideoADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig;

import java.util.HashMap;

public class TGSDKADSDKFactory implements ITGSDKAD {

	/**
	 * Holds one placeholder per platform name. getNullSDK creates both the map and its entries on
	 * first use.
	 */
	private static HashMap<String, TGSDKADSDKFactory> nullSDKMap = null;
	/**
	 * Caches the class simple name built for each platform name. Keys are the names as given, so
	 * "Oneway" and "oneway" are cached separately.
	 */
	private static HashMap<String, String> sdkNameCache = new HashMap<String, String>();

	/**
	 * Kept when the constructor receives null or an empty name.
	 */
	private String myName = "NullSDK";
	private ITGADListener adListener = null;
	private ITGADMonitorListener monitorListener = null;

	private TGSDKADSDKFactory(String name) {
		if(name != null && name.length() > 0) {
			this.myName = name;
		}
	}

	/**
	 * Repeat calls with the same name return the same instance, so listeners set on a placeholder
	 * persist between lookups.
	 */
	private static TGSDKADSDKFactory getNullSDK(String name) {
		if(nullSDKMap == null || !nullSDKMap.containsKey(name)) {
			if(nullSDKMap == null) {
				nullSDKMap = new HashMap<String, TGSDKADSDKFactory>();
			}
			nullSDKMap.put(name, new TGSDKADSDKFactory(name));
		}
		return nullSDKMap.get(name);
	}

	@Override
	public void init(TGSDKAD adInstance) {

	}

	@Override
	public boolean checkParams(TGSDKAD adInstance) {
		return false;
	}

	@Override
	public boolean checkADSDK(TGSDKAD adInstance) {
		return false;
	}

	@Override
	public String name() {
		return myName;
	}

	@Override
	public String platformId() {
		return "-1";
	}

	@Override
	public String version() {
		return "1.6.7";
	}

	@Override
	public void preload(Activity activity, TGSDKAD adInstance, TGSDKADConfig adconfig, ITGPreloadListener listener) {
		TGSDKUtil.warning(name() + " AD Plugin not found");
	}

	@Override
	public void reloadAd(Activity activity, TGSDKAD adInstance) {}

	@Override
	public boolean couldShow(TGSDKADConfig config) {
		return false;
	}

	@Override
	public void setADListener(ITGADListener listener) {
		if(listener != null) {
			adListener = listener;
		}
	}

	@Override
	public void setRewardVideoADListener(ITGRewardVideoADListener listener) {}

	@Override
	public void setADMonitorListener(ITGADMonitorListener listener) {
		if(listener != null) {
			monitorListener = listener;
		}
	}

	@Override
	public void show(Activity activity, TGSDKAD adInstance, TGSDKADConfig config) {
		if(adListener != null) {
			adListener.onShowFailed(name(), "AD Plugin not found");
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
	public void cleanCache() {}

	/**
	 * Lowercases the name, capitalizes its first letter and prefixes TGSDKAD. Both "ONEWAY" and
	 * "oneway" become TGSDKADOneway. An empty name throws from charAt(0).
	 */
	private static String sdkname2classname(String name) {

		String classname = sdkNameCache.get(name);
		if(classname == null) {
			String lowerName = name.toLowerCase();
			classname = "TGSDKAD" + Character.toUpperCase(lowerName.charAt(0)) + lowerName.substring(1);
			sdkNameCache.put(name, classname);
		}
		return classname;
	}

	/**
	 * True when the SDK config holds a non-empty value for param. Otherwise it logs a warning
	 * naming the platform and the key.
	 */
	public static boolean checkADSDKParams(String name, String param) {
		String str = TGSDK.getSDKConfig(param);

		if(str != null && str.length() != 0)
			return true;
		else {
			TGSDKUtil.warning(name + " " + param + " not found, " + name + " can not work");
			return false;
		}
	}

	/**
	 * Scans the app's declared activities for classname, comparing case-insensitively, and also
	 * requires this class loader to load that class. A failed package lookup or an unloadable
	 * class returns false without the warning. An activity absent from the manifest logs the
	 * warning and returns false.
	 */
	public static boolean checkADSDKActivity(String name, String classname) {

		PackageManager pm = TGSDK.getInstance().getPackageManager();
		ClassLoader classLoader = TGSDKADSDKFactory.class.getClassLoader();
		boolean declared = false;

		try {
			PackageInfo pInfo = pm.getPackageInfo(TGSDK.getInstance().bundleID, PackageManager.GET_ACTIVITIES);
			ActivityInfo[] aInfos = pInfo.activities;
			if(aInfos != null && aInfos.length > 0) {
				for(ActivityInfo aInfo : aInfos) {
					if(aInfo.name.equalsIgnoreCase(classname)) {
						declared = true;
						classLoader.loadClass(classname);
						break;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
			return false;
		}
		if(!declared) {
			TGSDKUtil.warning(name + " Activity[ " + classname + " ] not found, " + name + " can not work");
		}
		return declared;
	}

	public static ITGSDKAD sdk(Activity activity, String sdkname, boolean checkParams) {
		// Plugins are looked up by class name in this package
		String classname = "com.ixderia.sgsdk.adsdk." + sdkname2classname(sdkname);

		ClassLoader classLoader = TGSDKADSDKFactory.class.getClassLoader();
		ITGSDKAD sdk = null;

		try {
			Class<?> cl = classLoader.loadClass(classname);
			sdk = (ITGSDKAD) cl.newInstance();
			// With checkParams false, the plugin is returned without validation. checkParams
			// receives the shared TGSDKAD instance, not the activity.
			if(checkParams) {
				if(!sdk.checkParams(TGSDKAD.getInstance())) {
					sdk = getNullSDK(sdkname);
				}
			}
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			sdk = getNullSDK(sdkname);
		}
		return sdk;
	}

	/**
	 * Shorthand that always validates the plugin's settings.
	 */
	public static ITGSDKAD sdk(Activity activity, String sdkname) {
		return sdk(activity, sdkname, true);
	}

}
