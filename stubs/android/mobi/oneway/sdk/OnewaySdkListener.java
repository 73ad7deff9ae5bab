package mobi.oneway.sdk;

/**
 * Stand-in for the OneWay ad SDK's listener (an ad service, not to be had here).
 */
public interface OnewaySdkListener {
    void onAdReady(String placementId);

    void onAdStart(String placementId);

    void onAdFinish(String placementId, OnewayVideoFinishType type);

    void onSdkError(OnewaySdkError error, String message);
}
