/*
 * Callbacks a plugin makes about one shown ad, each naming the plugin.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

public interface ITGADListener {
    void onShowSuccess(String adName);

    void onShowFailed(String adName, String error);

    void onADComplete(String adName);

    void onADClick(String adName);

    void onADClose(String adName);
}
