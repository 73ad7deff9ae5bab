/*
 * Bridges calls from Unity scripts to the PlusPayHelper singleton and sends payment results back
 * to Unity. Each public static method logs the call and forwards it to
 * PlusPayHelper.getInstance(), passing UnityPlayer.currentActivity where the helper needs it. The
 * payment calls share one static callback, which turns order, success and failure events into
 * UnitySendMessage calls. Each message carries the event name as the Unity method and a single
 * string argument.
 */
package com.ixderia.dotsandco.unity;

import android.util.Log;

import com.ixderia.dotsandco.pluspay.PlusPayCallback;
import com.ixderia.dotsandco.pluspay.PlusPayHelper;
import com.unity3d.player.UnityPlayer;

public class PlusPayUnity {

    /**
     * Serves as both the log tag and the name of the Unity GameObject that UnitySendMessage
     * targets, so the receiving object in the scene must be named "PlusPay".
     */
    private static final String UNITY_MESSAGE_TAG = "PlusPay";

    /**
     * Shared by checkPayOrder, initWeiXinPay and payWithWeiXin; onPayInitialized passes Unity only
     * the order id and drops productId.
     */
    private static final PlusPayCallback paycallback = new PlusPayCallback() {

        @Override
        public void onPayInitialized(String productId, String orderid) {
            unitySendMessage("onPayInitialized", orderid);
        }

        @Override
        public void onPaySuccess(String productId) {
            unitySendMessage("onPaySuccess", productId);
        }

        @Override
        public void onPayFailure(String errorMsg) {
            unitySendMessage("onPayFailure", errorMsg);
        }
    };

    private static void unitySendMessage(String method, String data) {
        // Null becomes "" so Unity always receives a string argument.
        data = data == null ? "" : data;
        Log.d(UNITY_MESSAGE_TAG, "PlusPay SendUnityMessage : " + method + "(" + data + ")");
        UnityPlayer.UnitySendMessage(UNITY_MESSAGE_TAG, method, data);
    }

    /**
     * Prefixes the payload with "Fail:", so data "timeout" reaches Unity as "Fail:timeout"; unlike
     * unitySendMessage it writes no log line.
     */
    private static void unitySendError(String method, String data) {
        String msg = "Fail:" + (data == null ? "" : data);
        UnityPlayer.UnitySendMessage(UNITY_MESSAGE_TAG, method, msg);
    }

    public static void initialize() {
        Log.d(UNITY_MESSAGE_TAG, "Unity call initialize");
        PlusPayHelper.getInstance().initialize(UnityPlayer.currentActivity);
    }

    public static void showLoading() {
        Log.d(UNITY_MESSAGE_TAG, "Unity call showLoading...");
        PlusPayHelper.getInstance().showLoading(UnityPlayer.currentActivity);
    }

    public static void hideLoading() {
        Log.d(UNITY_MESSAGE_TAG, "Unity call hideLoading...");
        PlusPayHelper.getInstance().hideLoading();
    }


    public static void checkPayOrder(String orderno) {
        Log.d(UNITY_MESSAGE_TAG, "Unity call checkPayOrder : " + orderno);
        PlusPayHelper.getInstance().checkPayOrder(UnityPlayer.currentActivity, orderno, paycallback);
    }

    public static void initWeiXinPay(String payload, String productId, String productName, String price) {
        Log.d(UNITY_MESSAGE_TAG, "Unity call initWeiXinPay(" + payload + ", " + productId + ", " + productName + ", " + price + ")");
        // The price arrives as text and is parsed here, so "6.00" becomes 6.0f, while a
        // non-numeric or null price throws before the helper is called.
        PlusPayHelper.getInstance().initWeiXinPay(UnityPlayer.currentActivity, payload, productId, productName, Float.parseFloat(price), paycallback);
    }

    public static void payWithWeiXin() {
        Log.d(UNITY_MESSAGE_TAG, "Unity call payWithWeiXin");
        PlusPayHelper.getInstance().payWithWeiXin(UnityPlayer.currentActivity, paycallback);
    }

    public static boolean isInstallWeiXin() {
        // The helper's answer is returned unchanged; the log line comes after the query so it
        // shows the result.
        boolean installed = PlusPayHelper.getInstance().isInstallWeiXin();
        Log.d(UNITY_MESSAGE_TAG, "Unity call isInstallWeiXin is " + installed);
        return installed;
    }
}
