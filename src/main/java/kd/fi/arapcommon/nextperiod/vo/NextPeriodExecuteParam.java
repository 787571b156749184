/*
 * Holds the inputs for one carry-forward-to-next-period run: the business organisation, the check
 * item, the begin and end dates of the range, and the first day of the next period. Each setter
 * returns the same instance, so callers can build a parameter object in one chained expression and
 * then pass it to validate before the run.
 */
package kd.fi.arapcommon.nextperiod.vo;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.vo.CheckItemDetailInfo;

/**
 * 结转下期任务执行参数
 */
public class NextPeriodExecuteParam {


    /**
     * 业务组织
     */
    private DynamicObject org;

    /**
     * 核算类型
     */
    private CheckItemDetailInfo chkItem;

    /**
     * 起始日期
     */
    private Date beginDate;

    /**
     * 结束日期
     */
    private Date endDate;

    /**
     * 下期首日
     */
    private Date nextPeriodFirstDate;

    public DynamicObject getOrg() {
        return org;
    }

    /**
     * Returns this so that calls can be chained; the other setters do the same.
     */
    public NextPeriodExecuteParam setOrg(DynamicObject org) {
        this.org = org;
        return this;
    }

    public CheckItemDetailInfo getChkItem() {
        return chkItem;
    }

    public NextPeriodExecuteParam setChkItem(CheckItemDetailInfo chkItem) {
        this.chkItem = chkItem;
        return this;
    }


    public Date getBeginDate() {
        return beginDate;
    }

    public NextPeriodExecuteParam setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
        return this;
    }

    public Date getEndDate() {
        return endDate;
    }

    public NextPeriodExecuteParam setEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }

    public Date getNextPeriodFirstDate() {
        return nextPeriodFirstDate;
    }

    public NextPeriodExecuteParam setNextPeriodFirstDate(Date nextPeriodFirstDate) {
        this.nextPeriodFirstDate = nextPeriodFirstDate;
        return this;
    }

    /**
     * 校验Param参数
     *
     * @param param 参数
     */
    public static void validate(NextPeriodExecuteParam param) {
        // Fields are checked in a fixed order, and the first one that is null throws. A parameter
        // missing both org and endDate therefore reports only "Org is null".
        if (null == param) {
            throw new KDBizException("NextPeriodExecuteParam is null");
        }

        if (param.getOrg() == null) {
            throw new KDBizException("Org is null");
        }

        if (param.getChkItem() == null) {
            throw new KDBizException("chkItem is null");
        }

        if (param.getBeginDate() == null) {
            throw new KDBizException("beginDate is null");
        }

        if (param.getEndDate() == null) {
            throw new KDBizException("endDate is null");
        }

        // All five values must be non-null to pass. The checks do not compare beginDate, endDate
        // or nextPeriodFirstDate with one another.
        if (param.getNextPeriodFirstDate() == null) {
            throw new KDBizException("nextPeriodFirstDate is null");
        }
    }
}
