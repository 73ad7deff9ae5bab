/*
 * Supplies the version string reported by the Oneway plugin adapter.
 */
package com.ixderia.sgsdk.adsdk;

import com.ixderia.sgsdk.tgsdklib.ad.ITGSDKAD;

public abstract class TGSDKADOnewayVersion implements ITGSDKAD {

    @Override
    public String version() {
        return "1.6.7";
    }

}
