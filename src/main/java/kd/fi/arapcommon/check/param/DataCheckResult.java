/*
 * Result of one item of a data-check task: which task and item it belongs to, its execution
 * status, how many bills were checked, how many were abnormal and the abnormal bills themselves.
 * DataCheckHelper writes it into the stored result of that task item.
 */
package kd.fi.arapcommon.check.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.arapcommon.check.base.AbnormalBillInfo;

/**
 * 数据检查结果
 */
public class DataCheckResult implements Serializable {

    private Long taskId;
    private String checkItem;
    private String entity;
    private String execStatus;
    private int billCount;
    private int errorCount;
    private final List<AbnormalBillInfo> entries = new ArrayList<>(10);

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getCheckItem() {
        return checkItem;
    }

    public void setCheckItem(String checkItem) {
        this.checkItem = checkItem;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getExecStatus() {
        return execStatus;
    }

    public void setExecStatus(String execStatus) {
        this.execStatus = execStatus;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public List<AbnormalBillInfo> getEntries() {
        return entries;
    }
}
