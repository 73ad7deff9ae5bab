package mobi.oneway.sdk;

/**
 * Stand-in for the OneWay ad SDK's ways a video ends (an ad service, not to be had here).
 */
public enum OnewayVideoFinishType {
    COMPLETED,
    SKIPPED,
    ERROR
}
