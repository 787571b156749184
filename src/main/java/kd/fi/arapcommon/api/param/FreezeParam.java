/*
 * One bill of a freeze or unfreeze request sent to a freeze service: the bill id, the reason and
 * the operation type (manual or auto) that go into the freeze log, and, for an entry-level
 * request, the ids of the entries to change; without entryFreeze the whole bill changes.
 */
package kd.fi.arapcommon.api.param;

import java.io.Serializable;
import java.util.Set;

public class FreezeParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long billId;
    private String freezeReason;
    private String opType;
    private boolean entryFreeze;
    private Set<Long> entryIds;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getFreezeReason() {
        return freezeReason;
    }

    public void setFreezeReason(String freezeReason) {
        this.freezeReason = freezeReason;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public boolean isEntryFreeze() {
        return entryFreeze;
    }

    public void setEntryFreeze(boolean entryFreeze) {
        this.entryFreeze = entryFreeze;
    }

    public Set<Long> getEntryIds() {
        return entryIds;
    }

    public void setEntryIds(Set<Long> entryIds) {
        this.entryIds = entryIds;
    }
}
