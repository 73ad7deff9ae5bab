package com.yomob.tgsdklib;

/**
 * Stand-in for the TGADSDK video ad SDK's listener (an ad service, not to be had here).
 */
public interface TGADSDKListener {
    void preloadSuccess();

    void adWillLoad();

    void adIsLoading(double progress);

    void adDidLoad();

    void adWillShow();

    void adVideoCompleted();

    void videoDidClick();

    void webDidClick();

    void adDidClosed();

    void dataError(String msg);

    void adError(String msg);
}
