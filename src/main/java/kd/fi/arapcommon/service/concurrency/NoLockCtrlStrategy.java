/*
 * The strategy for operations configured as no_ctrl and for empty requests: takes and frees
 * nothing and covers no bills.
 */
package kd.fi.arapcommon.service.concurrency;

import java.util.Collections;
import java.util.List;

public class NoLockCtrlStrategy implements IBillConcurrencyCtrlStrategy {

    @Override
    public void addCtrl() {
    }

    @Override
    public void releaseCtrl() {
    }

    @Override
    public List<BillConcuControlParam> getCtrlParams() {
        return Collections.emptyList();
    }
}
