/*
 * Each call here only writes its arguments to the Android log under the tag CrashReport.
 */
package com.tencent.bugly.tgsdk.crashreport;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Bugly crash-report service (not to be had here): it logs the calls TGSDK
 * makes.
 */
public class CrashReport {
    private static final String TAG = "CrashReport";

    public static class UserStrategy {
        public UserStrategy(Context context) {
        }

        public void setAppChannel(String channel) {
            Log.i(TAG, "appChannel = " + channel);
        }

        public void setAppVersion(String version) {
            Log.i(TAG, "appVersion = " + version);
        }

        public void setAppPackageName(String packageName) {
            Log.i(TAG, "appPackageName = " + packageName);
        }
    }

    public static void setSdkExtraData(Context context, String key, String value) {
        Log.i(TAG, "sdkExtraData " + key + " = " + value);
    }

    public static void initCrashReport(Context context, String appId, boolean debug, UserStrategy strategy) {
        Log.i(TAG, "initCrashReport " + appId + " debug = " + debug);
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "userId = " + userId);
    }

    public static void postCatchedException(Throwable throwable) {
        Log.w(TAG, "catched exception", throwable);
    }
}
