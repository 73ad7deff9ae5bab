/*
 * Holds the string ids of the ad platforms and the lowercase SDK names used by the ad adapters.
 * The name "centrixlink" matches TGSDKADCentrixlink.name(), which reports PLATFORM_CENTRIXLINK as
 * its id.
 */
package com.ixderia.sgsdk.adsdk;

public class ADPlatform {
	//广告SDK平台号定义
	public static final String PLATFORM_REQUIREPERMISSIONS="1000";
	/**
	 * Ids are decimal numbers held as strings, so callers compare them as text rather than as
	 * integers.
	 */
	public static final String PLATFORM_TGCPAD="0";

	public static final String PLATFORM_HEYZAP="1";
	public static final String PLATFORM_VUNGLE="2";
	public static final String PLATFORM_CHARTBOOST="3";
	public static final String PLATFORM_ADCOLONY="4";
	public static final String PLATFORM_UNITYADS="5";
	public static final String PLATFORM_APPLOVIN="6";
	public static final String PLATFORM_GUOHEAD="7";
	public static final String PLATFORM_CHANCE="8";
	public static final String PLATFORM_NATIVEX="9";
	public static final String PLATFORM_TED="10";
	public static final String PLATFORM_DIANJOY="11";
	public static final String PLATFORM_LEADBOLT="12";
	public static final String PLATFORM_INMOBI="13";
	public static final String PLATFORM_PINGCOO="14";
	public static final String PLATFORM_FACEBOOK="15";
	public static final String PLATFORM_UNIPLAY="16";
	public static final String PLATFORM_DOMOB="17";
	public static final String PLATFORM_MOBVISTA="18";
	public static final String PLATFORM_APPNEXT="19";
	public static final String PLATFORM_ONEWAY="20";
	public static final String PLATFORM_ADMOB="21";
	public static final String PLATFORM_CENTRIXLINK="22";
	public static final String PLATFORM_TAPJOY="23";

	/**
	 * TGADSDK, 24, and YUMI, 32, also appear in the names list below as "tgadsdk" and "yumi".
	 */
	public static final String PLATFORM_TGADSDK="24";

	/**
	 * This class defines no ids from 25 to 31.
	 */
	public static final String PLATFORM_YUMI = "32";
	
	//ADSDK分平台列表
	public static final String ADSDK_NAMES[] = {"vungle",
		"chartboost",
		"adcolony",
		"unityads",
		"applovin",
		"nativex",
		"ayang",
		"dianjoy",
		"leadbolt",
		"inmobi",
		"facebook",
		"domob",
		"mobvista",
		"appnext",
		"oneway",
		"admob",
		"centrixlink",
		"tapjoy",
		"tgadsdk",
		"yumi"};
}
