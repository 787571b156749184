/*
 * Names the bills one concurrency control covers: the bill entity, the biz code of the operation
 * (see ConcuCtrlBizEnum) and the bill IDs. needWait asks the control to wait for bills held by
 * another run instead of failing at once; it is off unless given.
 */
package kd.fi.arapcommon.service.concurrency;

import java.io.Serializable;
import java.util.Set;

public class BillConcuControlParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private String billEntity;
    private String biz;
    private Set<Long> billIds;
    private boolean needWait;

    public BillConcuControlParam(String billEntity, String biz, Set<Long> billIds) {
        this(billEntity, biz, billIds, false);
    }

    public BillConcuControlParam(String billEntity, String biz, Set<Long> billIds, boolean needWait) {
        this.billEntity = billEntity;
        this.biz = biz;
        this.billIds = billIds;
        this.needWait = needWait;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public String getBiz() {
        return biz;
    }

    public Set<Long> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Long> billIds) {
        this.billIds = billIds;
    }

    public boolean isNeedWait() {
        return needWait;
    }

    @Override
    public String toString() {
        return "BillConcuControlParam{billEntity=" + billEntity + ", biz=" + biz + ", billIds=" + billIds + ", needWait=" + needWait + "}";
    }
}
