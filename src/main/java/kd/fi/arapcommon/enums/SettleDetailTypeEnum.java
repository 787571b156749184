/*
 * Two settlement detail granularities, by header or by entry, each carrying the lower-case code
 * that getValue returns.
 */
package kd.fi.arapcommon.enums;

import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum SettleDetailTypeEnum {

    BYHEAD("byhead"), BYENTRY("byentry");


    private String intValue;

    SettleDetailTypeEnum(String value) {
        this.intValue = value;
    }

    @SdkDeprecated
    public String getValue() {
        return intValue;
    }
}
