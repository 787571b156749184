/*
 * Configures the next-period transfer of receivable liquidation bills for
 * AbstractNoParamNextPeriodTask. It returns true from isAr, binds the task to AR_LIQUIDATION_DATE
 * and names liquidationdate as the only date field to update.
 */
package kd.fi.arapcommon.nextperiod.task.ar;

import java.util.HashSet;
import java.util.Set;

import kd.fi.arapcommon.nextperiod.enums.NextPeriodBillDateEnum;
import kd.fi.arapcommon.nextperiod.task.AbstractNoParamNextPeriodTask;
import kd.fi.arapcommon.nextperiod.vo.NextPeriodExecuteParam;

/**
 * @Description 转下期应收清账补录单业务
 **/
public class ArLiquidationNextPeriodTask extends AbstractNoParamNextPeriodTask {

    public ArLiquidationNextPeriodTask(NextPeriodExecuteParam param) {
        super(param);
    }

    @Override
    protected boolean isAr() {
        return true;
    }

    @Override
    protected NextPeriodBillDateEnum getNextPeriodBillDateEnum() {
        return NextPeriodBillDateEnum.AR_LIQUIDATION_DATE;
    }

    @Override
    protected Set<String> getUpdateDateFields() {
        // A new set is built on each call. It holds the same single field as the payable
        // liquidation task, which is the field AuditDataChangeValidator compares for
        // ar_liquidation.
        Set<String> dateFields = new HashSet<>();
        dateFields.add("liquidationdate");
        return dateFields;
    }
}
