/*
 * Outcome of syncing one settle record in a manual sync run: the record's id, settle sequence and
 * bill number, the status ("success" or "fail") and, for a failure, the reason.
 */
package kd.fi.arapcommon.ct.param;

import java.io.Serializable;

/**
 * 结算记录手工同步明细结果
 */
public class SyncDetailResult implements Serializable {

    private Long settleRecordId;
    private String settleSeq;
    private String billNo;
    private String status;
    private String failReason;

    public Long getSettleRecordId() {
        return settleRecordId;
    }

    public void setSettleRecordId(Long settleRecordId) {
        this.settleRecordId = settleRecordId;
    }

    public String getSettleSeq() {
        return settleSeq;
    }

    public void setSettleSeq(String settleSeq) {
        this.settleSeq = settleSeq;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFailReason() {
        return failReason;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }
}
