package com.ixderia.sgsdk.tgsdklib.ad;

/**
 * A cross-promotion plugin: it knows the app id its ad promotes.
 */
public interface CPAdSDK {
    String toappid();
}
