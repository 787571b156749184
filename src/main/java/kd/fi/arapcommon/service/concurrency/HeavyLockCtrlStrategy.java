/*
 * The heavy lock, for operations configured as heavy_ctrl: one distributed lock per bill entity
 * and biz code, so while it is held no other run may do that biz on any bill of the entity,
 * whichever bills it names. Without needWait a held lock fails at once; with it the control waits
 * up to WAIT_MILLIS. A failure frees the locks already taken before it throws.
 */
package kd.fi.arapcommon.service.concurrency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;

public class HeavyLockCtrlStrategy implements IBillConcurrencyCtrlStrategy {
    private static final long WAIT_MILLIS = 30000L;

    private final List<BillConcuControlParam> params;
    private final List<DLock> locks = new ArrayList<>(2);

    public HeavyLockCtrlStrategy(BillConcuControlParam param) {
        this(Collections.singletonList(param));
    }

    public HeavyLockCtrlStrategy(List<BillConcuControlParam> params) {
        this.params = new ArrayList<>(params);
    }

    @Override
    public void addCtrl() {
        for (BillConcuControlParam param : params) {
            DLock lock = DLock.create(RequestContext.get().getAccountId() + "-heavyctrl-" + param.getBillEntity() + "-" + param.getBiz());
            if (!lock.tryLock(param.isNeedWait() ? WAIT_MILLIS : 0L)) {
                releaseCtrl();
                throw new KDBizException(ConcurrencyCtrlUtil.getConCuCtrlMsg(param.getBillEntity(), param.getBiz(), param.getBillIds()));
            }
            locks.add(lock);
        }
    }

    @Override
    public void releaseCtrl() {
        for (DLock lock : locks) {
            lock.unlock();
        }
        locks.clear();
    }

    @Override
    public List<BillConcuControlParam> getCtrlParams() {
        return params;
    }
}
