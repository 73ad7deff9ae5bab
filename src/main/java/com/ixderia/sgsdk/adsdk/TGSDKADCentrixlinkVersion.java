/*
 * Supplies the fixed Centrixlink SDK version string to the adapter that extends it.
 */
package com.ixderia.sgsdk.adsdk;

import com.ixderia.sgsdk.tgsdklib.ad.ITGSDKAD;

public abstract class TGSDKADCentrixlinkVersion implements ITGSDKAD{

    @Override
    public String version() {
        return "1.6.7";
    }
}
