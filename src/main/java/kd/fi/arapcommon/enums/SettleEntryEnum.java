/*
 * Which bill rows a settlement works on, as the int code of the settle entry parameter: 1 the
 * detail entries, 2 the plan (payment or receipt schedule) rows.
 */
package kd.fi.arapcommon.enums;

public enum SettleEntryEnum {
    DETAIL(1), PLAN(2);

    private final int value;

    SettleEntryEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
