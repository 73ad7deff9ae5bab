/*
 * Signals that fetching an ad failed, carrying the reason.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

public class TGSDKADFetchFailException extends Exception {
    public TGSDKADFetchFailException(String message) {
        super(message);
    }
}
