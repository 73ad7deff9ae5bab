/*
 * Imitates the ad network as one shared instance. Starting flags an ad as ready and tells
 * listeners so on the main looper. A play posts will-show and did-show at once, then close one
 * second later.
 */
package com.centrixlink.SDK;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the Centrixlink ad SDK (an ad service, not to be had here): a network that always
 * has an ad once started. A play lasts one second; its events reach the listeners on the main
 * looper.
 */
public class Centrixlink {
    private static final long PLAY_MILLIS = 1000;
    private static Centrixlink instance = null;

    private final List<CentrixlinkVideoADListener> listeners = new ArrayList<CentrixlinkVideoADListener>();
    private boolean started = false;

    public static synchronized Centrixlink sharedInstance() {
        if (instance == null) {
            instance = new Centrixlink();
        }
        return instance;
    }

    public void setDebugEnable(boolean debug) {
    }

    public void setDebugCallBack(Object callBack) {
    }

    public void startWithAppID(Activity activity, String appId, String secretKey) {
        started = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (CentrixlinkVideoADListener listener : new ArrayList<>(listeners)) {
                listener.centrixLinkHasPreloadAD(true);
            }
        });
    }

    public void addEventListeners(CentrixlinkVideoADListener listener) {
        listeners.add(listener);
    }

    public void removeEventListeners(CentrixlinkVideoADListener listener) {
        listeners.remove(listener);
    }

    public boolean hasPreloadAD() {
        return started;
    }

    public void playAD(Activity activity) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            for (CentrixlinkVideoADListener listener : new ArrayList<>(listeners)) {
                listener.centrixLinkVideoADWillShow(null);
                listener.centrixLinkVideoADDidShow(null);
            }
        });
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                main.post(() -> {
                    for (CentrixlinkVideoADListener listener : new ArrayList<>(listeners)) {
                        listener.centrixLinkVideoADClose(null);
                    }
                });
            }
        }, PLAY_MILLIS);
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
