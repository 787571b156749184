/*
 * Adapts the financial-bill transfer in AbstractFinBillNextPeriodTask to payable financial bills.
 * It returns false from isAr and uses FINAPBILL_DATE as its date enum. Entries are read from
 * detailentry and the locked amount from lockedamt, where the receivable variant uses entry and
 * e_lockedamt.
 */
package kd.fi.arapcommon.nextperiod.task.ap;

import java.util.Set;

import kd.fi.arapcommon.nextperiod.enums.NextPeriodBillDateEnum;
import kd.fi.arapcommon.nextperiod.helper.ApSubmitHelper;
import kd.fi.arapcommon.nextperiod.task.AbstractFinBillNextPeriodTask;
import kd.fi.arapcommon.nextperiod.vo.NextPeriodExecuteParam;

/**
 * @Description 转下期应付应付财务单据业务
 **/
public class FinApBillNextPeriodTask extends AbstractFinBillNextPeriodTask {

    public FinApBillNextPeriodTask(NextPeriodExecuteParam param) {
        super(param);
    }

    @Override
    protected boolean isAr() {
        return false;
    }

    @Override
    protected NextPeriodBillDateEnum getNextPeriodBillDateEnum() {
        return NextPeriodBillDateEnum.FINAPBILL_DATE;
    }

    @Override
    protected Set<String> getSelectors() {
        // The common selectors are added into the set that ApSubmitHelper returns, so the result
        // is their union, and names that appear in both are kept once.
        Set<String> commonSelectors = super.getSelectors();
        Set<String> props = ApSubmitHelper.getFinApBillSelectors();
        props.addAll(commonSelectors);
        return props;
    }

    @Override
    protected String getEntry() {
        return "detailentry";
    }

    @Override
    protected String getLockedFieldName() {
        return "lockedamt";
    }
}
