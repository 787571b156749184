/*
 * Coordinates locking and checks around AR/AP verification (write-off) of main and assistant
 * bills. verifyAddMutexCtrl takes "verify" concurrency controls on the bill IDs, skipping IDs
 * already covered by controls recorded in VerifyLockCtrlContext. It then checks for unfinished
 * distributed transactions on those bills. verifyReleaseMutexCtrl releases every recorded control
 * and clears that context, so each add must be paired with a later release; verifyAddMutexCtrlInTX
 * ties that release to the end of the current transaction. The remaining methods assign verify
 * sequence numbers from the code rule and read the "iswriteoffplan" parameter and verify records
 * to choose between verification flows.
 */
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.service.concurrency.BillConcuControlParam;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.concurrency.IBillConcurrencyCtrlStrategy;
import kd.fi.arapcommon.service.concurrency.VerifyLockCtrlContext;
import kd.fi.arapcommon.util.StdConfig;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class CommonVerifyServiceHelper {

    private static final Log logger = LogFactory.getLog(CommonVerifyServiceHelper.class);

    /**
     * Config key read through StdConfig; any non-empty value, even "false", makes add and release
     * each run under an account-wide distributed lock.
     */
    public static final String VERIFY_ADD_MUTEX_CTRL_GLOBAL_LOCK = "verifyAddMutexCtrlGlobalLock";

    /**
     * 核销锁定单据，防止重复加锁
     *
     * @param mainIds
     * @param mainEntity
     * @param asstIds
     * @param asstEntity
     * @param needWait   并发存在时，是否需要等待锁获取
     */
    public static void verifyAddMutexCtrl(Set<Long> mainIds, String mainEntity, Set<Long> asstIds,
                                          String asstEntity, boolean needWait) {

        // Null or empty inputs return without locking or checking; empty ID sets still pass
        // through, and then nothing is locked.
        if (mainIds == null || StringUtils.isEmpty(mainEntity) || asstIds == null || StringUtils.isEmpty(asstEntity)) {
            return;
        }

        // 拷贝mainIds和asstIds，过滤已锁定的单据
        Set<Long> lockMainIds = new HashSet<>(mainIds);
        // Copies keep the caller's sets unchanged, and the later unfinished-transaction check
        // still receives the original, unfiltered IDs.
        Set<Long> lockAsstIds = new HashSet<>(asstIds);

        // Example: same entity, mainIds {1,2}, asstIds {2,3}: asst locks only {3}, so ID 2 is
        // never locked twice in one call.
        if (mainEntity.equals(asstEntity)) {
            // 主辅单据为同一实体时，辅助单据中去掉与主单据重叠的ID，避免重复加锁
            lockAsstIds.removeAll(lockMainIds);
        }

        String verifyAddMutexCtrlGlobalLock = StdConfig.get(VERIFY_ADD_MUTEX_CTRL_GLOBAL_LOCK);
        boolean enableGlobalLock = StringUtils.isNotEmpty(verifyAddMutexCtrlGlobalLock);
        DLock lock = null;
        if (enableGlobalLock) {
            // Add and release use different keys, so this lock serializes concurrent adds within
            // one account but does not exclude a concurrent release.
            String lockKey = RequestContext.get().getAccountId() + "-verifyAddMutexCtrl";
            lock = DLock.createReentrant(lockKey);
            lock.fastMode();
            lock.lock();
        }

        try {
            String verifyAddMutexCtrlRentrant = StdConfig.get("verifyAddMutexCtrlRentrant");
            // Filtering is on when the key is unset or "true"; any other value skips it, and IDs
            // already held are passed to addCtrl again.
            if (StringUtils.isEmpty(verifyAddMutexCtrlRentrant) || "true".equalsIgnoreCase(verifyAddMutexCtrlRentrant)) {
                List<IBillConcurrencyCtrlStrategy> verifyLockCtrlList = VerifyLockCtrlContext.getVerifyLockCtrl();
                if (!ObjectUtils.isEmpty(verifyLockCtrlList)) {
                    for (IBillConcurrencyCtrlStrategy ctrl : verifyLockCtrlList) {
                        if (ctrl == null) {
                            continue;
                        }

                        List<BillConcuControlParam> ctrlParams = ctrl.getCtrlParams();
                        if (ObjectUtils.isEmpty(ctrlParams)) {
                            continue;
                        }

                        for (BillConcuControlParam ctrlParam : ctrlParams) {
                            String biz = ctrlParam.getBiz();
                            // 仅过滤核销锁
                            if ("verify".equalsIgnoreCase(biz)) {
                                String billEntity = ctrlParam.getBillEntity();
                                Set<Long> billIds = ctrlParam.getBillIds();
                                if (billIds != null && billIds.size() != 0) {
                                    // Entity names compare case-insensitively; when main and
                                    // asst are the same entity, both lockMainIds and
                                    // lockAsstIds are filtered here.
                                    if (mainEntity.equalsIgnoreCase(billEntity)) {
                                        // 过滤重复锁id，减少锁统计
                                        lockMainIds.removeAll(billIds);
                                    }
                                    if (asstEntity.equalsIgnoreCase(billEntity)) {
                                        // 过滤重复锁id，减少锁统计
                                        lockAsstIds.removeAll(billIds);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Each new control is registered in VerifyLockCtrlContext so that
            // verifyReleaseMutexCtrl can release it; if the assistant addCtrl throws, the main
            // control is already registered and stays held until release.
            if (!lockMainIds.isEmpty()) {
                IBillConcurrencyCtrlStrategy mainCtrl = ConcurrencyCtrlUtil.addCtrl(mainEntity, "verify", lockMainIds, needWait);
                VerifyLockCtrlContext.setVerifyLockCtrl(mainCtrl);
            }
            if (!lockAsstIds.isEmpty()) {
                IBillConcurrencyCtrlStrategy asstCtrl = ConcurrencyCtrlUtil.addCtrl(asstEntity, "verify", lockAsstIds, needWait);
                VerifyLockCtrlContext.setVerifyLockCtrl(asstCtrl);
            }

        } finally {
            // The account lock is freed before the transaction check, so the retry waits in
            // checkUnFinishedIds never hold it.
            if (lock != null) {
                lock.unlock();
            }
        }

        // 校验主、辅单据是否存在未完成的分布式事务
        verifyUnfinishedTx(mainIds, mainEntity, asstIds, asstEntity, needWait);
    }

    /**
     * Releases every control recorded in the context, including those from earlier add calls, not
     * just the most recent one.
     */
    public static void verifyReleaseMutexCtrl() {

        String verifyAddMutexCtrlGlobalLock = StdConfig.get(VERIFY_ADD_MUTEX_CTRL_GLOBAL_LOCK);
        boolean enableGlobalLock = StringUtils.isNotEmpty(verifyAddMutexCtrlGlobalLock);
        DLock lock = null;
        if (enableGlobalLock) {
            String lockKey = RequestContext.get().getAccountId() + "-verifyReleaseMutexCtrl";
            lock = DLock.createReentrant(lockKey);
            lock.fastMode();
            lock.lock();
        }

        try {
            List<IBillConcurrencyCtrlStrategy> verifyLockCtrlList = VerifyLockCtrlContext.getVerifyLockCtrl();
            if (!ObjectUtils.isEmpty(verifyLockCtrlList)) {
                for (IBillConcurrencyCtrlStrategy ctrl : verifyLockCtrlList) {
                    if (ctrl != null) {
                        ctrl.releaseCtrl();
                    }
                }
            }
        } finally {
            // The context is cleared even when a releaseCtrl call throws, so a later add does not
            // filter against controls that were already released.
            VerifyLockCtrlContext.remove();
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * 核销锁定单据，防止重复加锁
     *
     * @param mainIds
     * @param mainEntity
     * @param asstIds
     * @param asstEntity
     * @param needWait   并发存在时，是否需要等待锁获取
     */
    @SdkDeprecated
    public static void verifyAddMutexCtrlInTX(Set<Long> mainIds, String mainEntity, Set<Long> asstIds,
                                              String asstEntity, boolean needWait) {

        // Outside a local transaction nothing is locked or checked; the call only logs and
        // returns.
        if (!TX.inTX()) {
            logger.info("本地事务没有开启");
            return;
        }

        // The listener is registered before any lock is taken, so release runs on commit or
        // rollback (the rollbacked flag is ignored), including when the add itself throws and
        // rolls the transaction back.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                verifyReleaseMutexCtrl();
            }
        });

        verifyAddMutexCtrl(mainIds, mainEntity, asstIds, asstEntity, needWait);
    }

    /**
     * Collects distinct main_id and asst_id values and locks them with needWait false, so
     * contention fails immediately instead of waiting; this only takes effect inside a
     * transaction.
     */
    public static void addManualVerifyLockCtrl(String mainEntity, DynamicObject[] mainRows,
                                               String asstEntity, DynamicObject[] asstRows) {
        if (mainRows == null || asstRows == null || mainRows.length == 0 || asstRows.length == 0
                || ObjectUtils.isEmpty(mainEntity) || ObjectUtils.isEmpty(asstEntity)) {
            return;
        }
        Set<Long> mainBillIdSet = new HashSet<>(mainRows.length);
        for (DynamicObject main : mainRows) {
            mainBillIdSet.add(main.getLong("main_id"));
        }
        Set<Long> asstBillIdSet = new HashSet<>(asstRows.length);
        for (DynamicObject asst : asstRows) {
            asstBillIdSet.add(asst.getLong("asst_id"));
        }
        verifyAddMutexCtrlInTX(mainBillIdSet, mainEntity, asstBillIdSet, asstEntity, false);
    }

    /**
     * 获取新的核销序列号
     *
     * @param results
     * @param verifyRecordEntity
     * @return
     */
    public static Map<String, Integer> getVerifySeqMap(DynamicObject[] results, String verifyRecordEntity) {
        // Requires at least one result (results[0] is read) and a non-empty "entry" collection in
        // each result; only the first entry row's e_billid forms the key.
        Map<String, Integer> verifySeqMap = new HashMap<>(64);
        List<String> verifySeqPks = new ArrayList<>(results.length);
        for (DynamicObject result : results) {
            long mainBillId = result.getLong("billid");
            DynamicObjectCollection entry = result.getDynamicObjectCollection("entry");
            long asstBillId = entry.get(0).getLong("e_billid");
            String verifyNumber = mainBillId + "-" + asstBillId;
            // A list keeps first-seen order, which must match the order of the batch numbers.
            // Example: pairs (10,20), (10,20), (11,20) give keys "10-20" and "11-20", and two
            // numbers are requested.
            if (!verifySeqPks.contains(verifyNumber)) {
                verifySeqPks.add(verifyNumber);
            }
        }

        // 按编码规则批量获取核销序号
        DynamicObject org = results[0].getDynamicObject("org");
        // The first result and its org serve as the code-rule context for every key in the batch.
        String[] batchVerifySeq = CodeRuleServiceHelper.getBatchNumber(verifyRecordEntity, results[0], org.getPkValue().toString(), verifySeqPks.size());
        if (ObjectUtils.isEmpty(batchVerifySeq)) {
            throw new KDBizException(ResManager.loadKDString("核销记录没有启用的编码规则。", "CommonVerifyServiceHelper_0", "fi-arapcommon", new Object[0]));
        }

        try {
            for (int i = 0; i < verifySeqPks.size(); i++) {
                // Each generated code must parse as an int; a code with any non-numeric character
                // raises NumberFormatException, which becomes the business error below.
                verifySeqMap.put(verifySeqPks.get(i), Integer.valueOf(batchVerifySeq[i]));
            }
        } catch (NumberFormatException e) {
            throw new KDBizException(ResManager.loadKDString("核销记录编码规则不允许扩展，请修改。", "CommonVerifyServiceHelper_1", "fi-arapcommon", new Object[0]));
        }
        return verifySeqMap;
    }

    /**
     * 联查分布式事务，根据verifyim_ec_enable，verify_lock_ec进行分布事务校验，区分ar和ap，校验对象为主、辅单据的多个单据id，参数是否等待、等待时间可配置
     *
     * @param mainIds
     * @param mainEntity
     * @param asstIds
     * @param asstEntity
     * @param needWait
     */
    private static void verifyUnfinishedTx(Set<Long> mainIds, String mainEntity, Set<Long> asstIds, String asstEntity,
                                           boolean needWait) {
        // The check runs unless either key is exactly "false"; unset keys leave it enabled.
        if (!"false".equals(StdConfig.get("verifyim_ec_enable")) && !"false".equals(StdConfig.get("verify_lock_ec"))) {
            String businessType = "";
            // Only im_purinbill and ap_finapbill map to ap_verify; every other main entity is
            // checked as ar_verify.
            if ("im_purinbill".equals(mainEntity) || "ap_finapbill".equals(mainEntity)) {
                businessType = "ap_verify";
            } else {
                businessType = "ar_verify";
            }

            Set<Long> unionIds = new HashSet<>(8);
            unionIds.addAll(mainIds);
            unionIds.addAll(asstIds);
            int try_again = 1;
            // Default wait is 500 ms; the configured value applies only when waiting is requested,
            // and a non-numeric value makes parseInt throw.
            int waitTime = 500;
            if (needWait) {
                String waittime = StdConfig.get("verify_lock_ec_waittime");
                if (!StringUtils.isEmpty(waittime)) {
                    waitTime = Integer.parseInt(waittime);
                }
            }
            checkUnFinishedIds(businessType, unionIds, needWait, try_again, waitTime);

        }
    }

    /**
     * 联查分布式事务，需要等待时重试，重试计数达到40次仍未完成，则分布式拦截。
     *
     * @param businessType
     * @param unionIds
     * @param needWait
     * @param try_again
     * @param waitTime
     */
    private static void checkUnFinishedIds(String businessType, Set<Long> unionIds,
                                           boolean needWait, int try_again, int waitTime) {
        // Recursive retry: starting from 1, the error is thrown once the count reaches 40, so at
        // most 39 sleeps run (about 19.5 s at 500 ms). Without needWait, the first unfinished
        // transaction found throws at once.
        List<String> unFinishedIds = ECServiceHelper.loadUnfinishedTx(businessType, unionIds);
        if (unFinishedIds != null && unFinishedIds.size() > 0) {
            if (!needWait || try_again >= 40) {
                throw new KDBizException(ResManager.loadKDString("存在未完成的核销分布式事务，不能进行核销，请通过“联查>联查事务日志”功能查看对应的信息或在“分布式管理>分布式事务>事务查询”菜单查看相关信息。", "CommonVerifyServiceHelper_2", "fi-arapcommon", new Object[0]));
            }
            try {
                Thread.sleep(waitTime);
            } catch (InterruptedException e) {
                // The interrupt is only logged; the thread's interrupt status stays cleared and
                // the retries continue.
                logger.info(e.getMessage());
            }
            try_again++;
            logger.info("-----try_again:" + try_again);
            checkUnFinishedIds(businessType, unionIds, needWait, try_again, waitTime);
        }
    }

    /**
     * 查询是否开启核销流程
     */
    public static boolean isVerify() {
        // 默认核销流程
        QFilter filter = new QFilter("key", "=", "iswriteoffplan");
        // Loads by key alone with no org filter, so whichever matching row comes back decides the
        // result.
        DynamicObject verifyConfig = BusinessDataServiceHelper.loadSingleFromCache("im_invdbparam", new QFilter[]{filter});

        // 未开启参数集，默认走老流程
        if (verifyConfig == null) {
            // Returns true (old flow) when the parameter is absent or its value is "0"; any other
            // value returns false.
            return true;
        }

        // 参数集值为0，走老流程，反之走新流程
        return verifyConfig.getString("value").equals("0");
    }

    /**
     * 过滤单据
     *
     * @param entities
     */
    public static List<DynamicObject> filterVerifyEntity(DynamicObject[] entities) {

        // Copies into a mutable list so bills can be removed through the iterator below.
        List<DynamicObject> bills = Arrays.stream(entities).collect(Collectors.toList());

        QFilter filter = new QFilter("key", "=", "iswriteoffplan");
        // Org 0 marks the global row; when it is absent, every bill is returned unfiltered.
        QFilter orgFilter = new QFilter("org", "=", 0L);

        DynamicObject verifyConfig = BusinessDataServiceHelper.loadSingleFromCache("im_invdbparam", new QFilter[]{filter.and(orgFilter)});
        if (verifyConfig == null) {
            return bills;
        }

        // 全局开启核销流程
        if ("1".equals(verifyConfig.getString("value"))) {
            // A global value of "1" filters out every bill, so an empty list comes back.
            return new ArrayList<>();
        }

        // 获取开启核销流程的组织
        Set<Long> orgIds = new HashSet<>(2);
        // The query collects every org whose row has value "1"; bills belonging to those orgs are
        // removed below.
        Map<Object, DynamicObject> verifyOrgConfig = BusinessDataServiceHelper.loadFromCache("im_invdbparam", new QFilter[]{new QFilter("key", "=", "iswriteoffplan"), new QFilter("value", "=", "1")});
        for (Map.Entry<Object, DynamicObject> entrySet : verifyOrgConfig.entrySet()) {
            orgIds.add(entrySet.getValue().getLong("org"));
        }

        // 过滤开启核销流程的组织的单据
        Iterator<DynamicObject> iterator = bills.iterator();
        while (iterator.hasNext()) {
            DynamicObject bill = iterator.next();
            // Each bill must have an org set; the org id is boxed to match the Long values in
            // orgIds.
            Long orgId = bill.getDynamicObject("org").getLong("id");
            if (orgIds.contains(orgId)) {
                iterator.remove();
            }
        }

        return bills;
    }

    /**
     * 过滤单据(手工核销)
     */
    public static boolean filterManualVerifyEntity(Long orgId) {
        // Returns false if either the global row (org 0) or this org's row has value "1"; returns
        // true when there are no rows or none has value "1".
        boolean isVerify = true;
        QFilter filter = new QFilter("key", "=", "iswriteoffplan");
        QFilter orgFilter = new QFilter("org", "in", new Long[]{0L, orgId});

        // 查询该参数集
        Map<Object, DynamicObject> verifyConfig = BusinessDataServiceHelper.loadFromCache("im_invdbparam", new QFilter[]{filter.and(orgFilter)});
        if (verifyConfig != null) {
            for (Map.Entry<Object, DynamicObject> entrySet : verifyConfig.entrySet()) {

                // 如果设置为“开启”
                if (entrySet.getValue().getString("value").equals("1")) {
                    isVerify = false;
                    break;
                }
            }
        }

        return isVerify;
    }

    /**
     * 是否为财务核销
     */
    public static boolean isFiVerifyRecord(Set<Long> vrPKs, boolean isAr) {

        // Stays true when no record has a non-zero writeofftypeid, which includes an empty ID set
        // or no matching records.
        boolean isFiverify = true;

        String entityName = isAr ? "ar_verifyrecord" : "ap_verifyrecord";
        QFilter filter = new QFilter("id", "in", vrPKs);

        try (DataSet verifyRecords = QueryServiceHelper.queryDataSet("query_verifyrecord", entityName, "id,writeofftypeid", new QFilter[]{filter}, "")) {
            if (!verifyRecords.isEmpty()) {
                while (verifyRecords.hasNext()) {

                    Row row = verifyRecords.next();
                    Long recordTypeId = row.getLong("writeofftypeid");
                    // Null or 0 means no write-off type, so the row is skipped; the first record
                    // with a type ends the scan with false.
                    if (recordTypeId == null || recordTypeId == 0L) {
                        continue;
                    }

                    // 存在核销类型，则不是财务核销
                    isFiverify = false;
                    break;
                }
            }
        }

        return isFiverify;
    }
}
