/*
 * The light lock without the database, used for settle, writeback and next-period biz codes: the
 * bills under control are kept in the application cache under the biz code, as a map from bill
 * entity to lock entries (see ConcurrencyCtrlUtil.getCacheLockMapByBiz, which also drops entries of
 * dead instances). A short fast-mode lock on the biz code guards each read and rewrite of the map.
 * A bill already in the map for the entity is a conflict: without needWait it fails at once, with
 * it the control retries until WAIT_MILLIS have passed. Params added before a failure are taken out
 * of the map again. Entries expire with the cache entry after a day.
 */
package kd.fi.arapcommon.service.concurrency;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;

public class LightLockCtrlNoDBStrategy implements IBillConcurrencyCtrlStrategy {
    private static final long WAIT_MILLIS = 30000L;
    private static final long RETRY_MILLIS = 200L;
    private static final int CACHE_TIMEOUT = 60 * 60 * 24;
    private static final String CACHE_REGION = "fi-arapcommon";

    private final List<BillConcuControlParam> params;
    private final List<BillConcuControlParam> addedParams = new ArrayList<>(2);

    public LightLockCtrlNoDBStrategy(BillConcuControlParam param) {
        this(Collections.singletonList(param));
    }

    public LightLockCtrlNoDBStrategy(List<BillConcuControlParam> params) {
        this.params = new ArrayList<>(params);
    }

    @Override
    public void addCtrl() {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        for (BillConcuControlParam param : params) {
            if (param.getBillIds() == null || param.getBillIds().isEmpty()) {
                continue;
            }
            while (true) {
                Set<Long> heldIds = tryAdd(param);
                if (heldIds.isEmpty()) {
                    addedParams.add(param);
                    break;
                }
                if (!param.isNeedWait() || System.currentTimeMillis() >= deadline) {
                    releaseCtrl();
                    throw new KDBizException(ConcurrencyCtrlUtil.getConCuCtrlMsg(param.getBillEntity(), param.getBiz(), heldIds));
                }
                try {
                    Thread.sleep(RETRY_MILLIS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    releaseCtrl();
                    throw new KDBizException(ConcurrencyCtrlUtil.getConCuCtrlMsg(param.getBillEntity(), param.getBiz(), heldIds));
                }
            }
        }
    }

    /**
     * Adds the param's bills to the map unless some are there already; returns those, empty when added.
     */
    private Set<Long> tryAdd(BillConcuControlParam param) {
        IAppCache cache = AppCache.get(CACHE_REGION);
        DLock guard = guard(param.getBiz());
        guard.lock();
        try {
            Map<String, List<AppCacheLockParam>> lockMap = ConcurrencyCtrlUtil.getCacheLockMapByBiz(cache, param.getBiz());
            List<AppCacheLockParam> entityLocks = lockMap.get(param.getBillEntity());
            Set<Long> heldIds = new LinkedHashSet<>(8);
            if (entityLocks != null) {
                for (AppCacheLockParam lock : entityLocks) {
                    if (param.getBillIds().contains(lock.getId())) {
                        heldIds.add(lock.getId());
                    }
                }
            }
            if (heldIds.isEmpty()) {
                if (entityLocks == null) {
                    entityLocks = new ArrayList<>(param.getBillIds().size());
                    lockMap.put(param.getBillEntity(), entityLocks);
                }
                entityLocks.addAll(ConcurrencyCtrlUtil.buildLockParamListByIds(param.getBillIds()));
                cache.put(param.getBiz(), gson().toJson(lockMap), CACHE_TIMEOUT);
            }
            return heldIds;
        } finally {
            guard.unlock();
        }
    }

    @Override
    public void releaseCtrl() {
        IAppCache cache = AppCache.get(CACHE_REGION);
        for (BillConcuControlParam param : addedParams) {
            DLock guard = guard(param.getBiz());
            guard.lock();
            try {
                Map<String, List<AppCacheLockParam>> lockMap = ConcurrencyCtrlUtil.getCacheLockMapByBiz(cache, param.getBiz());
                List<AppCacheLockParam> entityLocks = lockMap.get(param.getBillEntity());
                if (entityLocks != null) {
                    entityLocks.removeIf(lock -> param.getBillIds().contains(lock.getId()));
                    if (entityLocks.isEmpty()) {
                        lockMap.remove(param.getBillEntity());
                    }
                }
                cache.put(param.getBiz(), gson().toJson(lockMap), CACHE_TIMEOUT);
            } finally {
                guard.unlock();
            }
        }
        addedParams.clear();
    }

    @Override
    public List<BillConcuControlParam> getCtrlParams() {
        return params;
    }

    private static DLock guard(String biz) {
        return DLock.createReentrant(RequestContext.get().getAccountId() + "-appcachectrl-" + biz).fastMode();
    }

    /**
     * Same date format as the reader in ConcurrencyCtrlUtil.
     */
    private static Gson gson() {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    }
}
