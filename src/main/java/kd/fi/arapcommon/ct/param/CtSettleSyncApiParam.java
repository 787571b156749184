/*
 * One settle record of the group tenant as sent to a member tenant's settle-sync API: the record
 * entity and id, settle type, relation and date, the cross-currency flag, the org, the main side
 * (entity, the sender's bill and entry ids and the receiver's ids they map to, settled amount) and
 * the associated sides.
 */
package kd.fi.arapcommon.ct.param;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * 结算同步接口参数
 */
public class CtSettleSyncApiParam implements Serializable {

    private String settlerecordEntity;
    private long srcSettleRecordId;
    private String settleType;
    private String settleRelation;
    private Date settleDate;
    /**
     * Defaults to false until set. toString leaves this flag and settleDate out, so a logged
     * parameter shows neither of them.
     */
    private boolean diffCurrencySettle;
    /**
     * This is a primitive long, so an org that was never set reads as 0, not null.
     */
    private long orgId;
    private String entity;
    private long billId;
    private long billEntryId;
    private long syncSysBillId;
    private long syncSysBillEntryId;
    /**
     * This can be null. toString then prints the text "null" for it.
     */
    private BigDecimal settleAmt;
    /**
     * Held by reference: getAsstParam returns the same list that setAsstParam stored. It stays
     * null until set, so callers must check it before they iterate.
     */
    private List<CtSettleSyncApiEntryParam> asstParam;

    public String getSettlerecordEntity() {
        return settlerecordEntity;
    }

    public void setSettlerecordEntity(String settlerecordEntity) {
        this.settlerecordEntity = settlerecordEntity;
    }

    public long getSrcSettleRecordId() {
        return srcSettleRecordId;
    }

    public void setSrcSettleRecordId(long srcSettleRecordId) {
        this.srcSettleRecordId = srcSettleRecordId;
    }

    public String getSettleType() {
        return settleType;
    }

    public void setSettleType(String settleType) {
        this.settleType = settleType;
    }

    public String getSettleRelation() {
        return settleRelation;
    }

    public void setSettleRelation(String settleRelation) {
        this.settleRelation = settleRelation;
    }

    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }

    public boolean isDiffCurrencySettle() {
        return diffCurrencySettle;
    }

    public void setDiffCurrencySettle(boolean diffCurrencySettle) {
        this.diffCurrencySettle = diffCurrencySettle;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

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

    public List<CtSettleSyncApiEntryParam> getAsstParam() {
        return asstParam;
    }

    public void setAsstParam(List<CtSettleSyncApiEntryParam> asstParam) {
        this.asstParam = asstParam;
    }

    /**
     * Builds one line of text for logs. Each associated side appears through
     * CtSettleSyncApiEntryParam.toString inside the list's brackets, so one entry gives
     * "asstParam=[{entity=..., billId=..., ...}]".
     */
    @Override
    public String toString() {
        return "{settlerecordEntity=" + settlerecordEntity + ", srcSettleRecordId=" + srcSettleRecordId + ", settleType=" + settleType
                + ", settleRelation=" + settleRelation + ", orgId=" + orgId + ", entity=" + entity + ", billId=" + billId
                + ", billEntryId=" + billEntryId + ", syncSysBillId=" + syncSysBillId + ", syncSysBillEntryId=" + syncSysBillEntryId
                + ", settleAmt=" + settleAmt + ", asstParam=" + asstParam + "}";
    }
}
