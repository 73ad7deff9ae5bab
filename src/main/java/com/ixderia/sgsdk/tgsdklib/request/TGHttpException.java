package com.ixderia.sgsdk.tgsdklib.request;

/**
 * Unchecked, so a request callback that declares no IOException can throw it.
 */
public class TGHttpException extends RuntimeException {
    public TGHttpException(String title, String detail) {
        super(title + " : " + detail);
    }
}
