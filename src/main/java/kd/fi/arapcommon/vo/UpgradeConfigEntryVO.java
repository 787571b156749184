/*
 * One entry of an upgrade task: the stretch of data dates one step upgrades, its place (seq), its
 * status and exception text, and the stored row's id (entryId, 0 until written) under its head
 * (billId). first and createUpgradeTask come from the task run that made it.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.util.Date;

public class UpgradeConfigEntryVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private long billId;
    private long entryId;
    private int seq;
    private Date dataStartDate;
    private Date dataEndTime;
    private String executeStatus;
    private String exceptionInfo;
    private String exceptionInfoTag;
    private boolean first;
    private boolean createUpgradeTask;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Date getDataStartDate() {
        return dataStartDate;
    }

    public void setDataStartDate(Date dataStartDate) {
        this.dataStartDate = dataStartDate;
    }

    public Date getDataEndTime() {
        return dataEndTime;
    }

    public void setDataEndTime(Date dataEndTime) {
        this.dataEndTime = dataEndTime;
    }

    public String getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(String executeStatus) {
        this.executeStatus = executeStatus;
    }

    public String getExceptionInfo() {
        return exceptionInfo;
    }

    public void setExceptionInfo(String exceptionInfo) {
        this.exceptionInfo = exceptionInfo;
    }

    public String getExceptionInfoTag() {
        return exceptionInfoTag;
    }

    public void setExceptionInfoTag(String exceptionInfoTag) {
        this.exceptionInfoTag = exceptionInfoTag;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public boolean isCreateUpgradeTask() {
        return createUpgradeTask;
    }

    public void setCreateUpgradeTask(boolean createUpgradeTask) {
        this.createUpgradeTask = createUpgradeTask;
    }
}
