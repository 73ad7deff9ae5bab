package com.yomob.tgsdklib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the TGADSDK video ad SDK (an ad service, not to be had here): once initialized, a
 * preload always finds an ad. A play lasts one second; its events reach the listener on the main
 * looper.
 */
public class TGADSDK {
    private static final long PLAY_MILLIS = 1000;
    private static TGADSDK instance = null;

    private TGADSDKListener listener = null;
    private boolean loaded = false;

    public static synchronized void initialize(Activity activity, String appId, String adxUrl, TGADSDKListener listener) {
        sharedInstance().listener = listener;
    }

    public static synchronized TGADSDK sharedInstance() {
        if (instance == null) {
            instance = new TGADSDK();
        }
        return instance;
    }

    public void preloadVideoAD() {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.adWillLoad();
            listener.adIsLoading(1.0);
            loaded = true;
            listener.adDidLoad();
            listener.preloadSuccess();
        });
    }

    public boolean couldShowVideoAD() {
        return loaded;
    }

    public void showVideoAD() {
        final Handler main = new Handler(Looper.getMainLooper());
        if (!loaded) {
            main.post(() -> listener.adError("no ad loaded"));
            return;
        }
        main.post(() -> listener.adWillShow());
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                main.post(() -> {
                    listener.adVideoCompleted();
                    listener.adDidClosed();
                });
            }
        }, PLAY_MILLIS);
    }
}
