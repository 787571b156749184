/*
 * One associated (asst) side of a settle record sent to the settle-sync API: the bill entity, the
 * sender's bill and entry ids, the receiver's bill and entry ids they map to (syncSysBillId and
 * syncSysBillEntryId), the settled amount and, for cash bills, the core bill type.
 */
package kd.fi.arapcommon.ct.param;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 结算同步接口辅方参数
 */
public class CtSettleSyncApiEntryParam implements Serializable {

    private String entity;
    private long billId;
    private long billEntryId;
    private long syncSysBillId;
    private long syncSysBillEntryId;
    private BigDecimal settleAmt;
    private String coreBilltype;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public long getBillEntryId() {
        return billEntryId;
    }

    public void setBillEntryId(long billEntryId) {
        this.billEntryId = billEntryId;
    }

    public long getSyncSysBillId() {
        return syncSysBillId;
    }

    public void setSyncSysBillId(long syncSysBillId) {
        this.syncSysBillId = syncSysBillId;
    }

    public long getSyncSysBillEntryId() {
        return syncSysBillEntryId;
    }

    public void setSyncSysBillEntryId(long syncSysBillEntryId) {
        this.syncSysBillEntryId = syncSysBillEntryId;
    }

    public BigDecimal getSettleAmt() {
        return settleAmt;
    }

    public void setSettleAmt(BigDecimal settleAmt) {
        this.settleAmt = settleAmt;
    }

    public String getCoreBilltype() {
        return coreBilltype;
    }

    public void setCoreBilltype(String coreBilltype) {
        this.coreBilltype = coreBilltype;
    }

    @Override
    public String toString() {
        return "{entity=" + entity + ", billId=" + billId + ", billEntryId=" + billEntryId + ", syncSysBillId=" + syncSysBillId
                + ", syncSysBillEntryId=" + syncSysBillEntryId + ", settleAmt=" + settleAmt + ", coreBilltype=" + coreBilltype + "}";
    }
}
