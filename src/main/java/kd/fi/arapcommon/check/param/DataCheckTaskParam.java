/*
 * Parameter of a data-check task as the cross-tenant auto-settle-record check reads it: the begin
 * and end dates of the checked range.
 */
package kd.fi.arapcommon.check.param;

import java.io.Serializable;
import java.util.Date;

/**
 * 数据检查任务参数
 */
public class DataCheckTaskParam implements Serializable {

    private Date beginDate;
    private Date endDate;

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
