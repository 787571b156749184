/*
 * One write-back record for a target bill row: the direct source bill and source entry it is
 * written off against, and the amount disposed. ArApHelper.processWriteBackMap sums several
 * records of one target row into a new DisposerInfo that keeps the first record's source ids.
 */
package kd.fi.arapcommon.service.writeback.bill;

import java.math.BigDecimal;

/**
 * 核销回写信息
 */
public class DisposerInfo {

    // 直接源单ID
    private final Long sourceId;
    // 直接源单分录ID
    private final Long sourceEntryId;
    // 核销金额
    private final BigDecimal disposeAmt;

    public DisposerInfo(Long sourceId, Long sourceEntryId, BigDecimal disposeAmt) {
        this.sourceId = sourceId;
        this.sourceEntryId = sourceEntryId;
        this.disposeAmt = disposeAmt;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public Long getSourceEntryId() {
        return sourceEntryId;
    }

    public BigDecimal getDisposeAmt() {
        return disposeAmt;
    }
}
