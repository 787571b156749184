/*
 * For bill entities without a rollover date parameter, sets every field from getUpdateDateFields
 * to the next period's first date, saves all bills in one batch update, and records each bill as a
 * success or a failure.
 */
package kd.fi.arapcommon.nextperiod.task;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.arapcommon.nextperiod.vo.NextPeriodExecuteParam;
import kd.fi.arapcommon.nextperiod.vo.NextPeriodResult;

public abstract class AbstractNoParamNextPeriodTask extends AbstractNextPeriodTask {
    public static final String LIQUIDATION_DATE = "liquidationdate";
    public static final String RECEIVE_DATE = "receivedate";

    public AbstractNoParamNextPeriodTask(NextPeriodExecuteParam param) {
        super(param);
    }

    protected abstract Set<String> getUpdateDateFields();


    /**
     * Adds the date fields to the query so they are loaded before being overwritten.
     */
    @Override
    protected Set<String> getSelectors() {
        Set<String> commonSelectors = super.getSelectors();
        commonSelectors.addAll(getUpdateDateFields());
        return commonSelectors;
    }

    @Override
    protected NextPeriodResult executeNextPeriod(List<DynamicObject> bills, NextPeriodResult result) {
        String entityName = getNextPeriodBillDateEnum().getEntityName();
        // A null list returns null, while an empty list still goes through the update.
        if (bills == null) {
            logger.info("==>单据【" + entityName + "】本次不存在转下期在途单据");
            return null;
        }
        //执行单据的日期设置
        for (DynamicObject bill : bills) {
            setModifyInfo(bill);
            Set<String> updDateFields = getUpdateDateFields();
            for (String dateField : updDateFields) {
                bill.set(dateField, param.getNextPeriodFirstDate());
            }
        }
        //保存
        try {
            logger.info("==>更新【" + bills.size() + "】张" + entityName);
            SaveServiceHelper.update(bills.toArray(new DynamicObject[0]));
            setBillNoForResult(result, bills);
        } catch (Exception ex) {
            logger.error("==>更新" + entityName + "异常。" + ExceptionUtils.getExceptionStackTraceMessage(ex));
            setFailureDetailsForResult(result, bills, ex.getMessage());
        }
        return result;
    }
}
