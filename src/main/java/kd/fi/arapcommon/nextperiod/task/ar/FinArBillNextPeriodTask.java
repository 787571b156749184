/*
 * Adapts the financial-bill transfer in AbstractFinBillNextPeriodTask to receivable financial
 * bills. It returns true from isAr and uses FINARBILL_DATE as its date enum. Entries are read from
 * entry and the locked amount from e_lockedamt, where the payable variant uses detailentry and
 * lockedamt.
 */
package kd.fi.arapcommon.nextperiod.task.ar;

import java.util.Set;

import kd.fi.arapcommon.nextperiod.enums.NextPeriodBillDateEnum;
import kd.fi.arapcommon.nextperiod.helper.ArSubmitHelper;
import kd.fi.arapcommon.nextperiod.task.AbstractFinBillNextPeriodTask;
import kd.fi.arapcommon.nextperiod.vo.NextPeriodExecuteParam;

/**
 * @Description 转下期应收应收财务单据业务
 **/
public class FinArBillNextPeriodTask extends AbstractFinBillNextPeriodTask {

    public FinArBillNextPeriodTask(NextPeriodExecuteParam param) {
        super(param);
    }

    @Override
    protected boolean isAr() {
        return true;
    }

    @Override
    protected NextPeriodBillDateEnum getNextPeriodBillDateEnum() {
        return NextPeriodBillDateEnum.FINARBILL_DATE;
    }

    @Override
    protected Set<String> getSelectors() {
        // The common selectors are added into the set that ArSubmitHelper returns, so the result
        // is their union, and names that appear in both are kept once.
        Set<String> commonSelectors = super.getSelectors();
        Set<String> props = ArSubmitHelper.getFinArBillSelectors();
        props.addAll(commonSelectors);
        return props;
    }

    @Override
    protected String getEntry() {
        return "entry";
    }

    @Override
    protected String getLockedFieldName() {
        return "e_lockedamt";
    }
}
