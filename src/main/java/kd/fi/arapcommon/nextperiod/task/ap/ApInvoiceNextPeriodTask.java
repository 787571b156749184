/*
 * Configures the next-period transfer of payable invoices for AbstractNoParamNextPeriodTask. It
 * returns false from isAr, binds the task to APINVOICE_DATE and names receivedate as the only date
 * field to update.
 */
package kd.fi.arapcommon.nextperiod.task.ap;

import java.util.HashSet;
import java.util.Set;

import kd.fi.arapcommon.nextperiod.enums.NextPeriodBillDateEnum;
import kd.fi.arapcommon.nextperiod.task.AbstractNoParamNextPeriodTask;
import kd.fi.arapcommon.nextperiod.vo.NextPeriodExecuteParam;

/**
 * @Description 转下期应付发票业务
 **/
public class ApInvoiceNextPeriodTask extends AbstractNoParamNextPeriodTask {

    public ApInvoiceNextPeriodTask(NextPeriodExecuteParam param) {
        super(param);
    }

    @Override
    protected boolean isAr() {
        return false;
    }

    @Override
    protected NextPeriodBillDateEnum getNextPeriodBillDateEnum() {
        return NextPeriodBillDateEnum.APINVOICE_DATE;
    }

    @Override
    protected Set<String> getUpdateDateFields() {
        // A new set is built on each call, so a caller can add to it without changing what later
        // calls return.
        Set<String> dateFields = new HashSet<>();
        dateFields.add("receivedate");
        return dateFields;
    }
}
