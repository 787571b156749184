/*
 * Parameter of one item of a data-check task: the task and the item (its class name) it runs for,
 * the entity and org whose bills it checks and the begin and end dates of the checked range.
 */
package kd.fi.arapcommon.check.param;

import java.io.Serializable;
import java.util.Date;

/**
 * 数据检查任务参数
 */
public class DataCheckTaskParam implements Serializable {

    private Long taskId;
    private String checkItem;
    private String entity;
    private long orgId;
    private Date beginDate;
    private Date endDate;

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

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
