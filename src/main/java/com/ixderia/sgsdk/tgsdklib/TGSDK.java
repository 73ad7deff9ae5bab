package com.ixderia.sgsdk.tgsdklib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.ixderia.sgsdk.tgsdklib.manager.RequestManager;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADMonitorListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGRewardVideoADListener;
import com.ixderia.sgsdk.tgsdklib.ad.TGAdStatus;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.request.BaseRequest;
import com.ixderia.sgsdk.tgsdklib.request.CounterRequest;
import com.ixderia.sgsdk.tgsdklib.request.PartnerLoginRequest;
import com.ixderia.sgsdk.tgsdklib.request.PartnerRegisterInfoRequest;
import com.ixderia.sgsdk.tgsdklib.request.PartnerRegisterRequest;
import com.ixderia.sgsdk.tgsdklib.request.UserLoginRequest;
import com.ixderia.sgsdk.tgsdklib.request.UserRegisterRequest;
import com.tencent.bugly.tgsdk.crashreport.CrashReport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TGSDK public interface.
 * 
 * @version 1.6.7
 */
public class TGSDK
{
	private static final String TGSDK_VERSION = "1.6.7";
	
	/**
	 * Created lazily under the class lock by getInstance.
	 */
	private static TGSDK instance = null;

	/**
	 * Shared by all counter requests, starting at 1.
	 */
	private static int requestSerial = 1;

	public static synchronized TGSDK getInstance()
	{
		if (instance == null)
		{
			instance = new TGSDK();
		}
		return instance;
	}

	/*
	 * public properties
	 */
	public String appID = null;
	public String publisherID = null;
	public String channelID = null;
	public String bundleID;
	public String udid = null;
	public String tgid = null;
	public String userRegisterDate = null;

	public String bundleVersion = "";

	public boolean debugEnv = false;

	public boolean enableLog = false;

	private boolean forceTestView = false;
	private SharedPreferences preferences;
	private PackageManager packageManager;
	private ConnectivityManager connectivityManager;
	File cacheDir;

	private Map<String, String> sdkConfig = new HashMap<String, String>();

	private TGSDKAD adManager = null;

	private BaseRequest.Listener requestListener;

	private Map<BaseRequest, TGSDKServiceResultCallBack> pendingCallbacks = new HashMap<BaseRequest, TGSDKServiceResultCallBack>();

	/**
	 * Becomes true only at the end of a successful initialize. All lifecycle forwarding depends on
	 * it.
	 */
	private boolean initialized = false;

	private boolean initializing = false;

	/**
	 * Set by a failed validation in initialize and checked by nearly every public method.
	 */
	private boolean initFailed = false;


	public PackageManager getPackageManager()
	{
		return packageManager;
	}

	public static String SDKVersion()
	{
		return TGSDK_VERSION;
	}

	/**
	 * Returns true when this SDK's version is at or above v in major, minor and patch. Fewer than
	 * three dot-separated parts in either version gives false, e.g. "1.6".
	 */
	public static boolean checkSDKVersion(String v)
	{
		boolean isUpToVersion = false;

		String[] selfSDK = TGSDK_VERSION.split("\\.");
		String[] oldSDK = v.split("\\.");
		
		if (selfSDK.length < 3)
		{
			return false;
		}
		if (oldSDK.length < 3)
		{
			return false;
		}
		try
		{
			
			// Major, then minor, then patch: the first component that differs decides. Against
			// "1.6.5" or "1.5.9" this gives true; against "1.6.8" it gives false. A non-numeric
			// component throws NumberFormatException and the result stays false.
			int major = Integer.compare(Integer.parseInt(selfSDK[0]), Integer.parseInt(oldSDK[0]));
			int minor = Integer.compare(Integer.parseInt(selfSDK[1]), Integer.parseInt(oldSDK[1]));
			int patch = Integer.compare(Integer.parseInt(selfSDK[2]), Integer.parseInt(oldSDK[2]));
			isUpToVersion = major != 0 ? major > 0 : minor != 0 ? minor > 0 : patch >= 0;
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}

		return isUpToVersion;
	}

	/**
	 * Sets debugEnv and enableLog together. After initialization it still assigns the flags but
	 * only warns.
	 */
	public static synchronized void setDebugModel(boolean enableDebugMode)
	{
		if (getInstance().initializing || getInstance().initialized)
		{
			Log.w("TGSDK", "You must to call setDebugModel before call TGSDK init method!");
		}
		getInstance().debugEnv = enableDebugMode;
		getInstance().enableLog = enableDebugMode;
	}

	/**
	 * Overrides the three host config keys. Call it before initialize for it to affect requests
	 * made during initialization.
	 */
	public static void enableTestServer()
	{
		TGSDK.setSDKConfig("tgPublicHost", "public.test-server.example");
		TGSDK.setSDKConfig("tgSocialHost", "social.test-server.example");
		TGSDK.setSDKConfig("tgCounterHost", "counter.test-server.example");
	}

	public static synchronized void initialize(final Activity activity, String appID, String publisherID,
			final TGSDKServiceResultCallBack callback)
	{
		if (getInstance().initialized)
		{
			// A repeat call after success reports success again synchronously with a null tag and
			// data.
			TGSDKUtil.warning("[Waring] TGSDK has init do not try again.");
			if (callback != null)
			{
				callback.onSuccess(null, null);
			}
			return;
		}

		// While a call is in progress, a second call returns without touching its callback.
		if (getInstance().initializing)
		{
			TGSDKUtil.warning("[Waring] TGSDK is initing...wait please.");
			return;
		}

		// Set before validation. Each validation failure below clears it again, reports the failure
		// to the callback and marks initFailed, which makes the public service and ad methods
		// return early.
		getInstance().initializing = true;

		if (activity == null)
		{
			Log.e("TGSDK", "Your context is null,TGSDK could not init!!!");
			getInstance().initFailed = true;
			getInstance().initializing = false;
			if (callback != null)
			{
				callback.onFailure(null, "Your context is null,TGSDK could not init!!!");
			}
			return;
		}

		if (appID == null || appID.length() == 0)
		{
			Log.e("TGSDK", "Your appid is null or empty, TGSDK could not init!!!");
			getInstance().initFailed = true;
			getInstance().initializing = false;
			if (callback != null)
			{
				callback.onFailure(null, "Your appid is null or empty, TGSDK could not init!!!");
			}
			return;
		}

		// appID is stored, including in the config map, before the publisher id is checked.
		getInstance().appID = appID;
		TGSDK.setSDKConfig("appid", appID);

		if (publisherID == null || publisherID.length() == 0)
		{
			Log.e("TGSDK", "Your channelid is null or empty, TGSDK could not init!!!");
			getInstance().initFailed = true;
			getInstance().initializing = false;
			if (callback != null)
			{
				callback.onFailure(null, "Your channelid is null or empty, TGSDK could not init!!!");
			}
			return;
		}

		// The publisher id is used as both channelID and publisherID.
		getInstance().channelID = publisherID;
		TGSDK.setSDKConfig("channelid", publisherID);
		getInstance().publisherID = publisherID;
		TGSDK.setSDKConfig("publisherid", publisherID);
		getInstance().initFailed = false;

		// The do/while(false) lets each catch break out of only the permission step.
		// Initialization continues whether or not the support library is present.
		do
		{
			try
			{
				// The support classes are loaded reflectively first, so that a missing library
				// shows up as ClassNotFoundException here rather than as an error at the
				// ContextCompat call below.
				ClassLoader cl = activity.getClassLoader();
				cl.loadClass("android.support.v4.app.ActivityCompat");
				cl.loadClass("android.support.v4.content.ContextCompat");

				Context ctx = activity.getApplicationContext();
				PackageManager pm = ctx.getPackageManager();
				PackageInfo sdkPackage = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
				String[] permissions = sdkPackage.requestedPermissions;
				if (permissions != null && permissions.length != 0)
				{
					final List<String> requestPermissions = new ArrayList<String>(permissions.length);
					for (String permission : permissions)
					{
						// Collects every permission declared in the manifest that is still denied.
						// They are requested together with request code 1, and the result reaches
						// the ad manager only if the host forwards it to
						// onRequestPermissionsResult.
						if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED)
						{
							requestPermissions.add(permission);
							TGSDKUtil.warning("USES_PERMISSION: " + permission + " denied");
						}
						else
						{
							TGSDKUtil.debug("USES_PERMISSION: " + permission + " grant");
						}
					}
					if (requestPermissions.size() > 0)
					{
						// requestPermissions is posted to the UI thread because initialize can be
						// called from any thread.
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								android.support.v4.app.ActivityCompat.requestPermissions(activity,
										requestPermissions.toArray(new String[0]), 1);
							}
						});
					}

				}
			}
			catch (ClassNotFoundException e)
			{
				TGSDKUtil.warning("Android Support v4 Library is require, Please use 23 or higher");
				e.printStackTrace();
				break;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
				break;
			}
			catch (NoSuchMethodError e)
			{
				TGSDKUtil.warning("Android Support v4 Library version too low, Please upgrade 23 or higher");
				e.printStackTrace();
				break;
			}
		} while (false);

		// The request manager must exist before dispatchPendingRequest and any request executes.
		RequestManager.createRequestManager(activity.getApplicationContext());

		getInstance().preferences = activity.getSharedPreferences("com.ixderia.tgsdk", Context.MODE_PRIVATE);
		activity.getSharedPreferences("tg_best_site", Context.MODE_PRIVATE);

		getInstance().packageManager = activity.getApplicationContext().getPackageManager();
		getInstance().connectivityManager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		getInstance().cacheDir = activity.getCacheDir();
		String pkgname = activity.getApplicationContext().getPackageName();
		if (pkgname == null)
		{
			Log.w("TGSDK", "Could not get package name");
		}
		else
		{
			getInstance().bundleID = pkgname;
		}

		getInstance().udid = Settings.System.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

		// The stored registration date is "" when it was never saved.
		getInstance().userRegisterDate = getInstance().preferences == null ? null : getInstance().preferences
				.getString("userRegisterDate", "");

		try
		{
			String version = null;
			String build = null;
			PackageManager manager = activity.getPackageManager();
			if (manager != null)
			{
				PackageInfo info = manager.getPackageInfo(pkgname, 0);
				if (info != null)
				{
					version = info.versionName;
					build = String.valueOf(info.versionCode);
					if (version != null && build != null)
					{
						// Example: versionName "2.1" with versionCode 35 gives "2.1.35". If the
						// lookup fails, bundleVersion stays "".
						getInstance().bundleVersion = version + "." + build;
					}
				}
			}

			Context ctx = activity.getApplicationContext();
			PackageManager pm = ctx.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo != null)
			{
				Bundle data = appInfo.metaData;
				if (data != null)
				{
					// Manifest flags can only switch debugEnv, enableLog and the test server on,
					// never off, and they override a false passed to setDebugModel. Matching "yes"
					// ignores case.
					String value;
					if ((value = data.getString("TGSDK_DEBUGENV")) != null && value.equalsIgnoreCase("yes"))
					{
						getInstance().debugEnv = true;
					}
					if ((value = data.getString("TGSDK_ENABLELOG")) != null && value.equalsIgnoreCase("yes"))
					{
						getInstance().enableLog = true;
					}
					if ((value = data.getString("TGSDK_TESTSERVER")) != null && value.equalsIgnoreCase("yes"))
					{
						TGSDK.enableTestServer();
					}
					// Any non-empty TGSDK_FORCEADSDK value also forces debugEnv on.
					if ((value = data.getString("TGSDK_FORCEADSDK")) != null && value.length() > 0)
					{
						getInstance().debugEnv = true;
						TGSDK.setSDKConfig("debugForceADSDK", value);
					}
					// forceTestView is reset only when the manifest has meta-data; otherwise it
					// keeps its previous value.
					getInstance().forceTestView = false;
					if ((value = data.getString("TGSDK_FORCEUSETESTVIEW")) != null
							&& value.equalsIgnoreCase("yes"))
					{
						getInstance().forceTestView = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// This must run after packageManager and bundleID are set above, because only then can
		// getSDKConfig fall back to the manifest meta-data.
		if (TGSDK.getSDKConfig("disableBugly") == null)
		{
			// Crash reporting is set up on the main thread. The reported channel is the appID and
			// the reported version is the SDK version, not the app's.
			getInstance().runAtUIThread(new Runnable()
			{
				@Override
				public void run()
				{
					Context context = activity.getApplicationContext();
					CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
					strategy.setAppChannel(getInstance().appID);
					strategy.setAppVersion(TGSDK.SDKVersion());
					strategy.setAppPackageName(getInstance().bundleID);
					CrashReport.setSdkExtraData(context, "YOUR_BUGLY_APP_ID", TGSDK.SDKVersion());
					CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", getInstance().debugEnv, strategy);
				}
			});
		}

		// adManager is assigned before initialized becomes true. The public ad methods treat a
		// null adManager as not initialized.
		getInstance().adManager = TGSDKAD.setup(activity);

		getInstance().initialized = true;
		getInstance().initializing = false;

		TGSDKUtil.debug(
				"\n+------------------------------+\n" +
						"|    TGSDK  INIT  FINISHED     |\n" +
						"+------------------------------+\n" +
						"| VERSION   : " + TGSDK.SDKVersion() + "\n" +
						"| APPID     : " + getInstance().appID + "\n" +
						"| CHANNELID : " + getInstance().channelID + "\n" +
						"| BUNDLEID  : " + getInstance().bundleID + "\n" +
						"+------------------------------+");

		// Replays at most one stored counter request. Each success dispatches the next one, so a
		// backlog drains one request at a time.
		TGSDK.dispatchPendingRequest();

		// The default bind uses the device id as partner uid. Its success stores tgid and sends
		// the "newplayer" and "active" counters. Until tgid is set, heartbeat ticks send nothing.
		TGSDK.userPartnerBind(getInstance().udid, "default", null, null);
		getInstance().startHeartbeat();

		if (callback != null)
		{
			TGSDK.getInstance().runAtUIThread(new Runnable()
			{
				@Override
				public void run()
				{
					// On a fresh initialization the callback is posted to the main thread with
					// android.R.attr.tag as its tag. The already-initialized path instead calls it
					// at once on the caller's thread with a null tag.
					callback.onSuccess(android.R.attr.tag, null);
				}
			});
		}
	}

	public static synchronized void initialize(Activity activity, String appid,
			TGSDKServiceResultCallBack callback)
	{
		// Uses a fixed default publisher id.
		TGSDK.initialize(activity, appid, "10035", callback);
	}

	/**
	 * Reads TGSDK_APPID and TGSDK_CHANNELID from the manifest. TGSDK_CHANNELID is read with
	 * getInt, so a value that is not an integer meta-data entry falls back to the default 10035.
	 */
	public static synchronized void initialize(Activity activity, TGSDKServiceResultCallBack callback)
	{
		Context ctx = activity.getApplicationContext();
		PackageManager pm = ctx.getPackageManager();
		try
		{
			ApplicationInfo appInfo = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			Bundle data = appInfo.metaData;
			if (data == null)
			{
				if (callback != null)
				{
					callback.onFailure(null, "TGSDK_APPID not found in AndroidManifest");
				}
			} else
			{
				String appid = data.getString("TGSDK_APPID");
				if (appid == null || appid.length() == 0)
				{
					if (callback != null)
					{
						callback.onFailure(null, "TGSDK_APPID not found in AndroidManifest");
					}
				}
				else
				{
					int channelId = data.getInt("TGSDK_CHANNELID", 10035);
					TGSDK.initialize(activity, appid, String.valueOf(channelId), callback);
				}
			}

		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			if (callback != null)
			{
				callback.onFailure(null, e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Values set here take precedence over manifest meta-data. Values set before initialize are
	 * kept, e.g. disableBugly or server hosts.
	 */
	public static void setSDKConfig(String key, String value)
	{
		TGSDKUtil.debug("TGSDKConfig[ " + key + " ] = " + value);
		getInstance().sdkConfig.put(key, value);
	}

	/**
	 * Lookup order is the runtime map first, then the manifest meta-data key "TGSDK_" + key, so
	 * getSDKConfig("disableBugly") reads TGSDK_disableBugly. A meta-data hit is converted with
	 * String.valueOf (an integer 5 becomes "5") and cached in the map. A miss is not cached, so it
	 * queries PackageManager again on each call. Before initialize sets packageManager, only the
	 * runtime map is consulted.
	 */
	public static String getSDKConfig(String key)
	{
		String ret = getInstance().sdkConfig.get(key);
		if (ret == null && getInstance().packageManager != null)
		{
			PackageManager pm = getInstance().packageManager;
			try
			{
				ApplicationInfo appInfo = pm.getApplicationInfo(getInstance().bundleID, PackageManager.GET_META_DATA);
				Bundle data = appInfo.metaData;
				if (data == null)
				{
					return null;
				}
				Object value = data.get("TGSDK_" + key);
				if (value != null)
				{
					ret = String.valueOf(value);
					getInstance().sdkConfig.put(key, ret);
					TGSDKUtil.debug("Found SDK Config from AndroidManifest : TGSDKConfig[ " + key + " ] = " + ret);
				}
				else
				{
					ret = null;
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				ret = null;
			}
		}
		return ret;
	}

	public static void showTestView(final Activity activity, final String scene)
	{
		if (getInstance().adManager == null)
		{
			TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
			return;
		}

		getInstance().runAtUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				getInstance().adManager.showTestView(activity, scene);
			}
		});
	}


	/**
	 * On the main thread the runnable runs synchronously before this returns; from any other
	 * thread it is queued and runs later.
	 */
	public void runAtUIThread(Runnable run)
	{
		if (run == null)
		{
			return;
		}
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
		{
			run.run();
		}
		else
		{
			new Handler(Looper.getMainLooper()).post(run);
		}
	}

	/*-------------------------------------------------------------------------------------------------------------
	 * UserService
	 ------------------------------------------------------------------------------------------------------------*/
	/**
	 * User Login with platform username and password.<br>
	 * When login successful the callback's onSuccess will be call, the user account information will write into memory and {@link android.content.SharedPreferences}
	 * 
	 * @param username
	 *            username with user input
	 * @param password
	 *            password
	 * @param tag
	 *            A tag object. If not willing to use, put null
	 * @param callback
	 *            result callback
	 */
	@Deprecated
	public static synchronized void userPlatformLogin(String username, String password, Object tag,
			TGSDKServiceResultCallBack callback)
	{
		if (getInstance().initFailed)
		{
			Log.e("TGSDK", "Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		}
		UserLoginRequest request = new UserLoginRequest();
		request.username = username;
		request.password = password;
		request.listener = getInstance().requestListener;
		request.tag = tag;
		// The listener finds this callback by the request object and removes it after a successful
		// response.
		getInstance().pendingCallbacks.put(request, callback);
		request.execute();
	}

	/**
	 * User Login with partner uid and id.<br>
	 * When login successful the callback's onSuccess will be call, the user account information will write into memory and {@link android.content.SharedPreferences}
	 * 
	 * @param partnerUid
	 *            UID of partner
	 * @param partnerId
	 *            ID of partner
	 * @param tag
	 *            A tag object. If not willing to use, put null
	 * @param callback
	 *            result callback
	 */
	@Deprecated
	public static synchronized void userPartnerLogin(String partnerUid, String partnerId, Object tag,
			TGSDKServiceResultCallBack callback)
	{
		if (getInstance().initFailed)
		{
			Log.e("TGSDK", "Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		}
		PartnerLoginRequest request = new PartnerLoginRequest();
		request.partnerUid = partnerUid;
		request.partnerId = partnerId;
		request.listener = getInstance().requestListener;
		request.tag = tag;
		getInstance().pendingCallbacks.put(request, callback);
		request.execute();
	}

	/**
	 * User Register with platform username and password.<br>
	 * When register successful the callback's onSuccess will be call, the user account information will write into memory and {@link android.content.SharedPreferences}.
	 * 
	 * @param username
	 *            username with user input
	 * @param password
	 *            password
	 * @param tag
	 *            A tag object. If not willing to use, put null
	 * @param callback
	 *            result callback
	 */
	@Deprecated
	public static synchronized void userPlatformRegister(String username, String password, Object tag,
			TGSDKServiceResultCallBack callback)
	{
		if (getInstance().initFailed)
		{
			Log.e("TGSDK", "Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		}
		UserRegisterRequest request = new UserRegisterRequest();
		request.username = username;
		request.password = password;
		request.listener = getInstance().requestListener;
		request.tag = tag;
		getInstance().pendingCallbacks.put(request, callback);
		request.execute();
	}

	/**
	 * User Register with partner uid and id.<br>
	 * When register successful the callback's onSuccess will be call, the user account information will write into memory and {@link android.content.SharedPreferences}.
	 * 
	 * @param partnerUid
	 *            UID of partner
	 * @param partnerId
	 *            ID of partner
	 * @param tag
	 *            A tag object. If not willing to use, put null
	 * @param callback
	 *            result callback
	 */
	@Deprecated
	public static synchronized void userPartnerRegister(String partnerUid, String partnerId, Object tag,
			TGSDKServiceResultCallBack callback)
	{
		if (getInstance().initFailed)
		{
			Log.e("TGSDK", "Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		}
		PartnerRegisterRequest request = new PartnerRegisterRequest();
		request.partnerUid = partnerUid;
		request.partnerId = partnerId;
		request.listener = getInstance().requestListener;
		request.tag = tag;
		getInstance().pendingCallbacks.put(request, callback);
		request.execute();
	}

	/**
	 * Bind user information to partner service.<br>
	 * When bind successful the callback's onSuccess will be call, the user account information will write into memory and {@link android.content.SharedPreferences}.
	 * 
	 * @param partnerUid
	 *            The unique id of user
	 * @param partnerId
	 *            The id of user
	 * @param tag
	 *            A tag object. If not willing to use, put null
	 * @param callback
	 *            result callback
	 */
	public static synchronized void userPartnerBind(String partnerUid, String partnerId, Object tag,
			TGSDKServiceResultCallBack callback)
	{
		if (getInstance().initFailed)
		{
			Log.e("TGSDK", "Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		}
		PartnerRegisterInfoRequest request = new PartnerRegisterInfoRequest();
		request.partnerUid = partnerUid;
		request.partnerId = partnerId;
		request.listener = getInstance().requestListener;
		request.tag = tag;
		getInstance().pendingCallbacks.put(request, callback);
		request.execute();
	}

	private static synchronized void dispatchPendingRequest()
	{
		CounterRequest req = RequestManager.getInstance().getPendingRequest();
		if (req != null)
		{
			// A replayed request gets a new serial each time it is dispatched.
			req.serial = requestSerial++;
			req.listener = getInstance().requestListener;
			req.execute();
		}
	}

	/**
	 * Preload Advertise.
	 * 
	 * @param activity
	 *            player's activity context
	 * @param listener
	 *            listener for preload finished event. Could be null
	 */
	public static synchronized void preloadAd(final Activity activity, final ITGPreloadListener listener)
	{
		if (getInstance().initFailed)
		{
			TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		}

		if (getInstance().adManager == null)
		{
			TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
			return;
		}

		getInstance().runAtUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				getInstance().adManager.preload(activity, listener);
			}
		});
	}

	/**
	 * Preload Advertise<br>
	 * Equals to <code>preloadAd(activity, null)</code>
	 * 
	 * @param activity
	 *            player's activity context
	 */
	public static synchronized void preloadAd(final Activity activity)
	{
		TGSDK.preloadAd(activity, null);
	}
	/**
	 * Test the state of WIFI
	 *
	 * @return 1 if WIFI valid (connect) <br> 0 if cellular link (connect) <br> 2 if no link.
	 */
	public static int isWIFI()
	{
		// Returns 1 for Wi-Fi, 0 for cellular and 2 for no link. Before initialize there is no
		// manager, so the result is 2. On Lollipop and later, the first connected Wi-Fi or mobile
		// network in getAllNetworks order decides.
		ConnectivityManager cm = getInstance().connectivityManager;
		if (cm == null)
		{
			return 2;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Network[] networks = cm.getAllNetworks();
			for (Network network : networks)
			{
				NetworkInfo info = cm.getNetworkInfo(network);
				if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected())
				{
					return 1;
				}
				else if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && info.isConnected())
				{
					return 0;
				}
			}
			return 2;
		}
		else
		{
			// 判断WIFI
			NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if (wifiInfo != null && wifiInfo.isConnected())
			{
				return 1;
			}
			else
			{
				// 判断移动模块
				NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (mobileInfo != null && mobileInfo.isConnected())
				{
					return 0;
				}
			}
			return 2;
		}

	}
	/**
	 * Preload Advertise. Skipped when only a cellular link is connected.
	 *
	 * @param activity
	 *            player's activity context
	 * @param listener
	 *            listener for preload finished event. Could be null
	 */
	public static synchronized void preloadAdOnlyWIFI(final Activity activity, final ITGPreloadListener listener)
	{
		if (getInstance().initFailed)
		{
			Log.e("TGSDK", "Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		}
		// Only a cellular result blocks the preload. No link (2) still goes on to preloadAd. The
		// listener receives an empty scene with the reason "NOWIFI".
		if (isWIFI() == 0)
		{
			if (listener != null)
			{
				listener.onPreloadFailed("", "NOWIFI");
			}
		}
		else
		{
			TGSDK.preloadAd(activity, listener);
		}
	}
	/**
	 * Preload Advertise<br>
	 * Equals to <code>preloadAdOnlyWIFI(activity, null)</code>
	 *
	 * @param activity
	 *            player's activity context
	 */
	public static synchronized void preloadAdOnlyWIFI(final Activity activity)
	{
		TGSDK.preloadAdOnlyWIFI(activity, null);
	}
	/**
	 * Set <strong>Interstitial AD</strong> call back listener
	 * 
	 * @param listener
	 */
	public static void setADListener(ITGADListener listener)
	{
		if (getInstance().initFailed)
		{
			TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		}

		if (getInstance().adManager == null)
		{
			TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
			return;
		}

		getInstance().adManager.setADListener(listener);
	}

	/**
	 * Set <strong>Reward Video</strong> call back listener
	 * 
	 * @param listener
	 */
	public static void setRewardVideoADListener(ITGRewardVideoADListener listener)
	{
		if (getInstance().initFailed)
		{
			TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		}

		if (getInstance().adManager == null)
		{
			TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
			return;
		}

		getInstance().adManager.setRewardVideoADListener(listener);
	}

	public static void setADMonitorListener(ITGADMonitorListener listener)
	{
		if (getInstance().initFailed)
		{
			TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		}

		if (getInstance().adManager == null)
		{
			TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
			return;
		}

		getInstance().adManager.setMonitorListener(listener);
	}

	/**
	 * Show <strong>Interstitial AD</strong> or <strong>Reward Video</strong> Advertise.
	 * 
	 * @param activity
	 *            player's activity
	 * @param scene
	 *            AD scene id
	 * @param platformID
	 *            name of the AD network to show, or null to let the scene's configuration choose.
	 *            It is checked the same way:
	 *            <pre>
						if(TGSDK.couldShowAd(scene, platformID))
						{
							TGSDK.showAd(activity, scene, platformID);
						}
	                   </pre>
	 */
	public static synchronized void showAd(final Activity activity, final String scene, final String platformID)
	{
		if (getInstance().initFailed)
		{
			TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		}

		if (getInstance().adManager == null)
		{
			TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
			return;
		}

		// When forceTestView is set from the manifest, every showAd shows the test view instead of
		// a real ad.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (getInstance().forceTestView)
				{
					getInstance().adManager.showTestView(activity, scene);
				}
				else
				{
					getInstance().adManager.show(activity, scene, platformID);
				}
			}
		});
	}

	/**
	 * Show <strong>Interstitial AD</strong> or <strong>Reward Video</strong> Advertise.<br>
	 * Equals to <code>showAd(activity, scene, null)</code><br>
	 * @param activity
	 *            player's activity
	 * @param scene
	 *            AD scene id
	 */
	public static synchronized void showAd(final Activity activity, final String scene)
	{
		TGSDK.showAd(activity, scene, null);
	}

	/**
	 * Get the AD status of a scene
	 * @param scene
	 *            AD scene id
	 * @return AD status is a TGAdStatus enum
	 */
	public static TGAdStatus getAdStatus(String scene)
	{
		if (getInstance().initFailed)
		{
			TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return TGAdStatus.TGSDKNotInitialize;
		}

		if (getInstance().adManager == null)
		{
			TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
			return TGAdStatus.TGSDKNotInitialize;
		}
		return getInstance().adManager.getADStatus(scene);
	}

	/**
	 * Test if AD scene could show.
	 * 
	 * @param scene
	 *            AD scene id
	 * @param platformID
	 *            name of the AD network, or null for any network the scene could use.
	 * @return true if could show
	 * @see #showAd(Activity, String, String)
	 */
	public static boolean couldShowAd(String scene, String platformID)
	{
		if (getInstance().initFailed)
		{
			TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return false;
		}

		if (getInstance().adManager == null)
		{
			TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
			return false;
		}
		return getInstance().adManager.couldShow(scene,platformID);
	}

	/**
	 * Test if AD scene could show.<br>
	 * Equals to <code>couldShowAd(scene, null)</code>
	 * 
	 * @param scene
	 *            AD scene id
	 * @return true if could show
	 * @see #showAd(Activity, String)
	 */
	public static boolean couldShowAd(String scene)
	{
		return TGSDK.couldShowAd(scene, null);
	}

	/**
	 * Report AD just be rejected.
	 * @param scene
	 *            AD scene id
	 */
	public static void reportAdRejected(String scene)
	{
		if (getInstance().initFailed)
		{
			TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		}

		if (getInstance().adManager == null)
		{
			TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
			return;
		}

		getInstance().adManager.reportADRejected(scene);
	}

	/**
	 * Report AD will show.
	 * @param scene
	 *            AD scene id
	 * @see #couldShowAd(String, String)
	 * @see #parameterFromAdScene(String, String)
	 */
	public static void showAdScene(String scene)
	{
		if (getInstance().initFailed)
		{
			TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		}

		if (getInstance().adManager == null)
		{
			TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
			return;
		}

		getInstance().adManager.reportADPreShow(scene);
	}

	public static String getCPImagePath(String scene)
	{
		if (getInstance().initFailed)
		{
			TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return null;
		}

		if (getInstance().adManager == null)
		{
			TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
			return null;
		}

		return getInstance().adManager.getCPImagePath(scene);
	}

	public static void showCPView(String scene)
	{
		if (getInstance().initFailed)
		{
			TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		}

		if (getInstance().adManager == null)
		{
			TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
			return;
		}

		getInstance().adManager.showCPView(scene);
	}

	public static void reportCPClick(String scene)
	{
		if (getInstance().initFailed)
		{
			TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		}

		if (getInstance().adManager == null)
		{
			TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
			return;
		}

		getInstance().adManager.reportCPClick(scene);
	}

	public static void reportCPClose(String scene)
	{
		if (getInstance().initFailed)
		{
			TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		}

		if (getInstance().adManager == null)
		{
			TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
			return;
		}

		getInstance().adManager.reportCPClose(scene);
	}

	/**
	 * Get the AD scene's parameter.
	 * @param scene AD scene id
	 * @param key parameter key
	 * @return parameter value of the key
	 */
	public static Object parameterFromAdScene(String scene, String key)
	{
		if (getInstance().initFailed)
		{
			TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return null;
		}

		if (getInstance().adManager == null)
		{
			TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
			return null;
		}

		return getInstance().adManager.parameterFromScene(scene, key);
	}

	/*-------------------------------------------------------------------------------------------------------------
	 * Counter
	 ------------------------------------------------------------------------------------------------------------*/
	/**
	 * Send a Counter for <code>counterName</code>
	 * @param counterName counterName
	 * @param parameter parameters in JSONObject
	 * @param enableRequeue Should enable requeue operation. If network failed, it would be call again.
	 */
	public static synchronized void SendCounter(String counterName, JSONObject parameter, boolean enableRequeue)
	{
		if (getInstance().initFailed)
		{
			TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		}

		if (getInstance().adManager == null)
		{
			TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
			return;
		}
		// The caller's JSONObject is modified in place with country_id and bundle_id.
		if (parameter == null)
		{
			parameter = new JSONObject();
		}
		String country_id = getInstance().adManager.getCountryId();
		if (country_id != null)
		{
			try
			{
				parameter.put("country_id", country_id);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		String sentCounterName = counterName;
		// "__tgsdk_payment__", matched ignoring case, is sent as "payment". PaymentCounter uses
		// this name.
		if (counterName.equalsIgnoreCase("__tgsdk_payment__"))
		{
			sentCounterName = "payment";
		}

		try
		{
			parameter.put("bundle_id", getInstance().bundleID);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		CounterRequest request = new CounterRequest(sentCounterName, parameter);
		request.listener = getInstance().requestListener;
		// requestSerial is only incremented inside static synchronized methods, so serials are
		// unique. They appear only in the debug log lines.
		request.serial = requestSerial++;
		// When enabled, a failed request is stored by RequestManager and replayed later by
		// dispatchPendingRequest.
		request.requeue = enableRequeue;
		request.execute();
	}
	/**
	 * Send a Counter for <code>counterName</code>
	 * @param counterName count name
	 * @param parameter parameters in HashMap
	 * @param enableRequeue Should enable requeue operation. If network failed, it would be call again.
	 */
	public static synchronized void SendCounter(String counterName, HashMap<String, String> parameter, boolean enableRequeue)
	{
		if (getInstance().initFailed)
		{
			TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		}

		if (getInstance().adManager == null)
		{
			TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
			return;
		}
		// As with the JSON variant, a caller-supplied map is modified in place.
		if (parameter == null)
		{
			parameter = new HashMap<String, String>();
		}
		String country_id = getInstance().adManager.getCountryId();
		if (country_id != null)
		{
			parameter.put("country_id", country_id);
		}
		String sentCounterName = counterName;
		if (counterName.equalsIgnoreCase("__tgsdk_payment__"))
		{
			sentCounterName = "payment";
		}
		parameter.put("bundle_id", getInstance().bundleID);
		CounterRequest request = new CounterRequest(sentCounterName, parameter);
		request.listener = getInstance().requestListener;
		request.serial = requestSerial++;
		request.requeue = enableRequeue;
		request.execute();
	}
	/**
	 * Send a Counter for <code>counterName</code>.<br>
	 * Equals to <code>SendCounter(counterName, null, enableRequeue)</code>
	 * @param counterName count name
	 * @param enableRequeue Should enable requeue operation. If network failed, it would be call again.
	 */
	public static synchronized void SendCounter(String counterName, boolean enableRequeue)
	{
		TGSDK.SendCounter(counterName, new HashMap<String, String>(), enableRequeue);
	}
	/**
	 * Send a Counter for <code>counterName</code>.<br>
	 * Equals to <code>SendCounter(counterName, parameter, true)</code>
	 * @param counterName count name
	 * @param parameter parameters in HashMap
	 */
	public static synchronized void SendCounter(String counterName, HashMap<String, String> parameter)
	{
		TGSDK.SendCounter(counterName, parameter, true);
	}
	/**
	 * Send a Counter for <code>counterName</code>.<br>
	 * Equals to <code>SendCounter(counterName, null, true)</code>
	 * @param counterName count name
	 */
	public static synchronized void SendCounter(String counterName)
	{
		TGSDK.SendCounter(counterName, true);
	}

	/*-------------------------------------------------------------------------------------------------------------
	 * Payment
	 ------------------------------------------------------------------------------------------------------------*/
	/**
	 * Report a payment.
	 * @param productId
	 *            payment product id
	 * @param paymentMethod
	 *            payment method
	 * @param transactionId
	 *            transaction id
	 * @param currency
	 *            currency name
	 * @param unitPrice
	 *            the unit price
	 * @param quantity
	 *            the quantity
	 * @param paymentAmount
	 *            the amount of money that the receipt
	 * @param goodsAmount
	 *            the amount of game virtual goods
	 */
	public static synchronized void PaymentCounter(String productId, String paymentMethod, String transactionId,
			String currency, float unitPrice, int quantity, float paymentAmount, int goodsAmount)
	{
		// userid is "" before any login or bind has returned an id. Floats go through
		// String.valueOf, e.g. 0.99f becomes "0.99". transactionStatus is always "0".
		String uid = getInstance().tgid == null ? "" : getInstance().tgid;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("paymentMethod", paymentMethod);
		params.put("productId", productId);
		params.put("paymentAmount", String.valueOf(paymentAmount));
		params.put("transactionId", transactionId);
		params.put("unitPrice", String.valueOf(unitPrice));
		params.put("transactionStatus", "0");
		params.put("quantity", String.valueOf(quantity));
		params.put("currency", currency);
		params.put("userid", uid);
		params.put("goodsAmount", String.valueOf(goodsAmount));
		TGSDK.SendCounter("__tgsdk_payment__", params, true);
	}

	/*-------------------------------------------------------------------------------------------------------------
	 * Activity Life Cycle
	 ------------------------------------------------------------------------------------------------------------*/
	public static synchronized void onPause(Activity activity)
	{
		if (getInstance().initialized && getInstance().adManager != null)
		{
			getInstance().adManager.onPause(activity);
			// A cancelled Timer cannot be rescheduled, so it is cleared to let startHeartbeat
			// create a new one on resume.
			if (getInstance().heartbeatTimer != null)
			{
				getInstance().heartbeatTimer.cancel();
				getInstance().heartbeatTimer = null;
			}
		}
	}

	public static synchronized void onResume(Activity activity)
	{
		if (getInstance().initialized && getInstance().adManager != null)
		{
			// Each resume sends a "session" counter and restarts the heartbeat.
			TGSDK.SendCounter("session");
			getInstance().adManager.onResume(activity);
			getInstance().startHeartbeat();
		}
	}

	public static synchronized void onStart(Activity activity)
	{
		if (getInstance().initialized && getInstance().adManager != null)
		{
			getInstance().adManager.onStart(activity);
		}
	}

	public static synchronized void onStop(Activity activity)
	{
		if (getInstance().initialized && getInstance().adManager != null)
		{
			getInstance().adManager.onStop(activity);
		}
	}

	public static synchronized void onDestroy(Activity activity)
	{
		if (getInstance().initialized && getInstance().adManager != null)
		{
			getInstance().adManager.onDestroy(activity);
		}
	}

	public static synchronized void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		if (getInstance().initialized && getInstance().adManager != null)
		{
			getInstance().adManager.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	public static synchronized void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults)
	{
		if (getInstance().initialized && getInstance().adManager != null)
		{
			getInstance().adManager.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
		}
	}
	/*-------------------------------------------------------------------------------------------------------------
	 * Request Listener
	 ------------------------------------------------------------------------------------------------------------*/
	{
		// The instance initializer builds the listener when the singleton is constructed, so every
		// request created later shares it.
		requestListener = new BaseRequest.Listener()
		{
			@Override
			public final void onSuccess(BaseRequest request, Map<String, String> data)
			{
				if (request instanceof CounterRequest)
				{
					if (TGSDK.getInstance().debugEnv || TGSDK.getInstance().enableLog)
					{
						CounterRequest counterRequest = (CounterRequest) request;
						String counter = counterRequest.getCounterId();
						TGSDKUtil.debug("[Others][curl request <" + counterRequest.serial + "__"
								+ counterRequest.lastTime + "> success - " + counter + "]");
					}
					// A successful counter triggers replay of the next stored one.
					dispatchPendingRequest();
				}
				else
				{
					TGSDKServiceResultCallBack callBack = pendingCallbacks.get(request);
					if (callBack != null)
					{
						callBack.onSuccess(request.tag, data);
					}

					// A returned "id" becomes tgid, is persisted under "tgid" and is used as the
					// crash-report user id.
					String userId = data.get("id");
					if (userId != null)
					{
						TGSDK.getInstance().tgid = userId;
						if (TGSDK.getInstance().preferences != null)
						{
							TGSDK.getInstance().preferences.edit().putString("tgid", userId)
									.apply();
						}
						if (TGSDK.getSDKConfig("disableBugly") == null)
						{
							CrashReport.setUserId(userId);
						}
						TGSDKUtil.debug("TGID = " + userId);
					}
					else
					{
						TGSDKUtil.debug("[Waring] TGID is null!!!");
					}
					String joinDate = data.get("join_date");

					if (joinDate != null && joinDate.length() > 0)
					{
						TGSDK.getInstance().userRegisterDate = joinDate;
						if (TGSDK.getInstance().preferences != null)
						{
							TGSDK.getInstance().preferences.edit()
									.putString("userRegisterDate", joinDate).apply();
						}
					}

					// Login requests count as "active" and registration requests as "newplayer". A
					// bind counts as "newplayer" only when the server reports a new user, and
					// always as "active".
					if (request instanceof UserLoginRequest || request instanceof PartnerLoginRequest)
					{
						TGSDK.SendCounter("active");
					}
					else if (request instanceof UserRegisterRequest)
					{
						TGSDK.SendCounter("newplayer");
					}
					else if (request instanceof PartnerRegisterRequest)
					{
						TGSDK.SendCounter("newplayer");
					}
					else if (request instanceof PartnerRegisterInfoRequest)
					{
						PartnerRegisterInfoRequest req = (PartnerRegisterInfoRequest) request;
						if (req.isNew())
						{
							TGSDK.SendCounter("newplayer");
						}
						TGSDK.SendCounter("active");
					}
					pendingCallbacks.remove(request);
					dispatchPendingRequest();
				}
			}

			@Override
			public final void onError(BaseRequest request, String msg)
			{
				if (request instanceof CounterRequest)
				{
					CounterRequest cr = (CounterRequest) request;
					// Only requests sent with enableRequeue are stored for retry. Heartbeats are
					// sent with false and are never requeued.
					if (cr.requeue)
					{
						RequestManager.getInstance().addPendingRequest(cr);
					}
					if (TGSDK.getInstance().debugEnv || TGSDK.getInstance().enableLog)
					{
						String counter = cr.getCounterId();
						TGSDKUtil.debug("[Error][curl request <" + cr.serial + "__" + cr.lastTime + "> fails - " + counter + "](" + msg + ")");
					}
				}
				else
				{
					TGSDKServiceResultCallBack callBack = pendingCallbacks.get(request);
					if (callBack != null)
					{
						callBack.onFailure(request.tag, msg);
					}
					// After a failed user request, tgid falls back to the stored value, which is
					// null when none was saved.
					if (TGSDK.getInstance().tgid == null || TGSDK.getInstance().tgid.length() == 0)
					{
						TGSDK.getInstance().tgid = TGSDK.getInstance().preferences == null ? null : TGSDK
								.getInstance().preferences.getString("tgid", null);
					}

				}

			}
		};
	}
	/*
	 * heartbeat maker
	 */
	private Timer heartbeatTimer = null;

	private void startHeartbeat()
	{
		if (heartbeatTimer == null)
		{
			// A daemon timer that runs immediately, then every 300000 ms (5 minutes).
			// startHeartbeat does nothing while one is already running.
			heartbeatTimer = new Timer(true);
			heartbeatTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					// The heartbeat is sent only once a user id is known, and a failed heartbeat
					// is not retried.
					if (TGSDK.this.tgid != null)
					{
						TGSDK.SendCounter("heartbeat", false);
					}
				}
			}, 0L, 300000L);
		}
	}
}
