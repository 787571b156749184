/*
 * Moves bills of the REVCFMBILL_DATE entity to the next period directly, without the shared bus or
 * fin bill logic. executeNextPeriod resets each bill's date with the inherited resetBillDate, then
 * saves the whole batch in a single update and records either the bill numbers or a failure in the
 * result.
 */
package kd.fi.arapcommon.nextperiod.task.ar;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.arapcommon.nextperiod.enums.NextPeriodBillDateEnum;
import kd.fi.arapcommon.nextperiod.task.AbstractNextPeriodTask;
import kd.fi.arapcommon.nextperiod.vo.NextPeriodExecuteParam;
import kd.fi.arapcommon.nextperiod.vo.NextPeriodResult;

/**
 * @Description 转下期暂估应收单
 **/
public class RevCfmBillNextPeriodTask extends AbstractNextPeriodTask {

    public RevCfmBillNextPeriodTask(NextPeriodExecuteParam param) {
        super(param);
    }

    @Override
    protected boolean isAr() {
        return true;
    }

    @Override
    protected NextPeriodBillDateEnum getNextPeriodBillDateEnum() {
        return NextPeriodBillDateEnum.REVCFMBILL_DATE;
    }

    @Override
    protected NextPeriodResult executeNextPeriod(List<DynamicObject> bills, NextPeriodResult result) {
        String entityName = getNextPeriodBillDateEnum().getEntityName();
        // A null list returns null instead of the result passed in. An empty list still goes on to
        // update an empty array.
        if (bills == null) {
            logger.info("==>单据【" + entityName + "】本次不存在转下期在途单据");
            return null;
        }
        // 重置单据日期
        resetBillDate(bills);
        // The reset has to come before the update, because the update persists the changed
        // objects. Any exception marks every bill in the batch as failed with its message.
        try {
            logger.info("==>更新【" + bills.size() + "】张暂估应收单");
            // 保存单据
            SaveServiceHelper.update(bills.toArray(new DynamicObject[0]));
            setBillNoForResult(result, bills);
        } catch (Exception ex) {
            logger.error("更新暂估应收单异常:" + ExceptionUtils.getExceptionStackTraceMessage(ex));
            setFailureDetailsForResult(result, bills, ex.getMessage());
        }
        return result;
    }
}
