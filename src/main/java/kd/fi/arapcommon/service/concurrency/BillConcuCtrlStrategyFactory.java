/*
 * Picks the concurrency-control strategy for a bill operation from the configured value stored
 * under the operation's biz code. A config of heavy_ctrl gives the heavy lock, and no_ctrl gives
 * no lock. Otherwise settle (unless configured as mutex_ctrl), writeback and, in the list variant,
 * next-period biz codes get the no-DB light lock. Every other case falls back to the default light
 * lock.
 */
package kd.fi.arapcommon.service.concurrency;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;

public class BillConcuCtrlStrategyFactory {

    private static final String HEAVY_CTRL = "heavy_ctrl";
    private static final String NO_CTRL = "no_ctrl";
    private static final String MUTEX_CTRL = "mutex_ctrl";
    /**
     * The list variant treats this as a prefix, so any biz code starting with "nextPeriod" is
     * routed to the no-DB light strategy.
     */
    public static final String NEXT_PERIOD_PREFIX = ConcuCtrlBizEnum.NextPeriod.getValue();

    /**
     * @description 获取控制策略
     */
    @Deprecated
    public static IBillConcurrencyCtrlStrategy getCtrlStrategy(BillConcuControlParam param) {
        // Unlike the list variant, this one has no next-period branch, so such biz codes fall
        // through to LightLockCtrlStrategy unless the config says otherwise.
        String paramCacheKey;
        if (param == null) {
            return new NoLockCtrlStrategy();
        }

        paramCacheKey = param.getBiz();
        String paramValue = StdConfig.get(paramCacheKey);
        if (HEAVY_CTRL.equals(paramValue)) {
            return new HeavyLockCtrlStrategy(param);
        } else if (NO_CTRL.equals(paramValue)) {
            return new NoLockCtrlStrategy();
        } else if (("settle".equals(paramCacheKey) && !MUTEX_CTRL.equals(paramValue)) || "writeback".equals(paramCacheKey)) {
            // Example: biz "settle" with config null lands here, but with config "mutex_ctrl" it
            // falls through to LightLockCtrlStrategy.
            return new LightLockCtrlNoDBStrategy(param);
        }
        return new LightLockCtrlStrategy(param);
    }

    /**
     * @param params
     * @description 获取控制策略
     */
    public static IBillConcurrencyCtrlStrategy getCtrlStrategy(List<BillConcuControlParam> params) {
        // A null or empty list still yields a usable strategy object rather than null.
        if (params == null || params.isEmpty()) {
            return new NoLockCtrlStrategy();
        }
        String paramCacheKey = null;

        Set<String> paramBizs = new HashSet<>(params.size());
        for (BillConcuControlParam param : params) {
            paramBizs.add(param.getBiz());
        }

        // One config lookup decides the strategy for every param, so all params must share a biz.
        // Two params with "settle" and "verify" throw here, while repeated params with the same
        // biz pass.
        if (paramBizs.size() > 1) {
            throw new KDBizException("BillConcuCtrlStrategyFactory.getCtrlStrategy biz exist more,please check");
        }


        // After the check above, the first element's biz stands for the whole list.
        paramCacheKey = params.get(0).getBiz();

        String paramValue = StdConfig.get(paramCacheKey);
        if (HEAVY_CTRL.equals(paramValue)) {
            return new HeavyLockCtrlStrategy(params);
        } else if (NO_CTRL.equals(paramValue)) {
            return new NoLockCtrlStrategy();
        } else if (("settle".equals(paramCacheKey) && !MUTEX_CTRL.equals(paramValue)) || "writeback".equals(paramCacheKey)
                || (!StringUtils.isEmpty(paramCacheKey) && paramCacheKey.startsWith(NEXT_PERIOD_PREFIX))) {
            // The isEmpty guard keeps startsWith from being called on a null biz.
            return new LightLockCtrlNoDBStrategy(params);
        }
        return new LightLockCtrlStrategy(params);


    }

}
