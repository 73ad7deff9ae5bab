/*
 * Answers to whether a scene's ad can be shown right now.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

public enum TGAdStatus {
    TGADIsOK,
    TGSDKNotInitialize,
    TGADNotPreload,
    TGADConfigNotFound,
    TGADIsABTest,
    TGADNotReady
}
