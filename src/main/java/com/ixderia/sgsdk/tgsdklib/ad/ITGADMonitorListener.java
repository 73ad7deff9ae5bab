/*
 * Fetch failures and skips, by plugin name; TGSDKADTgcpad reports fetch failures here.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

public interface ITGADMonitorListener {
    void onADFetchFailed(String adName, String error);

    void onADSkip(String adName);
}
