/*
 * Supplies the version string reported by the TGADSDK plugin adapter.
 */
package com.ixderia.sgsdk.adsdk;

import com.ixderia.sgsdk.tgsdklib.ad.ITGSDKAD;

public abstract class TGSDKADTgadsdkVersion implements ITGSDKAD {

    @Override
    public String version() {
        return "1.6.7";
    }

}
