/* Example of what the payables app supplies: its next-period operation on the payable close-account record, which
 * turns every AR/AP branch of NextPeriodBaseOp to payables. */
package kd.fi.ap.opplugin;

import kd.fi.arapcommon.nextperiod.opplugin.NextPeriodBaseOp;

public class ApNextPeriodOp extends NextPeriodBaseOp {

    @Override
    protected String getCloseAccountEntity() {
        return "ap_closeaccount";
    }
}
