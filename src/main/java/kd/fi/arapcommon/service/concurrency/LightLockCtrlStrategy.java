/*
 * The default light lock: one distributed lock per bill, keyed by entity, biz code and bill ID, so
 * runs doing the same biz on different bills pass each other. Every bill is tried; when some are
 * held elsewhere, the locks taken are freed and the error names the held bills. Without needWait a
 * held bill fails at once; with it the control waits for the bills up to WAIT_MILLIS in all.
 */
package kd.fi.arapcommon.service.concurrency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;

public class LightLockCtrlStrategy implements IBillConcurrencyCtrlStrategy {
    private static final long WAIT_MILLIS = 30000L;

    private final List<BillConcuControlParam> params;
    private final List<DLock> locks = new ArrayList<>(16);

    public LightLockCtrlStrategy(BillConcuControlParam param) {
        this(Collections.singletonList(param));
    }

    public LightLockCtrlStrategy(List<BillConcuControlParam> params) {
        this.params = new ArrayList<>(params);
    }

    @Override
    public void addCtrl() {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        String accountId = RequestContext.get().getAccountId();
        for (BillConcuControlParam param : params) {
            if (param.getBillIds() == null) {
                continue;
            }
            Set<Long> heldIds = new LinkedHashSet<>(8);
            for (Long billId : param.getBillIds()) {
                DLock lock = DLock.create(accountId + "-lightctrl-" + param.getBillEntity() + "-" + param.getBiz() + "-" + billId);
                long wait = param.isNeedWait() ? Math.max(0L, deadline - System.currentTimeMillis()) : 0L;
                if (lock.tryLock(wait)) {
                    locks.add(lock);
                } else {
                    heldIds.add(billId);
                }
            }
            if (!heldIds.isEmpty()) {
                releaseCtrl();
                throw new KDBizException(ConcurrencyCtrlUtil.getConCuCtrlMsg(param.getBillEntity(), param.getBiz(), heldIds));
            }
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
