/*
 * Holds, for the current thread, the settle controls taken by CommonSettleServiceHelper until
 * settleReleaseMutexCtrl releases them. currentLockIds gives every bill ID those controls cover, so
 * a nested settle does not lock the same bill twice.
 */
package kd.fi.arapcommon.service.concurrency;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SettleLockCtrlContext {
    private static final ThreadLocal<List<IBillConcurrencyCtrlStrategy>> SETTLE_LOCK_CTRL = ThreadLocal.withInitial(ArrayList::new);

    public static void setSettleLockCtrl(IBillConcurrencyCtrlStrategy ctrl) {
        SETTLE_LOCK_CTRL.get().add(ctrl);
    }

    public static List<IBillConcurrencyCtrlStrategy> getSettleLockCtrl() {
        return SETTLE_LOCK_CTRL.get();
    }

    /**
     * Never null; empty when no control is held.
     */
    public static Set<Long> currentLockIds() {
        Set<Long> ids = new HashSet<>(16);
        for (IBillConcurrencyCtrlStrategy ctrl : SETTLE_LOCK_CTRL.get()) {
            if (ctrl == null) {
                continue;
            }
            for (BillConcuControlParam param : ctrl.getCtrlParams()) {
                if (param.getBillIds() != null) {
                    ids.addAll(param.getBillIds());
                }
            }
        }
        return ids;
    }

    public static void remove() {
        SETTLE_LOCK_CTRL.remove();
    }
}
