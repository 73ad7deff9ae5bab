package mobi.oneway.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the OneWay ad SDK (an ad service, not to be had here): a network that always has
 * an ad once initialized. A play lasts one second; its events reach the listener on the main
 * looper.
 */
public class OnewaySdk {
    private static final long PLAY_MILLIS = 1000;
    private static OnewaySdkListener listener = null;
    private static boolean inited = false;

    public static boolean isInited() {
        return inited;
    }

    public static void init(Activity activity, String publishId, OnewaySdkListener sdkListener, boolean debug) {
        listener = sdkListener;
        inited = true;
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdReady(null));
    }

    public static boolean isPlacementAdPlayable(String placementId) {
        return inited;
    }

    public static void showAdVideo(Activity activity, final String placementId) {
        final Handler main = new Handler(Looper.getMainLooper());
        if (!inited) {
            main.post(() -> listener.onSdkError(OnewaySdkError.NOT_INITIALIZED, "not initialized"));
            return;
        }
        main.post(() -> listener.onAdStart(placementId));
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                main.post(() -> listener.onAdFinish(placementId, OnewayVideoFinishType.COMPLETED));
            }
        }, PLAY_MILLIS);
    }
}
