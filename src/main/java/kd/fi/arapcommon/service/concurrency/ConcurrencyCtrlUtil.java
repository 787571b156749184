/*
 * Applies bill concurrency controls through the strategy factory and builds the related messages
 * and lock records. Plain addCtrl calls return the strategy for the caller to hold. addCtrlInTX
 * skips IDs already controlled for the same biz in the current context and releases the control
 * when the transaction ends. getConCuCtrlMsg builds a user-facing conflict message that shows at
 * most five bill numbers. The cache helpers read lock maps stored as JSON, rewrite an older
 * id-list layout, and drop locks whose owning instance is no longer alive from the returned map.
 */
package kd.fi.arapcommon.service.concurrency;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLockUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.IAppCache;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

public class ConcurrencyCtrlUtil {
    private static final Log logger = LogFactory.getLog(ConcurrencyCtrlUtil.class);

    /**
     * The strategy is returned after addCtrl. Unlike addCtrlInTX, nothing here registers a
     * release, so releasing is left to whoever holds the result.
     */
    public static IBillConcurrencyCtrlStrategy addCtrl(String billEntity, String biz, Set<Long> billIds) {
        BillConcuControlParam param = new BillConcuControlParam(billEntity, biz, billIds);
        return addCtrl(param);
    }


    public static IBillConcurrencyCtrlStrategy addCtrl(String billEntity, String biz, Set<Long> billIds, boolean needWait) {
        BillConcuControlParam param = new BillConcuControlParam(billEntity, biz, billIds, needWait);

        return addCtrl(param);
    }

    /**
     * Both ID sets must be non-null. An empty set adds no param, and if both are empty the factory
     * receives an empty list and returns the no-lock strategy. Both params share biz, so the
     * factory's single-biz check always passes.
     */
    public static IBillConcurrencyCtrlStrategy addCtrl(String biz, String mainEntity, String asstEntity, Set<Long> mainBillIds, Set<Long> asstBillIds, boolean needWait) {
        List<BillConcuControlParam> params = new ArrayList<>(2);
        if (!mainBillIds.isEmpty()) {
            BillConcuControlParam mainParam = new BillConcuControlParam(mainEntity, biz, mainBillIds, needWait);
            params.add(mainParam);
        }
        if (!asstBillIds.isEmpty()) {
            BillConcuControlParam asstParam = new BillConcuControlParam(asstEntity, biz, asstBillIds, needWait);
            params.add(asstParam);
        }
        IBillConcurrencyCtrlStrategy ctrlStrategy = BillConcuCtrlStrategyFactory.getCtrlStrategy(params);
        ctrlStrategy.addCtrl();
        return ctrlStrategy;
    }

    /**
     * @description 添加控制
     */
    public static IBillConcurrencyCtrlStrategy addCtrl(BillConcuControlParam param) {
        // Wrapping the param in a list routes it through the list factory, which also handles
        // next-period prefixes.
        List<BillConcuControlParam> params = new ArrayList<>(1);
        params.add(param);
        IBillConcurrencyCtrlStrategy ctrlStrategy = BillConcuCtrlStrategyFactory.getCtrlStrategy(params);
        ctrlStrategy.addCtrl();
        return ctrlStrategy;
    }

    @SdkDeprecated
    public static void addCtrlInTX(String billEntity, String biz, Set<Long> billIds) {
        BillConcuControlParam param = new BillConcuControlParam(billEntity, biz, billIds);

        addCtrlInTX(param);
    }



    public static void addCtrlInTX(String billEntity, String biz, Set<Long> billIds, boolean needWait) {
        BillConcuControlParam param = new BillConcuControlParam(billEntity, biz, billIds, needWait);
        addCtrlInTX(param);
    }

    public static void addCtrlInTX(BillConcuControlParam param) {
        // Outside a transaction nothing is locked, because release depends on the commit listener
        // registered below.
        if (!TX.inTX()) {
            logger.info("本地事务没有开启");
            return;
        }
        Set<Long> needAddCtrlBillIds = param.getBillIds();
        if (needAddCtrlBillIds == null || needAddCtrlBillIds.isEmpty()) {
            return;
        }
        // The copy keeps removeAll from altering the caller's set, although setBillIds later puts
        // the reduced set on the param itself.
        Set<Long> lockBillIds = new HashSet<>(needAddCtrlBillIds);
        if (lockBillIds.isEmpty()) {
            return;
        }
        String biz = param.getBiz();
        // 去除重复
        Set<Long> ctrlIds = BizCtrlContext.getCtrlIds(biz);
        // IDs already controlled for this biz in the context are not locked again. Example: the
        // context holds {1,2} and the request is {2,3}, so only {3} is locked.
        if (ctrlIds != null && !ctrlIds.isEmpty()) {
            lockBillIds.removeAll(ctrlIds);
        }
        if (lockBillIds.isEmpty()) {
            return;
        }
        List<BillConcuControlParam> params = new ArrayList<>(1);
        param.setBillIds(lockBillIds);
        params.add(param);
        final IBillConcurrencyCtrlStrategy ctrlStrategy = BillConcuCtrlStrategyFactory.getCtrlStrategy(params);
        ctrlStrategy.addCtrl();
        // The IDs are recorded only after addCtrl returns. If addCtrl throws, no IDs are recorded
        // and no listener is added.
        BizCtrlContext.setCtrlIds(lockBillIds, biz);
        // Release runs when the transaction ends, whether or not the commit failed, since
        // commitFailed is not checked.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean commitFailed) {
                ctrlStrategy.releaseCtrl();
                BizCtrlContext.remove();
            }
        });
    }


    public static String getConCuCtrlMsg(String billEntity, String biz, Set<Long> ctrlIds) {
        logger.info("billEntity:" + billEntity + ",biz:" + biz + ",ctrlIds:" + ctrlIds);
        // Empty input returns a diagnostic string instead of throwing.
        if (StringUtils.isEmpty(billEntity) || StringUtils.isEmpty(biz) || ObjectUtils.isEmpty(ctrlIds)) {
            return "getConCuCtrlMsg-param is null";
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billEntity);
        String bizDesc = biz;
        // This is the same mapping as getBizDesc. writeback has no branch and keeps its raw code,
        // and next-period codes match by prefix.
        if (ConcuCtrlBizEnum.SETTLE.getValue().equals(biz)) {
            bizDesc = ConcuCtrlBizEnum.SETTLE.getName();
        } else if (ConcuCtrlBizEnum.VERIFY.getValue().equals(biz)) {
            bizDesc = ConcuCtrlBizEnum.VERIFY.getName();
        } else if (ConcuCtrlBizEnum.WOFF.getValue().equals(biz)) {
            bizDesc = ConcuCtrlBizEnum.WOFF.getName();
        } else if (ConcuCtrlBizEnum.WRITEOFF.getValue().equals(biz)) {
            bizDesc = ConcuCtrlBizEnum.WRITEOFF.getName();
        } else if (biz.startsWith(ConcuCtrlBizEnum.NextPeriod.getValue())) {
            bizDesc = ConcuCtrlBizEnum.NextPeriod.getName();
        }
        int count = 0;
        Set<Long> showIds = new HashSet<>(8);
        // At most five IDs are taken, in the iteration order of ctrlIds. For example, eight IDs
        // give five shown.
        for (Long id : ctrlIds) {
            showIds.add(id);
            if (++count >= 5) {
                break;
            }
        }
        StringBuilder showBillsInfo = new StringBuilder();
        MainEntityType dt = MetadataServiceHelper.getDataEntityType(billEntity);
        // Only entities with a billno property get bill numbers. Otherwise the third placeholder
        // is empty.
        if (dt != null && dt.getProperty("billno") != null) {
            try (DataSet rows = QueryServiceHelper.queryDataSet("queryBillno", billEntity, "billno", new QFilter[]{new QFilter("id", "in", showIds)}, "")) {
                for (Row row : rows) {
                    showBillsInfo.append(row.getString("billno")).append(',');
                }
            }
            if (!ObjectUtils.isEmpty(showBillsInfo.toString())) {
                // This removes the trailing comma, so "A,B," becomes "A,B".
                showBillsInfo.deleteCharAt(showBillsInfo.length() - 1);
            }
            // The ellipsis marks that more than the five shown IDs are under control.
            if (ctrlIds.size() > 5) {
                showBillsInfo.append("......");
            }
        }
        // %1$s is the biz description, %2$s is the entity display name and %3$s is the bill number
        // list.
        String msg = String.format(ResManager.loadKDString("并发冲突，申请互斥锁失败，当前存在正在进行%1$s相关业务的%2$s[%3$s]，请稍后再试。",
                "LightLockCtrlStrategy_0", "fi-arapcommon", new Object[0]), bizDesc,
                dataEntityType.getDisplayName(), showBillsInfo);
        return msg;
    }

    public static String getBizDesc(String biz) {
        String bizDesc = biz;
        if (ConcuCtrlBizEnum.SETTLE.getValue().equals(biz)) {
            bizDesc = ConcuCtrlBizEnum.SETTLE.getName();
        } else if (ConcuCtrlBizEnum.VERIFY.getValue().equals(biz)) {
            bizDesc = ConcuCtrlBizEnum.VERIFY.getName();
        } else if (ConcuCtrlBizEnum.WOFF.getValue().equals(biz)) {
            bizDesc = ConcuCtrlBizEnum.WOFF.getName();
        } else if (ConcuCtrlBizEnum.WRITEOFF.getValue().equals(biz)) {
            bizDesc = ConcuCtrlBizEnum.WRITEOFF.getName();
        } else if (biz.startsWith(ConcuCtrlBizEnum.NextPeriod.getValue())) {
            bizDesc = ConcuCtrlBizEnum.NextPeriod.getName();
        }
        return bizDesc;
    }

    /**
     * Every param shares the current request's trace ID, a single timestamp and this instance's
     * ID. Null or empty input returns an immutable empty list.
     */
    public static List<AppCacheLockParam> buildLockParamListByIds(Set<Long> lockIds) {
        if (ObjectUtils.isEmpty(lockIds)) {
            return Collections.emptyList();
        }
        List<AppCacheLockParam> paramList = new ArrayList<>(lockIds.size());
        String traceId = RequestContext.get().getTraceId();
        Date lockTime = new Date();
        String instanceId = Instance.getInstanceId();

        for (Long lockId : lockIds) {
            AppCacheLockParam param = new AppCacheLockParam(lockId, traceId, lockTime, instanceId);
            paramList.add(param);
        }
        return paramList;
    }

    public static Map<String, List<AppCacheLockParam>> getCacheLockMapByBiz(IAppCache cache, String biz) {
        Map<String, List<AppCacheLockParam>> lockMap = new HashMap<>(4);
        // A null cache or empty biz returns an empty map rather than null.
        if (cache == null || StringUtils.isEmpty(biz)) {
            return lockMap;
        }

        String cacheLocks = null;
        try {
            // Reading as String fails when the entry still holds the old map of id lists. The
            // catch converts that map into lock params that carry only the id, skips empty lists,
            // and writes the new layout back with a timeout of 60*60*24 = 86400.
            cacheLocks = cache.get(biz, String.class);
        } catch (Exception e) {
            // 兼容旧的锁结构（id 列表），转换后重新写入缓存
            Map<String, List<Long>> historyLockMap = cache.get(biz, Map.class);
            for (Map.Entry<String, List<Long>> entry : historyLockMap.entrySet()) {
                List<Long> value = entry.getValue();
                if (!ObjectUtils.isEmpty(value)) {
                    String key = entry.getKey();
                    List<AppCacheLockParam> newLockParamList = new ArrayList<>(value.size());
                    for (Long id : value) {
                        AppCacheLockParam lockParam = new AppCacheLockParam();
                        lockParam.setId(id);
                        newLockParamList.add(lockParam);
                    }
                    lockMap.put(key, newLockParamList);
                }
            }
            cache.put(biz, SerializationUtils.toJsonString(lockMap), 60 * 60 * 24);
            // The converted map returns before processInstanceAlive, and its entries have no
            // instance ID anyway.
            return lockMap;
        }

        if (StringUtils.isEmpty(cacheLocks)) {
            return lockMap;
        }
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

        // Parsing into a Hashtable means the returned map is synchronized and rejects null keys or
        // values.
        lockMap = gson.fromJson(cacheLocks, new TypeToken<Hashtable<String, List<AppCacheLockParam>>>() {
        }.getType());
        processInstanceAlive(lockMap);
        return lockMap;
    }


    /**
     * Entries whose instance is reported dead are removed from the lists in the given map. The
     * cache itself is not updated here.
     */
    private static void processInstanceAlive(Map<String, List<AppCacheLockParam>> lockMap) {
        if (ObjectUtils.isEmpty(lockMap)) {
            return;
        }
        Map<String, Boolean> instanceAliveMap = new HashMap<>(4);
        List<AppCacheLockParam> removeParamList = new ArrayList<>(10);
        for (Map.Entry<String, List<AppCacheLockParam>> mapEntry : lockMap.entrySet()) {
            List<AppCacheLockParam> lockParamList = mapEntry.getValue();
            if (ObjectUtils.isEmpty(lockParamList)) {
                continue;
            }
            // Iterating backwards keeps remove(i) from shifting entries that have not been visited
            // yet.
            for (int i = lockParamList.size() - 1; i >= 0; i--) {
                AppCacheLockParam appCacheLockParam = lockParamList.get(i);
                String instanceId = appCacheLockParam.getInstanceId();
                // Entries without an instance ID, such as converted legacy ones, are always kept.
                if (StringUtils.isEmpty(instanceId)) {
                    continue;
                }

                // Liveness is remembered per instance ID, so DLockUtil is queried once for each
                // distinct instance.
                Boolean exist = instanceAliveMap.get(instanceId);
                if (exist == null) {
                    exist = DLockUtil.isInstanceAlive(instanceId);
                }
                instanceAliveMap.put(instanceId, exist);
                if (!exist) {
                    lockParamList.remove(i);
                    removeParamList.add(appCacheLockParam);
                }
            }
        }
        // The dropped entries are only logged.
        if (!removeParamList.isEmpty()) {
            logger.info("removeParamList:" + removeParamList);
        }
    }
}
