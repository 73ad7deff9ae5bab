/*
 * Signals that showing an ad failed, carrying the reason.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

public class TGSDKADShowADFailException extends Exception {
    public TGSDKADShowADFailException(String message) {
        super(message);
    }
}
