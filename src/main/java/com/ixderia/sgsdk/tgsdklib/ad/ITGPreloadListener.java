/*
 * Preload outcomes by scene, plus per-plugin signals that an ad has loaded.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

public interface ITGPreloadListener {
    void onPreloadSuccess(String scenes);

    void onPreloadFailed(String scene, String error);

    void onCPADLoaded(String adName);

    void onVideoADLoaded(String adName);
}
