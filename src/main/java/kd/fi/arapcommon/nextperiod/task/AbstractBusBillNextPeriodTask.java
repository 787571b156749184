/*
 * Moves business bills into the next period: the inherited resetBillDate sets their dates first.
 * Under BOOK_BIZ_DUE_DATE, any due date before the next period's first date is moved up to that
 * date. All bills are then written in one batch update, and their bill numbers, or the failure
 * details for the whole batch, are recorded in the shared result.
 */
package kd.fi.arapcommon.nextperiod.task;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.arapcommon.nextperiod.enums.NextPeriodBillDateValueEnum;
import kd.fi.arapcommon.nextperiod.vo.NextPeriodExecuteParam;
import kd.fi.arapcommon.nextperiod.vo.NextPeriodResult;

/**
 * description: 业务单据转下期抽象
 *
 */
public abstract class AbstractBusBillNextPeriodTask extends AbstractNextPeriodTask {

    public AbstractBusBillNextPeriodTask(NextPeriodExecuteParam param) {
        super(param);
    }

    @Override
    protected NextPeriodResult executeNextPeriod(List<DynamicObject> bills, NextPeriodResult result) {
        String entityName = getNextPeriodBillDateEnum().getEntityName();
        if (bills == null) {
            logger.info("==>单据【" + entityName + "】本次不存在转下期在途单据");
            // A null list returns null instead of the result object, so callers must handle null
            // here.
            return null;
        }
        // 处理单据日期
        resetBillDate(bills);
        // 参数为BOOK_BIZ_DUE_DATE时，早于下期首日的到期日改为下期首日
        NextPeriodBillDateValueEnum paramValue = getNextPeriodBillDateValue();
        if (NextPeriodBillDateValueEnum.BOOK_BIZ_DUE_DATE == paramValue) {
            logger.info("==>根据转下期参数值【" + paramValue + "】设置到期日期");
            for (DynamicObject bill : bills) {
                Date dueDate = bill.getDate("duedate");
                // Bills with no due date are left as they are. A due date on or after the first
                // day is unchanged, and an earlier one is replaced by the first day.
                if (null != dueDate && dueDate.before(param.getNextPeriodFirstDate())) {
                    bill.set("duedate", param.getNextPeriodFirstDate());
                }
            }
        }
        try {
            logger.info("==>更新【" + bills.size() + "】张" + entityName);
            // A single batch update covers every bill, so one exception marks all of them as
            // failed with the exception message.
            SaveServiceHelper.update(bills.toArray(new DynamicObject[0]));
            setBillNoForResult(result, bills);
        } catch (Exception ex) {
            logger.error("更新" + bills.size() + "张" + entityName + "异常。" + ExceptionUtils.getExceptionStackTraceMessage(ex));
            setFailureDetailsForResult(result, bills, ex.getMessage());
        }
        return result;
    }
}
