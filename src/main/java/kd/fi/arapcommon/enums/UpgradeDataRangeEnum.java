/*
 * How far back from today an upgrade reaches: getValue is the number of days before today where
 * the upgraded data starts. ALL reaches back far enough to take every bill.
 */
package kd.fi.arapcommon.enums;

public enum UpgradeDataRangeEnum {
    ONE_MONTH(31),
    ONE_YEAR(365),
    ALL(36500);

    private final int value;

    UpgradeDataRangeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
