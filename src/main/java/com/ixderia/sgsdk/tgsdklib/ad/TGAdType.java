package com.ixderia.sgsdk.tgsdklib.ad;

/**
 * Scene types, by the type code the ad server sends.
 */
public enum TGAdType {
    TGAdTypeCP("1"),
    TGAdType3rdAward("2"),
    TGAdType3rdVideo("3"),
    TGAdType3rdInterstitial("4");

    final String code;

    TGAdType(String code) {
        this.code = code;
    }

    static TGAdType fromCode(String code) {
        for (TGAdType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
