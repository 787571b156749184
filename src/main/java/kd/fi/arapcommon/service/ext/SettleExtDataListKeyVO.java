/*
 * One extra column of a manual settlement grid: an extension field of the side's bills (configured
 * for its settlement records, see SettleExtDataLoader) and its display name, the column header.
 */
package kd.fi.arapcommon.service.ext;

import java.io.Serializable;

public class SettleExtDataListKeyVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String settleBillKey;
    private final String settleBillKeyName;

    public SettleExtDataListKeyVO(String settleBillKey, String settleBillKeyName) {
        this.settleBillKey = settleBillKey;
        this.settleBillKeyName = settleBillKeyName;
    }

    public String getSettleBillKeyName() {
        return settleBillKeyName;
    }
}
