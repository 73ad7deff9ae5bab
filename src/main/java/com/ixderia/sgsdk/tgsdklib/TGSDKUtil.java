package com.ixderia.sgsdk.tgsdklib;

import android.util.Base64;
import android.util.Log;

import com.tencent.bugly.tgsdk.crashreport.CrashReport;

import java.io.File;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Logging, the request body cipher, the SDK's file cache and crash reporting.
 */
public class TGSDKUtil
{
	private static final String TAG = "TGSDK";

	public static void warning(String msg)
	{
		Log.w(TAG, msg);
	}

	/**
	 * Logs only while TGSDK's enableLog or debugEnv is on.
	 */
	public static void debug(String msg)
	{
		if (TGSDK.getInstance().enableLog || TGSDK.getInstance().debugEnv)
		{
			Log.d(TAG, msg);
		}
	}

	public static String mapToJson(Map<String, String> map)
	{
		return new JSONObject(map).toString();
	}

	/**
	 * AES/CFB8 keyed by the app id: the MD5 hex of the id gives the key (first 16 characters) and
	 * the IV (last 16). A cipher is made for each call, so several app ids can share a process.
	 */
	private static Cipher cipher(int mode, String appId) throws GeneralSecurityException
	{
		byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(appId).getBytes());
		String hex = String.format("%032x", new BigInteger(1, digest));
		Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
		cipher.init(mode, new SecretKeySpec(hex.substring(0, 16).getBytes(), "AES"),
				new IvParameterSpec(hex.substring(16).getBytes()));
		return cipher;
	}

	/**
	 * Base64 text of the encrypted UTF-8 bytes, or "" when encryption fails.
	 */
	public static String encrypt(String text, String appId)
	{
		try
		{
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, appId).doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			warning("encrypt error : " + e.getLocalizedMessage());
			return "";
		}
	}

	/**
	 * The text that encrypt gave, or "" when it cannot be decrypted.
	 */
	public static String decrypt(String text, String appId)
	{
		try
		{
			return new String(cipher(Cipher.DECRYPT_MODE, appId).doFinal(Base64.decode(text, Base64.DEFAULT)), "UTF-8");
		}
		catch (Exception e)
		{
			warning("decrypt error : " + e.getLocalizedMessage());
			return "";
		}
	}

	public static String localCachePath()
	{
		File dir = new File(TGSDK.getInstance().cacheDir, "tgsdk");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static void cleanTGSDKCache()
	{
		File[] files = new File(localCachePath()).listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				file.delete();
			}
		}
	}

	public static void postCatchedExceptionToBugly(Throwable throwable)
	{
		if (TGSDK.getSDKConfig("disableBugly") == null)
		{
			CrashReport.postCatchedException(throwable);
		}
	}
}
