/*
 * Binds the shared business-bill transfer in AbstractBusBillNextPeriodTask to payable business
 * bills. It returns false from isAr and uses APBUSBILL_DATE, and it keeps the inherited selectors
 * and date fields.
 */
package kd.fi.arapcommon.nextperiod.task.ap;

import kd.fi.arapcommon.nextperiod.enums.NextPeriodBillDateEnum;
import kd.fi.arapcommon.nextperiod.task.AbstractBusBillNextPeriodTask;
import kd.fi.arapcommon.nextperiod.vo.NextPeriodExecuteParam;

/**
 * @Description 转下期应付应付单业务
 **/
public class BusApBillNextPeriodTask extends AbstractBusBillNextPeriodTask {

    public BusApBillNextPeriodTask(NextPeriodExecuteParam param) {
        super(param);
    }

    @Override
    protected boolean isAr() {
        return false;
    }

    @Override
    protected NextPeriodBillDateEnum getNextPeriodBillDateEnum() {
        return NextPeriodBillDateEnum.APBUSBILL_DATE;
    }
}
