/*
 * Supplies the WeChat app id. A non-empty WX_APP_ID meta-data entry in the application's manifest
 * is preferred; otherwise the class constant is returned.
 */
package com.ixderia.dotsandco.pluspay;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class PlusPayParams {
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private static PlusPayParams instance = null;

    public static PlusPayParams getInstance() {
        if(instance == null) {
            instance = new PlusPayParams();
        }
        return instance;
    }

    /**
     * Reads the meta-data Bundle through the application context. Any exception, such as an
     * unknown package name, yields null, and so does an application with no meta-data.
     */
    private Bundle getBundleFromManifest(Context context) {
        try {
            context = context.getApplicationContext();
            PackageManager manager = context.getPackageManager();
            ApplicationInfo applicationInfo = manager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (applicationInfo != null) {
                return applicationInfo.metaData;
            } else {
                return null;
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * The manifest is read again on every call; the result is not cached.
     */
    public String getWXAppID(Context context) {
        Bundle metaData = getBundleFromManifest(context);
        if(metaData != null) {
            String wx_appid = metaData.getString("WX_APP_ID");
            if(wx_appid != null && wx_appid.length() > 0) {
                return wx_appid;
            }
        }
        return WX_APP_ID;
    }
}
