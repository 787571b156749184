/*
 * Binds the shared business-bill transfer in AbstractBusBillNextPeriodTask to receivable business
 * bills. It returns true from isAr and uses ARBUSBILL_DATE, and it keeps the inherited selectors
 * and date fields.
 */
package kd.fi.arapcommon.nextperiod.task.ar;

import kd.fi.arapcommon.nextperiod.enums.NextPeriodBillDateEnum;
import kd.fi.arapcommon.nextperiod.task.AbstractBusBillNextPeriodTask;
import kd.fi.arapcommon.nextperiod.vo.NextPeriodExecuteParam;

/**
 * @Description 转下期应收应收单业务
 **/
public class BusArBillNextPeriodTask extends AbstractBusBillNextPeriodTask {

    public BusArBillNextPeriodTask(NextPeriodExecuteParam param) {
        super(param);
    }

    @Override
    protected boolean isAr() {
        return true;
    }

    @Override
    protected NextPeriodBillDateEnum getNextPeriodBillDateEnum() {
        return NextPeriodBillDateEnum.ARBUSBILL_DATE;
    }
}
