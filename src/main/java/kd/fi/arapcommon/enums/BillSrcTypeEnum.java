/*
 * Where a bill came from, as stored in its billsrctype field. Only the imported source is named
 * here: imported bills keep the repayment plan they were imported with when it falls due later.
 */
package kd.fi.arapcommon.enums;

public enum BillSrcTypeEnum {

    IMPORT("2");

    private final String value;

    BillSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
