package com.ixderia.sgsdk.tgsdklib.request;

/**
 * A failed request: its message, title : detail, goes to the request's error callback.
 */
public class TGHttpException extends RuntimeException {
    public TGHttpException(String title, String detail) {
        super(title + " : " + detail);
    }
}
