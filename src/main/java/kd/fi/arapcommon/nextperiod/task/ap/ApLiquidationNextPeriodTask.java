/*
 * Configures the next-period transfer of payable liquidation bills for
 * AbstractNoParamNextPeriodTask. It returns false from isAr, binds the task to AP_LIQUIDATION_DATE
 * and names liquidationdate as the only date field to update.
 */
package kd.fi.arapcommon.nextperiod.task.ap;

import java.util.HashSet;
import java.util.Set;

import kd.fi.arapcommon.nextperiod.enums.NextPeriodBillDateEnum;
import kd.fi.arapcommon.nextperiod.task.AbstractNoParamNextPeriodTask;
import kd.fi.arapcommon.nextperiod.vo.NextPeriodExecuteParam;

/**
 * @Description 转下期应付清账补录单业务
 **/
public class ApLiquidationNextPeriodTask extends AbstractNoParamNextPeriodTask {

    public ApLiquidationNextPeriodTask(NextPeriodExecuteParam param) {
        super(param);
    }

    @Override
    protected boolean isAr() {
        return false;
    }

    @Override
    protected NextPeriodBillDateEnum getNextPeriodBillDateEnum() {
        return NextPeriodBillDateEnum.AP_LIQUIDATION_DATE;
    }

    @Override
    protected Set<String> getUpdateDateFields() {
        // Only liquidationdate is updated, and it is the same field AuditDataChangeValidator
        // compares for ap_liquidation.
        Set<String> dateFields = new HashSet<>();
        dateFields.add("liquidationdate");
        return dateFields;
    }
}
