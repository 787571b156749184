/*
 * Holds, for the current thread, the verify controls taken by CommonVerifyServiceHelper until
 * verifyReleaseMutexCtrl releases them.
 */
package kd.fi.arapcommon.service.concurrency;

import java.util.ArrayList;
import java.util.List;

public class VerifyLockCtrlContext {
    private static final ThreadLocal<List<IBillConcurrencyCtrlStrategy>> VERIFY_LOCK_CTRL = ThreadLocal.withInitial(ArrayList::new);

    public static void setVerifyLockCtrl(IBillConcurrencyCtrlStrategy ctrl) {
        VERIFY_LOCK_CTRL.get().add(ctrl);
    }

    public static List<IBillConcurrencyCtrlStrategy> getVerifyLockCtrl() {
        return VERIFY_LOCK_CTRL.get();
    }

    public static void remove() {
        VERIFY_LOCK_CTRL.remove();
    }
}
