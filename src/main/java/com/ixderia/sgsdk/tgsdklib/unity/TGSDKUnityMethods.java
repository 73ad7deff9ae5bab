/*
 * Provides a static bridge that Unity calls to drive TGSDK and that sends asynchronous results
 * back to the Unity object "TGSDK" as UnitySendMessage calls with a method name and a string
 * payload. Three shared static listeners translate preload, ad lifecycle and reward callbacks into
 * those messages. showAd and showTestView register the ad and reward listeners again before every
 * show. Init and user-account failures send "Fail:" plus the error text, while ad-listener
 * failures send the bare error. The scene-parameter getters convert values to string, int or
 * float, falling back to a default and logging a warning when a value is missing or does not
 * parse.
 */
package com.ixderia.sgsdk.tgsdklib.unity;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKServiceResultCallBack;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGRewardVideoADListener;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TGSDKUnityMethods 
{
	/**
	 * This is the GameObject name that Unity's UnitySendMessage targets, and every message from
	 * this class goes to it.
	 */
	private static final String UNITY_MESSAGE_TAG = "TGSDK";
	
	/**
	 * A null result becomes "", so Unity always gets a string. The failure callback forwards only
	 * the error and drops the result.
	 */
	private static final ITGPreloadListener preloadListener = new ITGPreloadListener()
	{
		public final void onPreloadSuccess(String result)
		{
			TGSDKUnityMethods.unitySendMessage("onPreloadSuccess", result == null ? "" : result);
		}

		public final void onPreloadFailed(String result, String error)
		{
			TGSDKUnityMethods.unitySendMessage("onPreloadFailed", error == null ? "" : error);
		}

		public final void onCPADLoaded(String result)
		{
			TGSDKUnityMethods.unitySendMessage("onCPADLoaded", result == null ? "" : result);
		}

		public final void onVideoADLoaded(String result)
		{
			TGSDKUnityMethods.unitySendMessage("onVideoADLoaded", result == null ? "" : result);
		}
	};

	/**
	 * Each callback maps to a Unity method with an "onAD" prefix, so onShowSuccess becomes
	 * "onADShowSuccess". Failures send the error text without any "Fail:" prefix.
	 */
	private static final ITGADListener adListener = new ITGADListener()
	{
		public final void onShowSuccess(String result)
		{
			TGSDKUnityMethods.unitySendMessage("onADShowSuccess", result == null ? "" : result);
		}

		public final void onShowFailed(String result, String error)
		{
			TGSDKUnityMethods.unitySendMessage("onADShowFailed", error == null ? "" : error);
		}

		public final void onADComplete(String result)
		{
			TGSDKUnityMethods.unitySendMessage("onADComplete", result == null ? "" : result);
		}

		public final void onADClick(String result)
		{
			TGSDKUnityMethods.unitySendMessage("onADClick", result == null ? "" : result);
		}

		public final void onADClose(String result)
		{
			TGSDKUnityMethods.unitySendMessage("onADClose", result == null ? "" : result);
		}
	};

	/**
	 * The SDK's "Award" callbacks are sent to Unity as "onADRewardSuccess" and "onADRewardFailed".
	 */
	private static final ITGRewardVideoADListener rewardADListener = new ITGRewardVideoADListener()
	{
		public final void onADAwardSuccess(String result)
		{
			TGSDKUnityMethods.unitySendMessage("onADRewardSuccess", result == null ? "" : result);
		}

		public final void onADAwardFailed(String result, String error)
		{
			TGSDKUnityMethods.unitySendMessage("onADRewardFailed", error == null ? "" : error);
		}
	};
	
	/**
	 * Replaces a null payload with "" before handing it to Unity.
	 */
	private static void unitySendMessage(String method, String msg)
	{
		if (msg == null) 
		{
			msg = "";
		}
		UnityPlayer.UnitySendMessage(UNITY_MESSAGE_TAG,method,msg);
	}
	
	/**
	 * An error of "timeout" is sent as "Fail:timeout", and a null error is sent as "Fail:".
	 */
	private static void unitySendError(String method,String error)
	{
        if (error == null) 
        {
          error = "";
        }
        UnityPlayer.UnitySendMessage(UNITY_MESSAGE_TAG, method, "Fail:" + error);
	}
	
	public static String sdkVersion()
	{
		return TGSDK.SDKVersion();
	}

	public static boolean checkSDKVersion(String version)
	{
		return TGSDK.checkSDKVersion(version);
	}

	public static void setDebugModel(boolean enableDebugMode)
	{
		TGSDK.setDebugModel(enableDebugMode);
	}

	public static void enableTestServer()
	{
		TGSDK.enableTestServer();
	}

	/**
	 * Uses the current Unity activity. Both outcomes arrive under "initSDK": an empty payload on
	 * success, or "Fail:" plus the info on failure.
	 */
	public static void initialize(String appId, String publisherId)
	{
		TGSDK.initialize(UnityPlayer.currentActivity, appId, publisherId, new TGSDKServiceResultCallBack()
		{

			@Override
			public void onSuccess(Object obj, Map<String, String> map)
			{
				TGSDKUnityMethods.unitySendMessage("initSDK", "");
			}

			@Override
			public void onFailure(Object obj, String info)
			{
				TGSDKUnityMethods.unitySendError("initSDK", info);
			}
		});
	}

	/**
	 * Delegates to the two-argument overload, so the result still arrives as the "initSDK"
	 * message.
	 */
	public static void initialize(String appId)
	{
		// Uses the fixed publisher id "10035" when only an app id is given.
		initialize(appId, "10035");
	}

	/**
	 * Initializes without ids, reporting through the same "initSDK" success and failure messages
	 * as the overloads with ids.
	 */
	public static void initialize()
	{
		TGSDK.initialize(UnityPlayer.currentActivity, new TGSDKServiceResultCallBack()
		{

			@Override
			public void onSuccess(Object obj, Map<String, String> map)
			{
				TGSDKUnityMethods.unitySendMessage("initSDK", "");
			}

			@Override
			public void onFailure(Object obj, String info)
			{
				TGSDKUnityMethods.unitySendError("initSDK", info);
			}
		});
	}

	public static String getSDKConfig(String key)
	{
		return TGSDK.getSDKConfig(key);
	}

	public static void setSDKConfig(String key, String value)
	{
		TGSDK.setSDKConfig(key, value);
	}

	/**
	 * The success payload is data.get("id") sent directly, without the null-to-"" substitution.
	 * Because the failure text is built by string concatenation, a null info is sent as
	 * "Fail:null".
	 */
	public static void userPlatformRegister(String account, String pwd)
	{
		TGSDK.userPlatformRegister(account, pwd, null,
				new TGSDKServiceResultCallBack()
				{
					@Override
					public void onSuccess(Object obj, Map<String, String> data)
					{
						UnityPlayer.UnitySendMessage(UNITY_MESSAGE_TAG,
								"userPlatformRegisterSuccess", data.get("id"));
					}

					@Override
					public void onFailure(Object obj, String info)
					{
						UnityPlayer.UnitySendMessage(UNITY_MESSAGE_TAG,
								"userPlatformRegisterFailed", "Fail:" + info);
					}
				});
	}

	/**
	 * Same reporting pattern as userPlatformRegister, under the "userPartnerRegister" message
	 * names.
	 */
	public static void userPartnerRegister(String partnerUid, String partnerId)
	{
		TGSDK.userPartnerRegister(partnerUid, partnerId, null,
				new TGSDKServiceResultCallBack()
				{
					@Override
					public void onSuccess(Object obj, Map<String, String> data)
					{
						UnityPlayer.UnitySendMessage(UNITY_MESSAGE_TAG,
								"userPartnerRegisterSuccess", data.get("id"));

					}

					@Override
					public void onFailure(Object obj, String info)
					{
						UnityPlayer.UnitySendMessage(UNITY_MESSAGE_TAG,
								"userPartnerRegisterFailed", "Fail:" + info);
					}
				});

	}

	/**
	 * Reports the id from the result map on "userPlatformLoginSuccess", or "Fail:" plus the info
	 * on "userPlatformLoginFailed".
	 */
	public static void userPlatformLogin(String account, String pwd)
	{
		TGSDK.userPlatformLogin(account, pwd, null,
				new TGSDKServiceResultCallBack()
				{
					@Override
					public void onSuccess(Object obj, Map<String, String> data)
					{
						UnityPlayer.UnitySendMessage(UNITY_MESSAGE_TAG,
								"userPlatformLoginSuccess", data.get("id"));
					}

					@Override
					public void onFailure(Object obj, String info)
					{
						UnityPlayer.UnitySendMessage(UNITY_MESSAGE_TAG,
								"userPlatformLoginFailed", "Fail:" + info);
					}
				});
	}

	/**
	 * Same pattern, under the "userPartnerLogin" message names.
	 */
	public static void userPartnerLogin(String partnerUid, String partnerId)
	{
		TGSDK.userPartnerLogin(partnerUid, partnerId, null,
				new TGSDKServiceResultCallBack()
				{
					@Override
					public void onSuccess(Object obj, Map<String, String> data)
					{
						UnityPlayer.UnitySendMessage(UNITY_MESSAGE_TAG,
								"userPartnerLoginSuccess", data.get("id"));
					}

					@Override
					public void onFailure(Object obj, String info)
					{
						UnityPlayer.UnitySendMessage(UNITY_MESSAGE_TAG,
								"userPartnerLoginFailed", "Fail:" + info);
					}
				});
	}

	/**
	 * Same pattern, under the "userPartnerBind" message names.
	 */
	public static void userPartnerBind(String partnerUid, String partnerId)
	{
		TGSDK.userPartnerBind(partnerUid, partnerId, null,
				new TGSDKServiceResultCallBack()
				{
					@Override
					public void onSuccess(Object obj, Map<String, String> data)
					{
						UnityPlayer.UnitySendMessage(UNITY_MESSAGE_TAG,
								"userPartnerBindSuccess", data.get("id"));
					}
					@Override
					public void onFailure(Object obj, String info)
					{
						UnityPlayer.UnitySendMessage(UNITY_MESSAGE_TAG,
								"userPartnerBindFailed", "Fail:" + info);
					}
				});
	}

	public static int isWIFI()
	{
		return TGSDK.isWIFI();
	}

	/**
	 * Preload results come back through preloadListener, not through a return value.
	 */
	public static void preloadAd()
	{
		TGSDK.preloadAd(UnityPlayer.currentActivity, preloadListener);
	}

	public static void preloadAdOnlyWIFI()
	{
		TGSDK.preloadAdOnlyWIFI(UnityPlayer.currentActivity, preloadListener);
	}

	/**
	 * Registers the bridge's ad and reward listeners again before each show so that lifecycle
	 * events reach Unity.
	 */
	public static void showAd(String scene, String platformID)
	{
		TGSDK.setADListener(adListener);
		TGSDK.setRewardVideoADListener(rewardADListener);
		TGSDK.showAd(UnityPlayer.currentActivity, scene, platformID);
	}

	/**
	 * Passes a null platform ID.
	 */
	public static void showAd(String scene)
	{
		showAd(scene, null);
	}

	public static void showTestView(String sceneName)
	{
		TGSDK.setADListener(adListener);
		TGSDK.setRewardVideoADListener(rewardADListener);
		TGSDK.showTestView(UnityPlayer.currentActivity, sceneName);
	}

	/**
	 * Returns the enum constant's name, so TGADNotReady gives "TGADNotReady". Any value not listed
	 * leaves the result as "".
	 */
	public static String getAdStatus(String scene)
	{
		String r = "";
		switch (TGSDK.getAdStatus(scene))
		{
		case TGADIsOK:
			r = "TGADIsOK";
			break;
		case TGSDKNotInitialize:
			r = "TGSDKNotInitialize";
			break;
		case TGADNotPreload:
			r = "TGADNotPreload";
			break;
		case TGADConfigNotFound:
			r = "TGADConfigNotFound";
			break;
		case TGADIsABTest:
			r = "TGADIsABTest";
			break;
		case TGADNotReady:
			r = "TGADNotReady";
			break;
		}

		return r;
	}

	public static boolean couldShowAd(String scene, String platformID)
	{
		return TGSDK.couldShowAd(scene, platformID);
	}

	public static boolean couldShowAd(String scene)
	{
		return couldShowAd(scene,null);
	}

	public static void reportAdRejected(String scene)
	{
		TGSDK.reportAdRejected(scene);
	}

	public static void showAdScene(String scene)
	{
		TGSDK.showAdScene(scene);
	}

	public static String getCPImagePath(String scene)
	{
		return TGSDK.getCPImagePath(scene);
	}

	public static void showCPView(String scene)
	{
		TGSDK.showCPView(scene);
	}

	public static void reportCPClick(String scene)
	{
		TGSDK.reportCPClick(scene);
	}

	public static void reportCPClose(String scene)
	{
		TGSDK.reportCPClose(scene);
	}

	/**
	 * A found value is converted with String.valueOf. A missing value logs a warning and returns
	 * defaultValue, or "" when that default is null.
	 */
	public static String getStringParameterFromAdScene(String scene, String displayName, String defaultValue)
	{
		String r = defaultValue;
		Object obj = TGSDK.parameterFromAdScene(scene, displayName);
		if (obj != null)
		{
			r = String.valueOf(obj);
		} 
		else
		{
			TGSDKUtil.warning("Get parameter from AD scene error : " + displayName + " not found");
			if (defaultValue == null)
				r = "";
		}
		return r;
	}

	public static String getStringParameterFromAdScene(String scene, String displayName)
	{
		return getStringParameterFromAdScene(scene, displayName, "");
	}

	/**
	 * A value such as "3.5" fails Integer.parseInt, so the method logs a warning and returns
	 * defaultValue. A missing value also returns defaultValue.
	 */
	public static int getIntParameterFromAdScene(String scene, String displayName, int defaultValue)
	{
		int r = defaultValue;
		Object obj = TGSDK.parameterFromAdScene(scene, displayName);
		if (obj != null)
		{
			try
			{
				r = Integer.parseInt(String.valueOf(obj));
			}
			catch (NumberFormatException e)
			{
			  TGSDKUtil.warning("Get parameter from AD scene error : " + displayName + " is not number");
			}
		}
		else
		{
			TGSDKUtil.warning("Get parameter from AD scene error : " + displayName + " not found");
		}
		return r;
	}

	public static int getIntParameterFromAdScene(String scene, String displayName)
	{
		return getIntParameterFromAdScene(scene, displayName, 0);
	}

	/**
	 * "3.5" parses to 3.5f. A non-numeric value such as "abc", or a missing value, logs a warning
	 * and returns defaultValue.
	 */
	public static float getFloatParameterFromAdScene(String scene, String displayName, float defaultValue)
	{
		float r = defaultValue;
		Object obj = TGSDK.parameterFromAdScene(scene, displayName);
		if (obj != null)
		{
			try
			{
				r = Float.parseFloat(String.valueOf(obj));
			}
			catch (NumberFormatException e)
			{
				TGSDKUtil.warning("Get parameter from AD scene error : " + displayName + " is not number");
			}
		}
		else
		{
			TGSDKUtil.warning("Get parameter from AD scene error : " + displayName + " not found");
		}
		return r;
	}

	public static float getFloatParameterFromAdScene(String scene, String displayName)
	{
		return getFloatParameterFromAdScene(scene, displayName, 0.0F);
	}

	/**
	 * Flattens a JSON object into string values, so {"level":3} becomes level="3". Invalid JSON is
	 * ignored and the counter is still sent with an empty map.
	 */
	public static void sendCounter(String eventId, String param)
	{
		HashMap<String, String> parameters = new HashMap<String, String>();
		if ((param != null) && (param.length() > 0))
		{
			try
			{
				JSONObject json = new JSONObject(param);

				Iterator<String> iterator = json.keys();
				while (iterator.hasNext())
				{
					String key = iterator.next();
					parameters.put(key, String.valueOf(json.get(key)));
				}
			}
			catch (JSONException e)
			{
			}
		}
		TGSDK.SendCounter(eventId, parameters, true);
	}

	public static void paymentCounter(String orderID, String itemName,
			String currencyType, String paymentType, float currencyAmount,
			int itemCount, float currencyAmountRate, int virtualCurrencyAmount)
	{
		// The arguments are passed in a different order from this method's parameters: itemName
		// and paymentType come before orderID and currencyType.
		TGSDK.PaymentCounter(itemName, paymentType, orderID, currencyType, currencyAmount, itemCount, currencyAmountRate, virtualCurrencyAmount);
	}
	
}
