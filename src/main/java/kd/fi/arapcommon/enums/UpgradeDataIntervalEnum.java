/*
 * Size class of the data an upgrade touches, judged from the rows of the last 31 days, and the
 * number of days each upgrade entry covers for it. LITTLE data is upgraded whole in one entry, MANY
 * up to 30 days ago inline and the rest in the background, OVERMUCH only in the background.
 */
package kd.fi.arapcommon.enums;

public enum UpgradeDataIntervalEnum {
    LITTLE(10000, 36500),
    MANY(100000, 30),
    OVERMUCH(Integer.MAX_VALUE, 7);

    /** Row counts below this fall in the class. */
    private final int maxCount;
    private final int interval;

    UpgradeDataIntervalEnum(int maxCount, int interval) {
        this.maxCount = maxCount;
        this.interval = interval;
    }

    public int getInterval() {
        return interval;
    }

    public static UpgradeDataIntervalEnum getIntervalByDataCount(int count) {
        for (UpgradeDataIntervalEnum e : values()) {
            if (count < e.maxCount) {
                return e;
            }
        }
        return OVERMUCH;
    }
}
