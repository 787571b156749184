/*
 * Takes and frees data-level mutex locks on bills through the platform DataMutex service, one key
 * at a time or in batches. Each batch method turns every bill id into a parameter map holding the
 * id as a string, the group id, the entity key, the operation key and, for requests, the strict
 * flag. It sends the whole list in one call on a fresh DataMutex instance and closes that instance
 * before returning. The four-argument requireMutex and the three-argument batchRelease build the
 * group id the same way, so a release addresses the group its request used. The client-aware
 * variants switch the RequestContext client for the call and always switch it back.
 */
package kd.fi.arapcommon.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.fi.arapcommon.util.StringUtils;

public class MutexLockHelper {

    /**
     * Records the outcomes that are not fatal: refused releases, swallowed single-lock errors and
     * failures to close a DataMutex.
     */
    private static final Log logger = LogFactory.getLog(MutexLockHelper.class);

    private static final String DATA_OBJ_ID = "dataObjId";
    private static final String GROUP_ID = "groupId";
    private static final String ENTITY_KEY = "entityKey";
    private static final String OPERATION_KEY = "operationKey";
    private static final String IS_STRICT = "isStrict";


    /**
     * Methods: requireMutex
     *
     * @param entityKey    实体标识
     * @param billIds      锁住的单据Ids
     * @param operationKey 操作标识
     * @param errorInfo    申请互斥锁失败异常提示信息
     */
    public static void requireMutex(String entityKey, Set<Long> billIds, String operationKey, String errorInfo) {
        // Every request from this overload is strict; no parameter relaxes it.
        boolean isStrict = true;
        String netGroupId = RuntimeMetaType.NetCtrlOperate + "." + entityKey + "." + operationKey;
        // Group ids longer than 36 characters keep only their last 36: a 50-character id becomes
        // substring(14), so the trailing entity and operation keys survive and the leading prefix
        // is cut.
        if (netGroupId.length() > 36) {
            netGroupId = netGroupId.substring(netGroupId.length() - 36);
        }
        // An empty set still goes through: an empty list is sent and its empty result map passes
        // the check.
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(billIds.size());

        for (Long billId : billIds) {
            Map<String, Object> requireParam = new HashMap<>(8);
            // Ids travel as strings, so bill 1001 is sent as "1001".
            requireParam.put("dataObjId", billId.toString());
            requireParam.put("groupId", netGroupId);
            requireParam.put("entityKey", entityKey);
            requireParam.put("operationKey", operationKey);
            requireParam.put("isStrict", isStrict);
            mutexRequireList.add(requireParam);
        }

        try {
            DataMutex dataMutex = DataMutex.create();
            Throwable throwable = null;
            try {
                // All bills are requested in one call; the result maps each object id to whether
                // its lock was granted, and the first false aborts the loop with a KDBizException
                // carrying errorInfo.
                Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
                for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                    String objId = mutexItem.getKey();
                    Boolean required = mutexItem.getValue();
                    if (!required) {
                        throw new KDBizException(errorInfo);
                    }
                }
            } catch (Throwable thr) {
                // Keeps the failure so the finally block can attach a close failure to it as
                // suppressed instead of letting it replace the original, as try-with-resources
                // would.
                throwable = thr;
                throw thr;
            } finally {
                if (throwable != null) {
                    try {
                        dataMutex.close();
                    } catch (Throwable closeThr) {
                        throwable.addSuppressed(closeThr);
                    }
                } else {
                    // On the success path a failing close surfaces as IOException and is wrapped
                    // by the outer catch.
                    dataMutex.close();
                }
            }
        } catch (IOException exception) {
            // Only IOException is translated here, into a KDException with code
            // MUTEX_REQUIRE_ERROR and the localized message; the KDBizException for a refused lock
            // passes out unchanged.
            ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR", String.format(ResManager.loadKDString("申请互斥锁出错：%s。", "MutexLockHelper_4", "fi-arapcommon", new Object[0]), exception.getMessage()));
            throw new KDException(exception, ec, new Object[0]);
        }
    }

    /**
     * Methods: batchRelease
     *
     * @param entityNumber
     * @param lockIDs
     * @param operationKey
     */
    public static void batchRelease(String entityNumber, Set<Long> lockIDs, String operationKey) {
        // Derived exactly as in requireMutex, including the 36-character cut.
        String netGroupId = RuntimeMetaType.NetCtrlOperate + "." + entityNumber + "." + operationKey;
        if (netGroupId.length() > 36) {
            netGroupId = netGroupId.substring(netGroupId.length() - 36);
        }
        // With an empty set no DataMutex is created and nothing is logged.
        if (!lockIDs.isEmpty()) {
            List<Map<String, Object>> mutexRequireList = new ArrayList<>(lockIDs.size());
            for (Long lockID : lockIDs) {
                Map<String, Object> requireParam = new HashMap<>(8);
                requireParam.put("dataObjId", lockID.toString());
                requireParam.put("groupId", netGroupId);
                requireParam.put("entityKey", entityNumber);
                requireParam.put("operationKey", operationKey);
                mutexRequireList.add(requireParam);
            }
            try {
                DataMutex dataMutex = DataMutex.create();
                Throwable throwable = null;
                try {
                    // A refused release is only logged at info level, never thrown, so this
                    // release is best-effort.
                    Map<String, Boolean> releaseResult = dataMutex.batchRelease(mutexRequireList);
                    for (Map.Entry<String, Boolean> releaseItem : releaseResult.entrySet()) {
                        boolean releaseRet = releaseItem.getValue();
                        String objId = releaseItem.getKey();
                        if (!releaseRet) {
                            logger.info("释放数据对象[" + objId + "]互斥锁失败.");
                        }
                    }
                } catch (Throwable thr) {
                    throwable = thr;
                    throw thr;
                } finally {
                    if (throwable != null) {
                        try {
                            dataMutex.close();
                        } catch (Throwable closeThr) {
                            throwable.addSuppressed(closeThr);
                        }
                    } else {
                        dataMutex.close();
                    }
                }
            } catch (IOException exception) {
                // An IOException from the service or from close is wrapped with code
                // MUTEX_RELEASE_ERROR.
                throw new KDException(exception, new ErrorCode("MUTEX_RELEASE_ERROR", String.format(ResManager.loadKDString("释放数据对象互斥锁出错，错误原因：%s", "MutexLockHelper_5", "fi-arapcommon", new Object[0]), exception.getMessage())), new Object[0]);
            }
        }
    }


    /**
     * Requests one lock and reports it as a boolean; any exception is logged and turned into
     * false, so false covers both a refusal and an error. The group id here is not cut to 36
     * characters.
     */
    public static boolean requireMutex(String entityName, String key, String operationKey) {
        DataMutex dataMutex = null;
        try {
            // 1. 申请并发控制许可凭证
            dataMutex = DataMutex.create();
            // groupId是用于按组释放业务锁的标识
            return dataMutex.require(key, RuntimeMetaType.NetCtrlOperate + "." + entityName, entityName, operationKey);
        } catch (Exception e) {
            logger.info("require mutex lock error :" + e);
            return false;
        } finally {
            // A close error is only logged and does not change the value already being returned.
            if (dataMutex != null) {
                // 2. 释放并发控制许可凭证
                try {
                    dataMutex.close();
                } catch (IOException e) {
                    logger.info("mutex lock close error :" + e);
                }
            }
        }
    }


    /**
     * 释放互斥锁
     *
     * @param entityName   实体标识
     * @param key          锁住的单据Id
     * @param operationKey 操作标识
     * @return 是否释放成功
     */
    public static boolean releaseMutex(String entityName, String key, String operationKey) {

        DataMutex dataMutex = null;
        try {
            // 1. 申请并发控制许可凭证
            dataMutex = DataMutex.create();
            // Returns the service's answer; any exception from create or release is logged and
            // yields false.
            return dataMutex.release(key, entityName, operationKey);
        } catch (Exception e) {
            logger.info("require mutex release error :" + e);
            return false;
        } finally {
            if (dataMutex != null) {
                // 2. 释放并发控制许可凭证
                try {
                    dataMutex.close();
                } catch (IOException e) {
                    logger.info("mutex release lock close error :" + e);
                }
            }
        }

    }

    /**
     * 申请互斥锁
     *
     * @param entityNum
     * @param billIds
     * @param operationKey
     * @param isStrict
     * @param client
     * @param groupId
     */
    public static Map<String, Boolean> batchRequireMutex(String entityNum, List<Long> billIds, String operationKey, boolean isStrict, String client, String groupId) {
        // Stays null when the guard below rejects the input, so callers must check for null before
        // reading results.
        Map<String, Boolean> mutexResult = null;

        // An empty entity or operation key, or a null list, returns null without touching the
        // request context; an empty list passes and is sent.
        if (StringUtils.isEmpty(entityNum)
                || null == billIds
                || StringUtils.isEmpty(operationKey)) {
            logger.warn("参数entityNum=[ " + entityNum + "], billIds, operationKey=[" + operationKey + "]不能为空");
            return mutexResult;
        }
        logger.info("batchRequireMutex：参数entityNum=[ " + entityNum + "], billIds.size()=[" + billIds.size() + "], operationKey=[" + operationKey + "], isStrict=[" + isStrict + "], client=[" + client + "], groupId =[" + groupId + "]");
        RequestContext rc = RequestContext.get();
        String defaultClient = rc.getClient();
        // A blank client falls back to the current one, which makes the switch a no-op.
        client = StringUtils.isEmpty(client) ? defaultClient : client;
        rc.setClient(client);

        List<Map<String, Object>> mutexRequireList = new ArrayList<>(billIds.size());

        for (Long billId : billIds) {
            Map<String, Object> requireParam = new HashMap<>(8);
            requireParam.put("dataObjId", billId.toString());
            // The group id is passed through unchanged, with no length cut, and may be null.
            requireParam.put("groupId", groupId);
            requireParam.put("entityKey", entityNum);
            requireParam.put("operationKey", operationKey);
            requireParam.put("isStrict", isStrict);
            mutexRequireList.add(requireParam);
        }
        DataMutex dataMutex = null;
        try {
            dataMutex = DataMutex.create();
            // Refusals are not thrown here: the caller reads the returned map, whose false values
            // mark the ids not locked.
            mutexResult = dataMutex.batchrequire(mutexRequireList);
        } catch (Exception ex) {
            // Every exception, checked or runtime, is logged and rethrown as a KDException with
            // code MUTEX_REQUIRE_ERROR.
            ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR", String.format(ResManager.loadKDString("申请互斥锁出错：%s。", "MutexLockHelper_4", "fi-arapcommon", new Object[0]), ex.getMessage()));
            logger.error("申请互斥锁出错：" + ex);
            throw new KDException(ex, ec, new Object[0]);
        } finally {
            // The original client is restored before the close on every path, including a thrown
            // exception.
            rc.setClient(defaultClient);
            if (dataMutex != null) {
                try {
                    dataMutex.close();
                } catch (IOException e) {
                    logger.error("关闭互斥锁资源出错：" + e);
                }
            }
        }
        return mutexResult;
    }


    /**
     * 释放互斥锁
     *
     * @param entityNumber
     * @param lockIds
     * @param operationKey
     * @param client
     * @param groupId
     */
    public static void batchRelease(String entityNumber, Set<Long> lockIds, String operationKey, String client, String groupId) {
        // An empty set returns at once, before the request context is touched.
        if (!lockIds.isEmpty()) {
            logger.info("batchRelease：entityNumber=[ " + entityNumber + "], lockIds.size()=[" + lockIds.size() + "], operationKey=[" + operationKey + "], client=[" + client + "], groupId =[" + groupId + "]");
            List<Map<String, Object>> mutexRequireList = new ArrayList<>(lockIds.size());
            RequestContext rc = RequestContext.get();
            String defaultClient = rc.getClient();
            // Same client switch as batchRequireMutex; a blank client leaves the current one in
            // place.
            client = StringUtils.isEmpty(client) ? defaultClient : client;
            rc.setClient(client);
            for (Long lockId : lockIds) {
                Map<String, Object> requireParam = new HashMap<>(8);
                requireParam.put("dataObjId", lockId.toString());
                requireParam.put("groupId", groupId);
                requireParam.put("entityKey", entityNumber);
                requireParam.put("operationKey", operationKey);
                mutexRequireList.add(requireParam);
            }
            DataMutex dataMutex = null;
            try {
                dataMutex = DataMutex.create();
                Map<String, Boolean> releaseResult = dataMutex.batchRelease(mutexRequireList);
                for (Map.Entry<String, Boolean> releaseItem : releaseResult.entrySet()) {
                    boolean releaseRet = releaseItem.getValue();
                    String objId = releaseItem.getKey();
                    // Refused releases are logged, not thrown.
                    if (!releaseRet) {
                        logger.info("释放数据对象[" + objId + "]互斥锁失败.");
                    }
                }
            } catch (Exception exception) {
                // Any exception, runtime ones included, becomes a KDException with code
                // MUTEX_RELEASE_ERROR.
                throw new KDException(exception, new ErrorCode("MUTEX_RELEASE_ERROR", String.format(ResManager.loadKDString("释放数据对象互斥锁出错，错误原因：%s", "MutexLockHelper_5", "fi-arapcommon", new Object[0]), exception.getMessage())), new Object[0]);
            } finally {
                // Restores the caller's client whether or not the release failed.
                rc.setClient(defaultClient);
                if (dataMutex != null) {
                    try {
                        dataMutex.close();
                    } catch (IOException e) {
                        logger.error("关闭互斥锁资源出错：" + e);
                    }
                }

            }
        }
    }

}
