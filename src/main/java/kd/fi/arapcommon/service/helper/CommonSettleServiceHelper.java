/*
 * Builds, checks, saves and audits receivable and payable settlement records, and supplies the
 * helpers the settle flows need around them. Settlement records are built from bill VOs and get
 * their exchange gain or loss split across entries. They are then saved with one shared batch
 * number and optionally audited. The whole run is guarded by per-bill locks that
 * SettleLockCtrlContext holds until they are released. A second group of helpers reads pay or
 * receive dimension fields from bill entries into BillSettleVO maps, which payDimensionMatch then
 * compares to decide whether a main row and a cross row may settle together. Dimension field
 * mappings can be shared across calls through a caller-owned cache keyed by entity and dimension
 * id.
 */
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.PayDimensionHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.concurrency.IBillConcurrencyCtrlStrategy;
import kd.fi.arapcommon.service.concurrency.SettleLockCtrlContext;
import kd.fi.arapcommon.service.settle.SettleRecordManager;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.service.settle.convert.SettleRecordConverter;
import kd.fi.arapcommon.service.settleconsole.SettleConsoleSettleFactory;
import kd.fi.arapcommon.util.CollectionUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.sdk.annotation.SdkDeprecated;

import org.joda.time.format.DateTimeFormat;

/**
 * 结算
 */
public class CommonSettleServiceHelper {

    private static final Log logger = LogFactory.getLog(CommonSettleServiceHelper.class);

    /**
     * 付款维度字段标识
     */
    private static final String FIELD_PAY_DIMENSION = "paydimension";
    /**
     * 收款维度字段标识
     */
    private static final String FIELD_REC_DIMENSION = "recdimension";

    /**
     * 保存结算记录
     * @param results
     * @param isAr
     * @return 结算记录id
     */
    public static List<Object> saveSettleRecord(DynamicObject[] results, boolean isAr) {
        // The first record's org decides the code rule, the init row and the parameters for the
        // whole batch, so all records are taken to belong to one org and the array must not be
        // empty.
        DynamicObject org = results[0].getDynamicObject("org");
        String settleRecordEntity = isAr ? "ar_settlerecord" : "ap_settlerecord";
        // One number is drawn per call and reused for every record below, so all records saved
        // together share the same settleseq batch value.
        String settleSeq = CodeRuleServiceHelper.getNumber(settleRecordEntity, results[0], org.getPkValue().toString());
        if (ObjectUtils.isEmpty(settleSeq)) {
            throw new KDBizException(ResManager.loadKDString("结算记录没有启用的编码规则。", "SettleServiceHelper_0", "fi-ap-mservice", new Object[0]));
        }
        String initEntity = isAr ? "ar_init" : "ap_init";
        // The org's init row supplies the standard currency written to each record as its base
        // currency; without it the org has never been initialised and nothing is saved.
        DynamicObject init = BusinessDataServiceHelper.loadSingle(initEntity, "id,standardcurrency,settleseq", new QFilter[]{new QFilter("org", "=", org.getPkValue())});
        if (init == null) {
            throw new KDBizException(ResManager.loadKDString("组织未初始化。", "CommonSettleServiceHelper_0", "fi-arapcommon", new Object[0]));
        }
        try {
            for (DynamicObject result : results) {
                // The code rule number must parse as a plain integer; a number with letters or
                // separators throws NumberFormatException, which errorMsg turns into a business
                // error before anything is saved.
                result.set("settleseq", Integer.valueOf(settleSeq));
                result.set("basecurrency", init.getDynamicObject("standardcurrency"));
            }
        } catch (NumberFormatException e) {
            errorMsg();
        }
        // Save runs on the whole array, and assertResult is called before any audit so that a
        // failed save stops here and no partial audit follows.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", settleRecordEntity, results, OperateOption.create());
        OperationHelper.assertResult(saveResult);
        // Parameter ar_016 or ap_016 of the org is passed on as isSubmitSettle and only changes
        // which saved records are left out of the automatic audit.
        boolean isSubmitSettle = isAr ? SystemParameterHelper.getARBooleanParam(org.getLong("id"), "ar_016") : SystemParameterHelper.getAPBooleanParam(org.getLong("id"), "ap_016");
        String settleRelation = results[0].getString("settlerelation");
        // Only ids that saved successfully are reloaded, so the audit never sees records that
        // failed to save.
        List<DynamicObject> resultList = filterSubmitSettleRecord(saveResult.getSuccessPkIds(), isAr, isSubmitSettle, settleRelation);
        if (resultList.size() > 0) {
            SettleRecordOpHelper.auditSettleRecord(resultList, settleRecordEntity);
        }
        // The returned ids are all saved records, including any that were kept out of the audit.
        return saveResult.getSuccessPkIds();
    }

    /**
     * Always throws and never returns; it exists so the parse failure of the code rule number
     * reaches the user as a KDBizException.
     */
    private static void errorMsg() {
        throw new KDBizException(ResManager.loadKDString("结算记录编码规则已被修改，无法结算。", "SettleServiceHelper_1", "fi-arapcommon", new Object[0]));
    }


    /**
     * Returns the saved settlement records that should be audited right away, loading only id and
     * mainbillid since the audit helper needs no more here.
     */
    private static List<DynamicObject> filterSubmitSettleRecord(List<Object> resultIds, boolean isAr, boolean isSubmitSettle, String settleRelation) {
        String settleRecordEntity = isAr ? "ar_settlerecord" : "ap_settlerecord";
        final List<DynamicObject> resultList = new ArrayList<>(resultIds.size());
        // Ids are loaded in groups of 1000 to keep each IN filter bounded; with 2500 ids this
        // makes three loads of 1000, 1000 and 500.
        CollectionUtils.splitList(resultIds, 1000, batch -> {
            DynamicObject[] results = BusinessDataServiceHelper.load(settleRecordEntity, "id,mainbillid",
                    new QFilter[]{new QFilter("id", "in", batch)});
            Collections.addAll(resultList, results);
        });

        // Removal applies only when the parameter is on and the relation is APPAYSETTLE or
        // RECSETTLE; every other relation audits every saved record.
        if (isSubmitSettle && (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation))) {
            // A set collapses records that share a main bill, so each bill is queried once.
            Set<Long> billIdSet = new HashSet<>(64);
            for (DynamicObject result : resultList) {
                Long mainBillId = result.getLong("mainbillid");
                billIdSet.add(mainBillId);
            }
            String mainEntity = isAr ? "ar_finarbill" : "ap_finapbill";
            final List<Object> mainIds = new ArrayList<>(billIdSet.size());
            CollectionUtils.splitList(new ArrayList<>(billIdSet), 1000,
                    batch -> {
                        // Only main bills whose billstatus is B come back; the records pointing at
                        // them are the ones removed below.
                        List<Object> batchMainIds = QueryServiceHelper.queryPrimaryKeys(mainEntity, new QFilter[]{new QFilter("id", "in", batch), new QFilter("billstatus", "=", "B")}, "", -1);
                        mainIds.addAll(batchMainIds);
                    });
            // An explicit iterator is used because removing from the list inside a for-each loop
            // would throw ConcurrentModificationException.
            Iterator<DynamicObject> iterator = resultList.iterator();
            while (iterator.hasNext()) {
                DynamicObject result = iterator.next();
                Long mainBillId = result.getLong("mainbillid");
                if (mainIds.contains(mainBillId)) {
                    iterator.remove();
                }
            }
        }
        return resultList;
    }

    /**
     * 构建结算记录
     * @param mainList
     * @param asstList
     * @param scheme
     * @param settleType
     * @return
     */
    public static List<SettleRecordVO> settle(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        // Splits the main rows into two groups and builds records for each group in its own call,
        // old group first, so the returned list holds the old group's records before the new
        // group's.
        List<SettleRecordVO> resultList = new ArrayList<>(mainList.size());
        List<BillSettleVO> oldList = new ArrayList<>(mainList.size());
        List<BillSettleVO> newList = new ArrayList<>(mainList.size());
        // 新核销引擎是否允许本单据核销本单据
        boolean allowNewSettleByOrg = SettleVersionServiceHelper.isAllowNewSettleByOrg(mainList.get(0).getOrgId());
        boolean newCustomerUseNewSettle = SettleVersionServiceHelper.isNewCustomerUseNewSettle();
        logger.info("CommonSettleServiceHelper.settle newCustomerUseNewSettle:"+newCustomerUseNewSettle);
        for (BillSettleVO billSettleVO : mainList) {

            // When the global switch is on, the per-row settle version is not looked at and every
            // row goes to the new group.
            if (newCustomerUseNewSettle) {
                //在新客户建档的且参数设置使用新核销引擎，则直接使用新核销
                newList.add(billSettleVO);
            } else {
                //在老客户存量的或者参数设置不使用新核销引擎，则根据SettleVersion字段判断
                if ("0".equals(billSettleVO.getSettleVersion()) || "".equals(billSettleVO.getSettleVersion())) {
                    oldList.add(billSettleVO);
                } else {
                    //新核销引擎是否允许本单据核销本单据
                    if (allowNewSettleByOrg) {
                        newList.add(billSettleVO);
                    } else {
                        oldList.add(billSettleVO);
                    }
                }
            }
        }

        // 老核销逻辑
        if (oldList.size() > 0) {
            // Each group is matched against the full asstList, so a cross row can appear in
            // records from both groups.
            List<SettleRecordVO> oldSettleRecords = SettleRecordManager.buildSettleRecord(oldList, asstList, scheme, settleType);
            resultList.addAll(oldSettleRecords);
        }
        // 新核销引擎
        if (newList.size() > 0) {
            List<SettleRecordVO> newSettleRecords = SettleRecordManager.buildSettleRecord(newList, asstList, scheme, settleType);
            resultList.addAll(newSettleRecords);
        }
        return resultList;
    }

    /**
     * 构建本单据核销本单据结算记录
     * @param mainList
     * @param asstList
     * @param scheme
     * @param settleType
     * @return
     */
    public static List<SettleRecordVO> settleSelf(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        // Delegates unchanged to settle, so the same old and new split applies to self settlement.
        return settle(mainList, asstList, scheme, settleType);
    }

    /**
     * 不同币别本币核销结算记录
     * @param mainList
     * @param asstList
     * @param scheme
     * @param settleType
     * @return
     */
    public static List<SettleRecordVO> diffCurrencySettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        // Different currency settlement skips the old and new split and builds all rows in one
        // call.
        return SettleRecordManager.buildDiffCurrencySettleRecord(mainList, asstList, scheme, settleType);
    }

    /**
     * 将VO转换成DynamicObject
     *
     * @param resultList
     * @return
     */
    public static DynamicObject[] converVO2Dyn(List<SettleRecordVO> resultList, boolean isAr) {
        // Thin wrapper kept so callers depend on this helper and not on the converter directly;
        // isAr picks the receivable or payable record type.
        return SettleRecordConverter.convertVO2Dyn(resultList, isAr);
    }

    /**
     * 将DynamicObject转换成VO
     *
     * @param result
     * @return
     */
    public static SettleRecordVO converDyn2VO(DynamicObject result) {
        // Reverse of converVO2Dyn for a single record.
        return SettleRecordConverter.convertDyn2VO(result);
    }

    /**
     * 解析本币汇兑损益
     * @param settleRecord
     * @param scheme
     */
    public static void resolveSwapPL(SettleRecordVO settleRecord,SettleSchemeVO scheme){
        // Same-direction logic as isSameDirection: self settlement and the ARPAYSETTLE and
        // APRECSETTLE relations count as reverse, everything else as same direction.
        boolean sameDirection = true;
        if(scheme.isSettleSelf()){
            sameDirection = false;
        }else{
            String settleRelation = settleRecord.getSettleRela();
            if(SettleRelationEnum.ARPAYSETTLE.getValue().equals(settleRelation)
                    || SettleRelationEnum.APRECSETTLE.getValue().equals(settleRelation)) {
                sameDirection = false;
            }
        }

        //计算主单汇兑损益
        BigDecimal mainLocalTotalSettleamt = settleRecord.getLocalTotalSettleamt();
        BigDecimal asstTotalLocSettleAmt = BigDecimal.ZERO;
        List<SettleRecordEntryVO> entrys = settleRecord.getEntrys();
        for (SettleRecordEntryVO entry : entrys) {
            BigDecimal localSettleAmt = entry.getLocalSettleAmt();
            // Each entry's local settle amount is added as is, so a null entry amount here would
            // throw a NullPointerException.
            asstTotalLocSettleAmt = asstTotalLocSettleAmt.add(localSettleAmt);
        }

        //主单汇兑损益
        BigDecimal mainSwapPL;
        // Same direction, main local 100 and cross locals 60 and 41 give 101 - 100 = 1; reverse,
        // main 100 and cross total -101 give -100 - (-101) = 1.
        if (sameDirection) {
            //正向：从单-主单
            mainSwapPL = asstTotalLocSettleAmt.subtract(mainLocalTotalSettleamt);
        } else {
            //逆向：(主单*(-1))-从单
            mainSwapPL = mainLocalTotalSettleamt.negate().subtract(asstTotalLocSettleAmt);
        }
        settleRecord.setSwapPL(mainSwapPL);

        //计算从单汇兑损益
        BigDecimal asstTotalSwapPL = mainSwapPL.negate();
        BigDecimal remainAsstTotalSwapPL = BigDecimal.ZERO;

        //本币汇兑损益
        String mainQuotation = settleRecord.getQuotation();
        BigDecimal mainExchangeRate = settleRecord.getExchangeRate();
        // A missing base precision falls back to 2 decimals for the main rate conversion.
        int mainPrecision = settleRecord.getBasePrecision() == null? 2 : settleRecord.getBasePrecision();
        int entryCount = 0;
        for (SettleRecordEntryVO entry : entrys) {
            entryCount += 1;
            // The last entry takes whatever is left of the cross total so rounding in the earlier
            // entries cannot leave a gap; with a total of -1 and a first entry of -0.3 the last
            // gets -0.7.
            if (entryCount == entrys.size()) {
                //最后一行为分单进行尾差处理
                entry.setSwapPL(asstTotalSwapPL.subtract(remainAsstTotalSwapPL));
                continue;
            }
            BigDecimal asstSettleAmt = entry.getSettleAmt();
            //从单金额按主单的汇率转换
            BigDecimal asstSettleAmtByMainExchange = getLocamtByQuotation(mainQuotation, asstSettleAmt, mainExchangeRate, mainPrecision);
            //从单金额按从单的汇率转换
            BigDecimal asstSettleAmtByAsstExchange = getLocamtByQuotation(entry.getQuotation(), asstSettleAmt, entry.getExchangeRate(), entry.getBasePrecision() == null? 2 : entry.getBasePrecision());
            //汇兑损益
            BigDecimal asstSwapPL = asstSettleAmtByMainExchange.subtract(asstSettleAmtByAsstExchange);
            entry.setSwapPL(asstSwapPL);
            // Running sum of what the non-last entries took, used by the last entry's remainder.
            remainAsstTotalSwapPL = remainAsstTotalSwapPL.add(asstSwapPL);
        }
    }

    /**
     * 不同币别核销汇兑损益计算
     * @param settleRecord 结算记录
     * @param scheme
     */
    public static void resolveSwapPLForDiffCurrencySettle(SettleRecordVO settleRecord,SettleSchemeVO scheme) {
        // Unlike resolveSwapPL, the cross share here is split in proportion to each entry's
        // base-currency settle amount rather than recomputed from rates.
        List<SettleRecordEntryVO> entrys = settleRecord.getEntrys();
        //从单本次结算金额本位币合计数
        BigDecimal asstTotalLocalSettleAmt = BigDecimal.ZERO;
        for (SettleRecordEntryVO entry : entrys) {
            //本次结算金额本位币
            BigDecimal localSettleAmt = entry.getLocalSettleAmt();
            // The total is the base for each entry's share; with an empty entry list it stays zero
            // and the loop below does nothing.
            asstTotalLocalSettleAmt = asstTotalLocalSettleAmt.add(localSettleAmt);
        }

        //主单本次结算金额本位币
        BigDecimal mainTotalLocalSettleAmt = settleRecord.getLocalTotalSettleamt();

        //由正逆向校验，整体计算出主单汇兑损益
        boolean sameDirection = isSameDirection(settleRecord, scheme);
        BigDecimal mainCurrentTotalSwapPL;
        if(sameDirection) {
            //正向核销：从单本位币金额合计数-主单本次结算本位币金额
            mainCurrentTotalSwapPL = asstTotalLocalSettleAmt.subtract(mainTotalLocalSettleAmt);
        } else {
            //逆向核销：主单金额取反-从单本位币金额合计数
            mainCurrentTotalSwapPL = mainTotalLocalSettleAmt.negate().subtract(asstTotalLocalSettleAmt);
        }
        // The main record carries the whole gain or loss; the entries below carry its negation.
        settleRecord.setSwapPL(mainCurrentTotalSwapPL);
        //按照比例计算从单汇兑损益，最后一条分单进行尾差处理
        BigDecimal asstCurrentTotalSwapPL = mainCurrentTotalSwapPL.negate();
        //从单剩余计算的汇兑损益
        BigDecimal asstRemainSwapPL = BigDecimal.ZERO;
        int entrySize = entrys.size();
        for (int i = 1; i <= entrySize; i++) {
            SettleRecordEntryVO entry = entrys.get(i-1);
            BigDecimal entryLocalSettleAmt = entry.getLocalSettleAmt();
            // Share is computed to 12 decimals so rounding happens once, at the entry's own
            // precision; a zero cross total gives every non-last entry a share of zero.
            BigDecimal proportionEntry = asstTotalLocalSettleAmt.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : entryLocalSettleAmt.divide(asstTotalLocalSettleAmt, 12, RoundingMode.HALF_UP);
            //最后一条分单进行尾差处理
            if (i == entrySize) {
                // Remainder handling: total -4 with entries of local 50 and 150 gives the first
                // 0.25 x -4 = -1.00 and the last -4 - (-1.00) = -3.00.
                entry.setSwapPL(asstCurrentTotalSwapPL.subtract(asstRemainSwapPL));
            } else {
                // Rounded to the entry's base precision before it is added to the running sum, so
                // the remainder on the last entry absorbs the rounding.
                BigDecimal asstCurrnetSwapPL = asstCurrentTotalSwapPL.multiply(proportionEntry).setScale(entry.getBasePrecision(), RoundingMode.HALF_UP);
                entry.setSwapPL(asstCurrnetSwapPL);
                asstRemainSwapPL = asstRemainSwapPL.add(asstCurrnetSwapPL);
            }
        }
    }

    /**
     * Self settlement and the ARPAYSETTLE and APRECSETTLE relations are reverse; all other
     * relations, including a null relation, are same direction.
     */
    public static boolean isSameDirection(SettleRecordVO settleRecord, SettleSchemeVO scheme) {
        boolean sameDirection = true;
        if(scheme.isSettleSelf()){
            sameDirection = false;
        }else{
            String settleRelation = settleRecord.getSettleRela();
            if(SettleRelationEnum.ARPAYSETTLE.getValue().equals(settleRelation)
                    || SettleRelationEnum.APRECSETTLE.getValue().equals(settleRelation)) {
                sameDirection = false;
            }
        }
        return sameDirection;
    }


    /**
     *
     * @param billIds  单据id集合
     * @param billEntity 单据实体
     * @param needWait 是否等待锁
     */
    public static void settleAddMutexCtrl(Set<Long> billIds, String billEntity, boolean needWait) {
        // Null, empty ids or a blank entity mean nothing to lock, and the call quietly returns
        // without touching the lock context.
        if (billIds == null || billIds.isEmpty() || StringUtils.isEmpty(billEntity)) {
            return;
        }
        // Works on a copy so the caller's set is never changed by the removal below.
        Set<Long> lockBillIds = new HashSet<>(billIds);
        Set<Long> currentLockIds = SettleLockCtrlContext.currentLockIds();
        if (!currentLockIds.isEmpty()) {
            // Ids the context already reports as locked are skipped, so a nested settle call does
            // not try to lock the same bill twice.
            lockBillIds.removeAll(currentLockIds);
        }
        if (lockBillIds.isEmpty()) {
            //不需要锁定的已在当前事务中锁定，直接返回
            return;
        }
        // The lock is taken under the "settle" key for this entity; needWait is passed through and
        // controls whether the call waits when another holder has the bill.
        IBillConcurrencyCtrlStrategy mainCtrl = ConcurrencyCtrlUtil.addCtrl(billEntity, "settle", lockBillIds, needWait);
        // Registered in the context so settleReleaseMutexCtrl can find and release it later; a
        // lock taken here is held until that release runs.
        SettleLockCtrlContext.setSettleLockCtrl(mainCtrl);

    }

    @SdkDeprecated
    public static void settleAddMutexCtrl(Set<Long> mainIds, String mainEntity, Set<Long> asstIds, String asstEntity, boolean needWait) {
        // All four arguments must be present; a null set or a blank entity on either side stops
        // the call without locking anything.
        if (mainIds == null||StringUtils.isEmpty(mainEntity)||asstIds == null||StringUtils.isEmpty(asstEntity)) {
            return;
        }
        if (mainIds.isEmpty() && asstIds.isEmpty()) {
            return;
        }
        Set<Long> lockMainIds = new HashSet<>(mainIds);
        Set<Long> lockAsstIds = new HashSet<>(asstIds);
        // When main and cross rows come from the same entity, ids already in the main set are
        // dropped from the cross set so one bill is locked only once.
        if ( mainEntity.equals(asstEntity)) {
            lockAsstIds.removeAll(lockMainIds);
        }
        Set<Long> currentLockIds = SettleLockCtrlContext.currentLockIds();
        if (!currentLockIds.isEmpty()) {
            // Both sets are reduced by what the context already holds, so only newly involved
            // bills are locked.
            lockMainIds.removeAll(currentLockIds);
            lockAsstIds.removeAll(currentLockIds);
        }

        if (lockMainIds.isEmpty() && lockAsstIds.isEmpty()) {
            //不需要锁定的已在当前事务中锁定，直接返回
            return;
        }
        // Main and cross ids are locked together by a single strategy, which is stored in the
        // context like the single-entity version.
        IBillConcurrencyCtrlStrategy ctrlStrategy = ConcurrencyCtrlUtil.addCtrl("settle", mainEntity,  asstEntity,  lockMainIds, lockAsstIds, needWait);
        SettleLockCtrlContext.setSettleLockCtrl(ctrlStrategy);
    }

    /**
     * 释放结算防并发锁
     */
    @SdkDeprecated
    public static void settleReleaseMutexCtrl() {
        // Releases every strategy stored in the lock context by either settleAddMutexCtrl
        // overload.
        try{
            List<IBillConcurrencyCtrlStrategy> settleLockCtrlList = SettleLockCtrlContext.getSettleLockCtrl();
            if (!ObjectUtils.isEmpty(settleLockCtrlList)) {
                for (IBillConcurrencyCtrlStrategy ctrl : settleLockCtrlList) {
                    // Null entries in the list are skipped instead of failing the release of the
                    // others.
                    if (ctrl != null) {
                        ctrl.releaseCtrl();
                    }
                }
            }
        } finally {
            // The context is cleared in finally, so even if one release throws, the next settle
            // does not see stale lock ids.
            SettleLockCtrlContext.remove();
        }

    }

    /**
     * 在事务中加结算防并发锁，事务结束时释放
     *
     * @param mainIds
     * @param mainEntity 主单实体
     * @param asstIds
     * @param asstEntity 从单实体
     * @param needWait
     */
    @SdkDeprecated
    public static void settleAddMutexCtrlInTX(Set<Long> mainIds, String mainEntity, Set<Long> asstIds, String asstEntity, boolean needWait) {
        // Outside a transaction this only logs and returns, so no lock is taken at all in that
        // case.
        if (!TX.inTX()) {
            logger.info("本地事务没有开启");
            return;
        }
        // The listener is added before the lock so that a lock taken below is always released when
        // the transaction ends, whether it commits or rolls back.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                // The rollbacked flag is ignored: release is the same either way, and it releases
                // every lock in the context, not only the ones added by this call.
                settleReleaseMutexCtrl();
            }
        });

        // Lock rules follow the two-entity overload, including removal of shared ids when both
        // entities match.
        settleAddMutexCtrl(mainIds, mainEntity,asstIds,asstEntity, needWait);

    }

    /**
     * 在事务中加结算防并发锁，事务结束时释放
     * @param billIds
     * @param billEntity 单据实体
     * @param needWait
     */
    @SdkDeprecated
    public static void settleAddMutexCtrlInTX(Set<Long> billIds, String billEntity, boolean needWait) {
        // Same pattern as the two-entity variant: without a transaction no lock is taken and
        // nothing is registered.
        if (!TX.inTX()) {
            logger.info("本地事务没有开启");
            return;
        }
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                settleReleaseMutexCtrl();
            }
        });
        // The single-entity overload applies, so an empty id set adds no lock even though a
        // release listener was registered.
        settleAddMutexCtrl(billIds, billEntity, needWait);
    }

    /**
     * 查询单据对应结算记录的结算批次号
     * @param mainBillIds 单据ID
     * @param createTime 过滤结算时间大于等于此时间的结算记录
     * @return settleSeq 结算批次号
     * @deprecated 一对多应该返回多个结算批次号，本方法只返回一个，容易导致非预期的数据丢失，修改为{@link #getSettleSeqs(Set, Date)}
     */
    @Deprecated
    @SdkDeprecated
    public static String getSettleSeq(Set<Long> mainBillIds, Date createTime) {
        // Stays null when no settlement record matches, so callers must handle a null batch
        // number.
        String settleSeq = null;
        QFilter mainBillIdFilter = new QFilter("mainbillid", "in", mainBillIds);
        QFilter createTimeFilter = new QFilter("createtime", ">=", createTime);
        // Reads only ap_settlerecord and takes one record even if several match, so with several
        // batches only one of their numbers comes back.
        DynamicObject settleRecord = BusinessDataServiceHelper.loadSingle("ap_settlerecord",
                "id,settleseq", new QFilter[]{mainBillIdFilter, createTimeFilter});
        if (EmptyUtils.isNotEmpty(settleRecord)) {
            settleSeq = settleRecord.getString("settleseq");
        }
        return settleSeq;
    }

    /**
     * 查询单据对应结算记录的结算批次号
     *
     * @param mainBillIds 单据ID
     * @param createTime  过滤结算时间大于等于此时间的结算记录
     * @return settleSeqs 结算批次号
     */
    @SdkDeprecated
    public static Set<Long> getSettleSeqs(Set<Long> mainBillIds, Date createTime) {
        // A set is used because many settlement records share one batch number; ten records from
        // two batches give two values.
        Set<Long> settleSeqs = new HashSet<>(1);
        QFilter createTimeFilter = new QFilter("createtime", ">=", createTime);
        int batchSize = 1000;
        List<Long> mainBillIdList = new ArrayList<>(mainBillIds);
        // Main bill ids are split into groups of 1000; 2300 ids run three queries over sublists of
        // 1000, 1000 and 300.
        for (int i = 0; i < mainBillIdList.size(); i = i + batchSize) {
            // subList is a view of the copied list, so it is only read here and never changed.
            List<Long> subMainBillIds = mainBillIdList.subList(i, Math.min(i + batchSize, mainBillIdList.size()));
            QFilter mainBillIdFilter = new QFilter("mainbillid", "in", subMainBillIds);
            DynamicObject[] settleRecords = BusinessDataServiceHelper.load("ap_settlerecord",
                    "id,settleseq", new QFilter[]{mainBillIdFilter, createTimeFilter});
            for (DynamicObject settleRecord : settleRecords) {
                // The batch number is read as a long here, while getSettleSeq reads the same field
                // as a string.
                settleSeqs.add(settleRecord.getLong("settleseq"));
            }
        }
        return settleSeqs;
    }

    public static ListShowParameter getViewCurrentSettleRecordParam(String entity, String orgId, String settleSeqJson) {
        // Returns null when settleSeqJson is empty, so callers must check before opening a view.
        ListShowParameter listShowParameter = null;
        if (EmptyUtils.isNotEmpty(settleSeqJson)) {
            listShowParameter = new ListShowParameter();
            listShowParameter.setCustomParam("org", orgId);
            listShowParameter.setBillFormId(entity);
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The batch numbers are passed as a single custom parameter string, next to the org,
            // for the opened list to read.
            listShowParameter.setCustomParam("settleseq", settleSeqJson);
        }
        return listShowParameter;
    }

    /**
     * Unlike the current-record view this always returns a parameter and passes only the org, so
     * no batch filter is set.
     */
    public static ListShowParameter getViewHistorySettleRecordParam(String entity, String orgId) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(entity);
        listShowParameter.setCustomParam("org", orgId);
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return listShowParameter;
    }

    /**
     * 按报价方式将原币金额换算为本位币金额
     *
     * @param quotation
     * @param srcAmt
     * @param exchangeRate
     * @param amtprecision
     * @return
     */
    public static BigDecimal getLocamtByQuotation(String quotation, BigDecimal srcAmt, BigDecimal exchangeRate,
                                                  int amtprecision) {
        // Quotation "1" divides the foreign amount by the rate; every other value, including null,
        // multiplies. Example: 100 at rate 6.5 is 15.38 when dividing and 650.00 when multiplying,
        // both at precision 2.
        if ("1".equals(quotation)) {// 除汇率
            // A zero rate with quotation "1" makes BigDecimal.divide throw ArithmeticException.
            return srcAmt.divide(exchangeRate, amtprecision, RoundingMode.HALF_UP);
        } else {// 乘汇率
            // Both paths round half up to the given precision, so results match the rounding used
            // in the swap gain or loss split.
            return srcAmt.multiply(exchangeRate).setScale(amtprecision, RoundingMode.HALF_UP);
        }
    }

    public static String getSettleRecordSelector() {
        // Builds the comma-joined field list used to load settlement records with their header
        // fields and entry fields.
        List<String> selector = new ArrayList<>(50);
        // 1.头
        selector.add("id");
        selector.add("billno");
        selector.add("org");
        selector.add("billstatus");
        selector.add("settleseq");
        selector.add("isvoucher");
        selector.add("settletype");
        selector.add("settledate");
        selector.add("mainbillid");
        selector.add("mainbilltype");
        selector.add("maincurrency");
        selector.add("mainbillentryid");
        selector.add("totalsettleamt");
        selector.add("localtotalsettleamt");
        selector.add("exchangerate");
        selector.add("quotation");
        selector.add("swappl");
        selector.add("corebillid");
        selector.add("autosettletype");
        selector.add("corebillentryid");
        selector.add("settleentry");
        selector.add("billentity");
        selector.add("mainpayableamt");
        selector.add("settlerelation");
        selector.add("iswrittenoff");
        selector.add("hadwrittenoff");
        selector.add("basecurrency");
        //2.体
        selector.add("entry.billtype");
        selector.add("entry.currency");
        selector.add("entry.settleamt");
        selector.add("entry.e_billentity");
        selector.add("entry.billid");
        selector.add("entry.billentryid");
        selector.add("entry.e_swappl");
        selector.add("entry.e_exchangerate");
        selector.add("entry.e_settleentry");
        selector.add("entry.e_quotation");
        selector.add("entry.billnum");
        selector.add("entry.e_hadwrittenoff");
        selector.add("entry.payableamt");
        selector.add("entry.localsettleamt");
        // Joined with commas and no spaces, so the result can be passed straight to a load as its
        // selector string.
        return String.join(",", selector);
    }

    public static boolean isRedAllSettleRecord() {
        // Only the exact string "true" turns this on; a missing value, "TRUE" or "1" all give
        // false, and comparing from the literal side avoids a null check.
        String isRedAllSettleRecord = StdConfig.get("isRedAllSettleRecord");
        return "true".equals(isRedAllSettleRecord);
    }


    /**
     * Runs one manual settle in its own transaction: collects bill ids, builds ManualSettleParam
     * from the map, checks for open cashier transactions, locks both sides, settles, and always
     * releases the locks.
     */
    public static void executeSettle(Map<String, Object> paramMap, DynamicObjectCollection mainCollection, DynamicObjectCollection asstCollection) {
        Set<Long> mainBillIds;
        Set<Long> asstBillIds;
        // Arrays are sized to the collections so getDynamicObjectIdSet can copy every row in by
        // index.
        DynamicObject[] mainRows = new DynamicObject[mainCollection.size()];
        DynamicObject[] asstRows = new DynamicObject[asstCollection.size()];
        mainBillIds = CommonSettleServiceHelper.getDynamicObjectIdSet(mainCollection, mainRows);
        asstBillIds = CommonSettleServiceHelper.getDynamicObjectIdSet(asstCollection,asstRows);

        // TX.required joins a running transaction or starts one; the try-with-resources closes it
        // after the inner finally has released the locks.
        try (TXHandle tx = TX.required("settletask")) {
            try {
                ManualSettleParam param = new ManualSettleParam();
                if (paramMap.get("settleDate") != null) {
                    // settleDate must use the pattern yyyy-MM-dd HH:mm:ss; a missing value leaves
                    // the date unset and a malformed one throws, which rolls back below.
                    param.setSettleDate(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(paramMap.get("settleDate").toString()).toDate());
                }
                // orgId is required: a missing key throws NullPointerException from toString and a
                // non-numeric value throws NumberFormatException.
                param.setOrgPk(Long.parseLong(paramMap.get("orgId").toString()));
                param.setTotal((Boolean)paramMap.get("isTotalDisplay"));
                param.setSettleEntryParam((Integer)paramMap.get("settleEntry"));
                param.setDiffCurrencySettle((Boolean)paramMap.get("isdiffcurrency"));
                // 业务字段直接从 paramMap 中读取
                Object onlyByRecDim = paramMap.get("onlybyrecdim");
                if (onlyByRecDim != null) {
                    // Only a Boolean TRUE enables the flag; a present value such as the string
                    // "true" sets it to false, and a missing key leaves the param's default.
                    param.setOnlyByRecDim(Boolean.TRUE.equals(onlyByRecDim));
                }
                Object priorityByRecDim = paramMap.get("prioritybyrecdim");
                if (priorityByRecDim != null) {
                    param.setPriorityByRecDim(Boolean.TRUE.equals(priorityByRecDim));
                }
                Object onlyByPayDim = paramMap.get("onlybypaydim");
                if (onlyByPayDim != null) {
                    param.setOnlyByPayDim(Boolean.TRUE.equals(onlyByPayDim));
                }
                Object priorityByPayDim = paramMap.get("prioritybypaydim");
                if (priorityByPayDim != null) {
                    param.setPriorityByPayDim(Boolean.TRUE.equals(priorityByPayDim));
                }

                String mainEntity = (String)paramMap.get("mainEntity");
                // Cashier bills are checked for unfinished transactions before any lock is taken,
                // so a failed check leaves nothing locked.
                checkUnfinishedTx(mainBillIds.stream().map(String::valueOf).collect(Collectors.toList()), mainEntity);
                String asstEntity = (String)paramMap.get("asstEntity");
                checkUnfinishedTx(asstBillIds.stream().map(String::valueOf).collect(Collectors.toList()), asstEntity);
                // Locks are taken without waiting, so a bill already being settled elsewhere fails
                // this run instead of blocking it.
                CommonSettleServiceHelper.settleAddMutexCtrl(mainBillIds, mainEntity, asstBillIds, asstEntity,false);
                // The settle relation string picks which manual settle service runs.
                IManualSettleService manualService = SettleConsoleSettleFactory.getManualService((String)paramMap.get("settleRelation"));
                manualService.manualSettle(mainRows, asstRows, param);
            } catch (Throwable e) {
                // Any error, including Errors, marks the transaction for rollback and is rethrown
                // unchanged after it is logged.
                tx.markRollback();
                logger.warn("执行结算失败 ", e);
                throw e;
            } finally {
                // Locks are released in finally on both paths and before the transaction closes,
                // so they never outlive this method.
                CommonSettleServiceHelper.settleReleaseMutexCtrl();
            }
        }

    }

    public static Set<Long> getDynamicObjectIdSet(DynamicObjectCollection collection) {
        // Passing null skips copying rows into an array and only the id set is built.
        return getDynamicObjectIdSet(collection, null);
    }

    /**
     * When given, the array must be at least as long as the collection; rows are stored at the
     * same index, so duplicate ids stay in the array but count once in the set.
     */
    public static Set<Long> getDynamicObjectIdSet(DynamicObjectCollection collection, DynamicObject[] dynamicObjects) {
        Set<Long> idSet = new HashSet<>(32);
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject mainRow = collection.get(i);
            idSet.add(mainRow.getLong("id"));
            if (dynamicObjects != null) {
                dynamicObjects[i] = mainRow;
            }
        }
        return idSet;
    }

    // 检查实体类型，根据类型执行不同的验证方法
    public static void checkUnfinishedTx(List<String> billIdList, String entityName) {
        // Only the pay bill and receive bill entities are checked; any other entity, including
        // null, passes without a check.
        if ("cas_paybill".equals(entityName)) {
            TxSettleServiceHelper.validatePayBillIsExistUnfinishedTx(billIdList);
        } else if ("cas_recbill".equals(entityName)) {
            TxSettleServiceHelper.validateRecBillIsExistUnfinishedTx(billIdList);
        }
    }

    /**
     * 检查结算记录，防止由于精度问题出现汇率=1的场景下，结算金额跟本位币不一致的情况
     * 汇率为1，结算金额=本位币
     * @param settleRecordVOs 结算记录
     */
    public static void checkSettleRecord(List<SettleRecordVO> settleRecordVOs) {
        // A null or empty list passes without checks.
        if (ObjectUtils.isEmpty(settleRecordVOs)) {
            return;
        }
        for (SettleRecordVO record : settleRecordVOs) {
            // 获取汇率
            BigDecimal exchangeRate = record.getExchangeRate();
            // 获取结算金额
            BigDecimal totalSettleAmt = record.getTotalSettleAmt();
            //获取本位币本期结算总金额
            BigDecimal localTotalSettleAmt = record.getLocalTotalSettleamt();
            List<SettleRecordEntryVO> entrys = record.getEntrys();

            // 汇率为一时，整体结算记录金额要等本位币本期结算金额，结算记录的本位币本期结算金额要等于每条分录的本位币本期结算金额
            if (exchangeRate != null && exchangeRate.compareTo(BigDecimal.ONE) == 0) {
                // 标记分录的汇率是否都为1
                boolean entryRateIsOne = true;
                // 分录结算合计金额
                BigDecimal entrySettleAmtSum = BigDecimal.ZERO;
                if (!ObjectUtils.isEmpty(entrys)) {
                    // 汇率不为1的场景跳过
                    for (SettleRecordEntryVO entry : entrys) {
                        BigDecimal entryExchangeRate = entry.getExchangeRate();
                        // One entry with a null rate or a rate other than one turns the check off
                        // for the whole record.
                        if (entryExchangeRate == null || entryExchangeRate.compareTo(BigDecimal.ONE) != 0) {
                            entryRateIsOne = false;
                            break;
                        }
                        BigDecimal entryAmt = entry.getSettleAmt();
                        // Null entry amounts are left out of the sum instead of failing.
                        if (entryAmt != null) {
                            entrySettleAmtSum = entrySettleAmtSum.add(entryAmt);
                        }
                    }
                }

                // 分录的汇率都为1的时候才进行校验
                if (entryRateIsOne) {
                    // 整体汇率为1，结算金额要跟本位币一致
                    if (totalSettleAmt == null || totalSettleAmt.compareTo(entrySettleAmtSum) != 0) {
                        // 结算金额与分录合计不一致时不校验
                    } else if (localTotalSettleAmt == null || totalSettleAmt.compareTo(localTotalSettleAmt) != 0) {
                        // Example: rate one, total 100, entries 60 and 40 at rate one, but a local
                        // total of 99.99 throws, naming the header bill number.
                        throw new KDBizException(ResManager.loadKDString(
                                "单据：{0}结算失败，汇率为1时，计算出来的本次结算金额{1}和本次结算金额本位币{2}不一致，请检查后重新执行。",
                                "CommonSettleServiceHelper_1", "fi-arapcommon", record.getBillNo(),
                                totalSettleAmt, localTotalSettleAmt));
                    } else {
                        // 分录的结算金额要跟本位币本次结算金额一致
                        if (!ObjectUtils.isEmpty(entrys)) {
                            for (SettleRecordEntryVO entry : entrys) {
                                BigDecimal entryAmt = entry.getSettleAmt();
                                BigDecimal entryLocalAmt = entry.getLocalSettleAmt();
                                // Each entry must then have its settle amount equal to its local
                                // amount; the error names the entry's bill number.
                                if (entryAmt == null || entryLocalAmt == null
                                        || entryAmt.compareTo(entryLocalAmt) != 0) {
                                    throw new KDBizException(ResManager.loadKDString(
                                            "单据：{0}结算失败，汇率为1时，计算出来的本次结算金额{1}和本次结算金额本位币{2}不一致，请检查后重新执行。",
                                            "CommonSettleServiceHelper_1", "fi-arapcommon", entry.getBillNum(),
                                            entryAmt, entryLocalAmt));
                                }
                            }
                        }
                    }
                }
            }
        }


    }
    /**
     * 判断维度值是否为空
     * @param value 维度值
     * @return 是否为空
     */
    public static boolean isEmptyDimensionValue(Object value) {
        // A value counts as empty when it is null, a blank or whitespace-only string, a numeric
        // zero of any scale, or a DynamicObject with id 0; anything else, including Boolean false,
        // counts as set.
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof BigDecimal) {
            // BigDecimal is tested before Number so 0.00 is compared by value without going
            // through double.
            return ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0.0d;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id") == 0L;
        }
        return false;
    }

    /**
     * 判断是否仅按主单维度匹配
     * @param scheme 结算方案
     * @return 是否仅按主单维度匹配
     */
    public static boolean isMatchByMainDimOnly(SettleSchemeVO scheme) {
        if (scheme == null) {
            return false;
        }
        String settleRelation = scheme.getSettleRelation();
        // APPAYSETTLE and RECSETTLE match on main-side dimensions only; a null scheme returns
        // false.
        return SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)
                || SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation);
    }

    /**
     * 付款维度匹配
     * @param main 主面VO
     * @param asst 交叉VO
     * @param matchByMainOnly 是否仅按主单维度匹配
     * @return 是否匹配
     */
    public static boolean payDimensionMatch(BillSettleVO main, BillSettleVO asst, boolean matchByMainOnly) {
        // Decides whether a main row and a cross row agree on every dimension in scope; a
        // dimension that is empty on both sides or missing on one side with an empty value on the
        // other never blocks a match.
        Map<String, Object> mainDimValues = main.getPayDimensionValues();
        Map<String, Object> asstDimValues = asst.getPayDimensionValues();
        boolean mainEmpty = mainDimValues == null || mainDimValues.isEmpty();
        boolean asstEmpty = asstDimValues == null || asstDimValues.isEmpty();
        // When neither side has any dimension values, the pair always matches.
        if (mainEmpty && asstEmpty) {
            return true;
        }
        Set<String> allKeys = new LinkedHashSet<>();
        Set<String> mainMembers = main.getDimensionMembers();
        Set<String> asstMembers = asst.getDimensionMembers();
        // 两边都没有维度成员时降级到旧逻辑
        boolean useDimMembers = (mainMembers != null && !mainMembers.isEmpty())
                || (asstMembers != null && !asstMembers.isEmpty());
        if (useDimMembers) {
            if (mainMembers != null) {
                allKeys.addAll(mainMembers);
            }
            // With matchByMainOnly, cross-only members are ignored, so dimensions the cross row
            // has and the main row lacks never block a match.
            if (!matchByMainOnly && asstMembers != null) {
                allKeys.addAll(asstMembers);
            }
        } else {
            if (!mainEmpty) {
                allKeys.addAll(mainDimValues.keySet());
            }
            if (!matchByMainOnly && !asstEmpty) {
                allKeys.addAll(asstDimValues.keySet());
            }
        }
        // Insertion order is kept by the LinkedHashSet, so the first failing key in member order
        // ends the check.
        for (String dimKey : allKeys) {
            Object mainValue = mainEmpty ? null : mainDimValues.get(dimKey);
            Object asstValue = asstEmpty ? null : asstDimValues.get(dimKey);
            boolean mainHas = !mainEmpty && mainDimValues.containsKey(dimKey);
            boolean asstHas = !asstEmpty && asstDimValues.containsKey(dimKey);
            // Values on both sides are compared by toString, so a Long 5 and a String "5" match
            // while 5 and 5.0 do not.
            if (mainHas && asstHas) {
                boolean mainValEmpty = isEmptyDimensionValue(mainValue);
                boolean asstValEmpty = isEmptyDimensionValue(asstValue);
                if (mainValEmpty && asstValEmpty) {
                    continue;
                }
                // A value on one side against an empty value on the other fails; main {mat: 5}
                // against cross {mat: 0} is not a match.
                if (mainValEmpty || asstValEmpty) {
                    return false;
                }
                if (!mainValue.toString().equals(asstValue.toString())) {
                    return false;
                }
            } else if (mainHas) {
                if (!isEmptyDimensionValue(mainValue)) {
                    return false;
                }
            } else {
                // Also covers a key that neither map holds, such as a member with no extracted
                // value; the null value counts as empty and passes.
                if (!isEmptyDimensionValue(asstValue)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 从分录中提取维度值
     * @param entry 单据分录
     * @param fieldMapping 字段映射(维度成员标识->分录字段全路径)
     * @return 维度值Map（key=维度成员标识，value=维度值）
     */
    public static Map<String, Object> extractDimensionValues(DynamicObject entry, Map<String, String> fieldMapping) {
        // Always returns a new mutable map, empty on null or empty input.
        Map<String, Object> values = new HashMap<>(8);
        if (entry == null || fieldMapping == null || fieldMapping.isEmpty()) {
            return values;
        }
        for (Map.Entry<String, String> dimEntry : fieldMapping.entrySet()) {
            String dimMemberCode = dimEntry.getKey();
            String fieldPath = dimEntry.getValue();
            // Only the last path segment is used, because values are read directly from the entry
            // row.
            String fieldName = extractFieldName(fieldPath);
            if (fieldName != null) {
                try {
                    Object value = entry.get(fieldName);
                    if (value instanceof DynamicObject) {
                        // Reference fields are stored as their id, so later comparisons work on
                        // ids and not on whole objects.
                        value = ((DynamicObject) value).getLong("id");
                    }
                    // A null field value is still stored under its member code, which
                    // payDimensionMatch then treats as present but empty.
                    values.put(dimMemberCode, value);
                } catch (Exception e) {
                    logger.warn("提取维度值异常: fieldName={}, dimMemberCode={}", fieldName, dimMemberCode);
                    // Any read failure, such as a field missing from the entry, is logged and
                    // turned into a business error naming the entry id, field and member code.
                    throw new KDBizException("extractDimensionValuesError id:" + entry.get("id") + ",fieldName:" + fieldName + ", dimMemberCode=" + dimMemberCode);
                }
            }
        }
        return values;
    }


    /**
     * 查询单据中第一个非空的维度ID
     * @param entityName 单据实体名称
     * @param billIds 单据ID集合
     * @return 维度ID，没有时为0
     */
    public static long queryDimensionId(String entityName, Collection<?> billIds) {
        if (entityName == null || billIds == null || billIds.isEmpty()) {
            return 0L;
        }
        // ar_finarbill keeps its dimension in recdimension; every other entity is read from
        // paydimension.
        String dimFieldKey = "ar_finarbill".equals(entityName) ? FIELD_REC_DIMENSION : FIELD_PAY_DIMENSION;
        // At most one row is read, skipping bills with a zero dimension, and no ordering is given,
        // so with several dimensioned bills which one is returned is not fixed.
        DynamicObjectCollection result = QueryServiceHelper.query(entityName, dimFieldKey,
                new QFilter[]{
                        new QFilter("id", "in", billIds),
                        new QFilter(dimFieldKey, "<>", 0L)
                },
                null, 1);
        if (result != null && !result.isEmpty()) {
            return result.get(0).getLong(dimFieldKey);
        }
        return 0L;
    }
    /**
     * 获取付款维度字段选择器列表（用于动态加载表单时查询维度字段）
     * @param entityName 单据实体名称
     * @param dimensionId 付款维度ID
     * @param matEntryKey 物料分录Key
     * @param planEntryKey 计划分录Key
     * @return 字段选择器列表
     */
    public static List<String> getDimensionSelectorsById(String entityName, long dimensionId,
                                                         String matEntryKey, String planEntryKey) {
        // Zero stands for no dimension, so it and a null entity give an empty mutable list without
        // a lookup.
        if (dimensionId == 0L || entityName == null) {
            return new ArrayList<>(0);
        }
        PayDimensionHelper.DimFieldMappingResult mapping = PayDimensionHelper.getDimFieldMapping(entityName, dimensionId);
        return getDimensionSelectors(mapping, matEntryKey, planEntryKey);
    }
    /**
     * Turns a field mapping into load selectors in the form entryKey.fieldName, for example
     * "entry.material"; a null entry key skips that entry's fields entirely.
     */
    public static List<String> getDimensionSelectors(PayDimensionHelper.DimFieldMappingResult dimMapping,
                                                     String matEntryKey, String planEntryKey) {
        List<String> selectors = new ArrayList<>(8);
        if (dimMapping == null) {
            return selectors;
        }
        Map<String, String> matMapping = dimMapping.getMatEntryMapping();
        if (matMapping != null && matEntryKey != null) {
            for (String fieldPath : matMapping.values()) {
                String fieldName = extractFieldName(fieldPath);
                if (fieldName != null) {
                    selectors.add(matEntryKey + "." + fieldName);
                }
            }
        }
        Map<String, String> planMapping = dimMapping.getPlanEntryMapping();
        if (planMapping != null && planEntryKey != null) {
            for (String fieldPath : planMapping.values()) {
                String fieldName = extractFieldName(fieldPath);
                if (fieldName != null) {
                    selectors.add(planEntryKey + "." + fieldName);
                }
            }
        }
        return selectors;
    }
    /**
     * 批量获取多个维度ID的字段选择器列表（用于查询单据时加载所有维度相关字段）
     * @param entityName 单据实体名称
     * @param dimensionIds 维度ID集合
     * @param matEntryKey 物料分录Key
     * @param planEntryKey 计划分录Key
     * @return 字段选择器列表，形如 "分录Key.字段名"
     */
    public static List<String> getDimensionSelectorsByIds(String entityName, Collection<Long> dimensionIds,
                                                          String matEntryKey, String planEntryKey) {
        // Returns a new mutable list, empty when there are no ids or no entity.
        List<String> selectors = new ArrayList<>(8);
        if (dimensionIds == null || dimensionIds.isEmpty() || entityName == null ) {
            return selectors;
        }
        // 批量获取所有维度的字段映射
        Map<Long, PayDimensionHelper.DimFieldMappingResult> dimMapping =PayDimensionHelper.batchGetDimFieldMappings(entityName, dimensionIds);
        // 去重：不同维度可能映射到相同字段
        Set<String> addedFields = new HashSet<>(8);
        for (Long dimId : dimensionIds) {
            PayDimensionHelper.DimFieldMappingResult mapping = dimMapping.get(dimId);
            // Ids with no mapping returned are skipped without error.
            if (mapping == null) {
                continue;
            }
            List<String> dimSelectors = getDimensionSelectors(mapping, matEntryKey, planEntryKey);
            for (String sel : dimSelectors) {
                if (addedFields.add(sel)) {
                    selectors.add(sel);
                }
            }
        }
        return selectors;
    }
    /**
     * 从单据数据填充维度值到VO列表
     * @param voList VO列表
     * @param bills 关联的单据数据
     * @param entryKey 分录Key
     * @param fieldMapping 字段映射（维度成员标识 -> 分录字段全路径，与extractDimensionValues一致）
     * @param entityName 单据实体名称 null表示跳过过滤
     */
    public static void fillDimensionValues(List<BillSettleVO> voList,
                                           DynamicObject[] bills,
                                           String entryKey,
                                           Map<String, String> fieldMapping,
                                           String entityName) {
        // With no mapping or no VOs nothing is changed; bills must be non-null when these checks
        // pass.
        if (fieldMapping == null || fieldMapping.isEmpty() || voList == null || voList.isEmpty()) {
            return;
        }
        // 构建分录ID -> 分录行的映射
        Map<Long, DynamicObject> entryMap = new HashMap<>(voList.size() * 2);
        for (DynamicObject bill : bills) {
            // 如果指定了实体名称，跳过不匹配的单据
            if (entityName != null && !entityName.equals(bill.getDataEntityType().getName())) {
                continue;
            }
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
            for (DynamicObject entry : entries) {
                // Rows are indexed by entry id; a later bill with the same entry id replaces the
                // earlier row.
                entryMap.put(entry.getLong("id"), entry);
            }
        }
        // 填充VO的payDimensionValues
        for (BillSettleVO vo : voList) {
            // 如果指定了实体名称，跳过不匹配的VO
            if (entityName != null && !entityName.equals(vo.getBillEntity())) {
                continue;
            }
            DynamicObject entry = entryMap.get(vo.getEntryId());
            if (entry != null) {
                // VOs whose entry was not found keep any dimension values they already had.
                vo.setPayDimensionValues(extractDimensionValues(entry, fieldMapping));
            }
        }
    }
    /**
     * 查询单据的维度ID
     *
     * @param entityName 单据实体名称
     * @param billIds 单据ID集合
     * @return 单据ID -> 维度ID 的映射
     */
    public static Map<Long, Long> queryAllDimensionIds(String entityName, Collection<?> billIds) {
        if (entityName == null || billIds == null || billIds.isEmpty()) {
            // The empty result is Collections.emptyMap, which is immutable, so callers must not
            // add to it.
            return Collections.emptyMap();
        }
        // 应收单为recdimension，其余为paydimension
        String dimFieldKey = "ar_finarbill".equals(entityName) ? FIELD_REC_DIMENSION : FIELD_PAY_DIMENSION;
        DynamicObjectCollection result = QueryServiceHelper.query(entityName, "id," + dimFieldKey,
                new QFilter[]{
                        new QFilter("id", "in", billIds),
                        new QFilter(dimFieldKey, "<>", 0L)
                });
        // Zero dimensions are already filtered by the query and checked again below, so the map
        // only holds bills that have a dimension.
        if (result == null || result.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, Long> map = new HashMap<>(result.size());
        for (DynamicObject row : result) {
            long dimId = row.getLong(dimFieldKey);
            if (dimId != 0L) {
                map.put(row.getLong("id"), dimId);
            }
        }
        return map;
    }
    /**
     * 按每张单据自身的维度，从单据数据填充主面维度值到VO列表
     *
     * @param voList VO列表
     * @param bills 关联的单据数据（已加载）
     * @param entityName 单据实体名称（如 "ar_finarbill" / "ap_finapbill"）
     * @param settleEntryParam 结算分录参数
     * @param dimMappingCache 维度字段映射缓存（可为null）
     */
    public static void fillMainDimensionValuesPerBill(List<BillSettleVO> voList,
                                                      DynamicObject[] bills,
                                                      String entityName,
                                                      int settleEntryParam,
                                                      Map<String, Map<Long, PayDimensionHelper.DimFieldMappingResult>> dimMappingCache) {
        // Each bill is read with the dimension on its own header, so two bills with different
        // dimensions yield different member keys in their VOs.
        if (voList == null || voList.isEmpty() || bills == null || bills.length == 0) {
            return;
        }
        String dimHeaderField = "ar_finarbill".equals(entityName) ? FIELD_REC_DIMENSION : FIELD_PAY_DIMENSION;
        // The entry collection depends on entity and settle entry parameter and must match the
        // mapping chosen by getFieldMappingForEntry.
        String entryKey = getMainEntryKey(entityName, settleEntryParam);

        // 预处理：构建 entryId -> [entryRow, dimId] 的映射
        Map<Long, Object[]> entryInfoMap = new HashMap<>(voList.size() * 2);
        Set<Long> allDimIds = new HashSet<>(4);
        for (DynamicObject bill : bills) {
            DynamicObject dimObj = bill.getDynamicObject(dimHeaderField);
            // Bills without a header dimension are left out completely, so their VOs keep whatever
            // values they had.
            long dimId = (dimObj != null) ? dimObj.getLong("id") : 0L;
            if (dimId != 0L) {
                allDimIds.add(dimId);
                DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
                for (DynamicObject entry : entries) {
                    // Each entry is stored with its bill's dimension id, so the VO loop needs no
                    // second lookup of the bill.
                    entryInfoMap.put(entry.getLong("id"), new Object[]{entry, dimId});
                }
            }
        }
        // Nothing has a dimension, so no mapping lookup is made at all.
        if (entryInfoMap.isEmpty() || allDimIds.isEmpty()) {
            logger.info("No entry info or all dim ids");
            return;
        }
        // 批量获取维度字段映射
        Map<Long, PayDimensionHelper.DimFieldMappingResult> dimMapping = getDimMappingWithCache(entityName, allDimIds, dimMappingCache);
        // 按分录所属单据的维度提取维度值
        for (BillSettleVO vo : voList) {
            Object[] info = entryInfoMap.get(vo.getEntryId());
            if (info == null) {
                continue;
            }
            DynamicObject entry = (DynamicObject) info[0];
            // The id was boxed into the Object array and is cast back to Long and unboxed here.
            long dimId = (long) info[1];
            PayDimensionHelper.DimFieldMappingResult mapping = dimMapping.get(dimId);
            if (mapping == null) {
                logger.info("No dimension mapping for dimId: {}, voEntryID: {}", dimId, vo.getEntryId());
                continue;
            }
            // The same entity and parameter rule as getMainEntryKey picks the material or plan
            // mapping, so the field names fit the entry rows loaded above.
            Map<String, String> fieldMapping = getFieldMappingForEntry(entityName, settleEntryParam, mapping);
            if (fieldMapping == null || fieldMapping.isEmpty()) {
                logger.info("No field mapping for entry ID: {}", vo.getEntryId());
                continue;
            }
            vo.setPayDimensionValues(extractDimensionValues(entry, fieldMapping));
        }
    }

    /**
     * 本单据核销本单据：使用所有维度的并集提取维度值
     */
    public static void fillSelfDimensionValuesByUnionDims(List<BillSettleVO> voList,
                                                          DynamicObject[] bills,
                                                          String entityName,
                                                          int settleEntryParam,
                                                          Collection<Long> unionDimensionIds,
                                                          Map<String, Map<Long, PayDimensionHelper.DimFieldMappingResult>> dimMappingCache) {
        if (voList == null || voList.isEmpty() || bills == null || bills.length == 0
                || unionDimensionIds == null || unionDimensionIds.isEmpty()) {
            return;
        }
        // 批量获取维度字段映射，合并所有维度的字段映射（union）
        Map<Long, PayDimensionHelper.DimFieldMappingResult> dimMapping = getDimMappingWithCache(entityName, unionDimensionIds, dimMappingCache);
        Map<String, String> mergedFieldMapping = new HashMap<>(8);
        for (Long dimId : unionDimensionIds) {
            if (dimId == null || dimId == 0L) {
                continue;
            }
            PayDimensionHelper.DimFieldMappingResult mapping = dimMapping.get(dimId);
            if (mapping == null) {
                continue;
            }
            Map<String, String> fieldMapping = getFieldMappingForEntry(entityName, settleEntryParam, mapping);
            if (fieldMapping != null) {
                // When two dimensions map the same member code to different fields, the dimension
                // read later in iteration order wins.
                mergedFieldMapping.putAll(fieldMapping);
            }
        }
        if (mergedFieldMapping.isEmpty()) {
            logger.info("fillSelfDimensionValuesByUnionDims-No merged field mapping, entityName={}, unionDimensionIds={}",
                    entityName, unionDimensionIds);
            return;
        }
        // 构建分录ID -> 分录行的映射
        String entryKey = getMainEntryKey(entityName, settleEntryParam);
        String dimHeaderField = "ar_finarbill".equals(entityName) ? FIELD_REC_DIMENSION : FIELD_PAY_DIMENSION;
        Map<Long, DynamicObject> entryMap = new HashMap<>(voList.size() * 2);
        // 记录每个分录ID -> 该分录所属单据的维度成员标识集合
        Map<Long, Set<String>> entryDimMembersMap = new HashMap<>(voList.size() * 2);
        for (DynamicObject bill : bills) {
            if (entityName != null && !entityName.equals(bill.getDataEntityType().getName())) {
                continue;
            }
            // 从单据头部取维度ID，用其自身维度的成员标识集合
            DynamicObject dimObj = bill.getDynamicObject(dimHeaderField);
            long billDimId = (dimObj != null) ? dimObj.getLong("id") : 0L;
            // The member set is taken from the bill's own dimension and is shared by all entries
            // of that bill; a bill without a dimension gets an empty set.
            Set<String> billDimMembers = new HashSet<>(4);
            if (billDimId != 0L) {
                PayDimensionHelper.DimFieldMappingResult mapping = dimMapping.get(billDimId);
                if (mapping != null) {
                    Map<String, String> fieldMapping = getFieldMappingForEntry(entityName, settleEntryParam, mapping);
                    if (fieldMapping != null) {
                        billDimMembers.addAll(fieldMapping.keySet());
                    }
                }
            }
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
            for (DynamicObject entry : entries) {
                long eid = entry.getLong("id");
                entryMap.put(eid, entry);
                // payDimensionMatch reads these members as the keys to compare, so a row checks
                // only its own bill's dimensions even though it holds union values.
                entryDimMembersMap.put(eid, billDimMembers);
            }
        }
        // 填充VO
        for (BillSettleVO vo : voList) {
            if (entityName != null && !entityName.equals(vo.getBillEntity())) {
                continue;
            }
            DynamicObject entry = entryMap.get(vo.getEntryId());
            if (entry != null) {
                // 按并集字段映射提取维度值
                vo.setPayDimensionValues(extractDimensionValues(entry, mergedFieldMapping));
                // 设置所属单据的维度成员标识集合
                vo.setDimensionMembers(entryDimMembersMap.get(vo.getEntryId()));
            }
        }
    }

    /**
     * 交叉单据：使用所有维度字段的并集提取维度值
     */
    public static void fillAsstDimensionValuesForAllDims(List<BillSettleVO> voList,
                                                         DynamicObject[] bills,
                                                         String asstEntityName,
                                                         String entryKey,
                                                         Collection<Long> dimensionIds,
                                                         Map<String, Map<Long, PayDimensionHelper.DimFieldMappingResult>> dimMappingCache) {
        if (voList == null || voList.isEmpty() || bills == null || bills.length == 0
                || dimensionIds == null || dimensionIds.isEmpty()) {
            return;
        }
        // 批量获取所有维度的字段映射
        Map<Long, PayDimensionHelper.DimFieldMappingResult> dimMapping = getDimMappingWithCache(asstEntityName, dimensionIds, dimMappingCache);
        logger.info("asstEntityName: {}, dimensionIds: {}", asstEntityName, dimensionIds);

        // 合并所有维度的字段映射（union）
        Map<String, String> mergedFieldMapping = new HashMap<>(8);
        for (Long dimId : dimensionIds) {
            if (dimId == null || dimId == 0L) {
                continue;
            }
            PayDimensionHelper.DimFieldMappingResult mapping = dimMapping.get(dimId);
            if (mapping != null && mapping.getMatEntryMapping() != null) {
                // Later dimensions overwrite earlier ones on the same member code, as in the self
                // settlement union.
                mergedFieldMapping.putAll(mapping.getMatEntryMapping());
            }
        }
        if (mergedFieldMapping.isEmpty()) {
            logger.info("No dimension field mapping");
            return;
        }
        // 只收集交叉单据实体的VO
        List<BillSettleVO> filteredVoList = new ArrayList<>(voList.size());
        for (BillSettleVO vo : voList) {
            // asstEntityName must be non-null here since equals is called on it; VOs of other
            // entities are left untouched.
            if (asstEntityName.equals(vo.getBillEntity())) {
                filteredVoList.add(vo);
            }
        }
        if (filteredVoList.isEmpty()) {
            return;
        }
        // 用并集的字段映射统一填充维度值
        fillDimensionValues(filteredVoList, bills, entryKey, mergedFieldMapping, asstEntityName);
    }

    /**
     * 获取维度字段映射缓存（按维度ID缓存，避免重复查询维度表）
     */
    private static Map<Long, PayDimensionHelper.DimFieldMappingResult> getDimMappingWithCache(
            String entityName, Collection<Long> dimIds, Map<String, Map<Long, PayDimensionHelper.DimFieldMappingResult>> dimMappingCache) {
        // Null and zero ids are dropped first, so neither the cache nor the lookup ever sees them.
        Set<Long> validDimIds = new HashSet<>(dimIds.size());
        for (Long id : dimIds) {
            if (id != null && id != 0L) {
                validDimIds.add(id);
            }
        }
        if (validDimIds.isEmpty()) {
            return Collections.emptyMap();
        } else if (dimMappingCache == null) {
            // Without a cache every call goes to PayDimensionHelper for all valid ids.
            return PayDimensionHelper.batchGetDimFieldMappings(entityName, validDimIds);
        } else {
            // The cache is filled in place, per entity, so callers that pass the same map across
            // calls look up each dimension only once.
            Map<Long, PayDimensionHelper.DimFieldMappingResult> entityCache = dimMappingCache.computeIfAbsent(entityName, k -> new HashMap<>(8));
            Set<Long> missingIds = new HashSet<>(validDimIds.size());
            for (Long dimId : validDimIds) {
                if (!entityCache.containsKey(dimId)) {
                    missingIds.add(dimId);
                }
            }
            // Only ids not yet cached are fetched; ids the lookup returns nothing for stay missing
            // and are fetched again on the next call.
            if (!missingIds.isEmpty()) {
                Map<Long, PayDimensionHelper.DimFieldMappingResult> fetchedMapping = PayDimensionHelper.batchGetDimFieldMappings(entityName, missingIds);
                if (fetchedMapping != null) {
                    entityCache.putAll(fetchedMapping);
                }
            }
            // The whole entity cache is returned, which may hold more dimensions than were asked
            // for; callers only read it by id.
            return entityCache;
        }
    }

    /**
     * 获取主面分录的分录Key
     */
    private static String getMainEntryKey(String entityName, int settleEntryParam) {
        if ("ar_finarbill".equals(entityName)) {
            // For ar_finarbill, parameter 2 selects planentity and any other value selects entry;
            // for other entities, 1 selects detailentry and any other value selects planentity.
            return settleEntryParam == 2 ? "planentity" : "entry";
        }
        return settleEntryParam == 1 ? "detailentry" : "planentity";
    }

    /**
     * 根据实体类型和分录参数获取对应的字段映射
     */
    private static Map<String, String> getFieldMappingForEntry(String entityName, int settleEntryParam,
                                                               PayDimensionHelper.DimFieldMappingResult mapping) {
        if ("ar_finarbill".equals(entityName)) {
            // Pairs with getMainEntryKey: the plan mapping goes with planentity and the material
            // mapping with entry or detailentry; changing one without the other reads fields from
            // the wrong rows.
            return settleEntryParam == 2 ? mapping.getPlanEntryMapping() : mapping.getMatEntryMapping();
        }
        return settleEntryParam == 1 ? mapping.getMatEntryMapping() : mapping.getPlanEntryMapping();
    }

    /**
     * 从字段全路径中提取字段名
     */
    private static String extractFieldName(String fieldPath) {
        if (fieldPath == null || fieldPath.isEmpty()) {
            return null;
        }
        // Examples: "entry.material" gives "material"; "material" has no dot and is returned
        // whole; ".x" and "x." are also returned whole because the dot is at an end.
        int dotIndex = fieldPath.lastIndexOf('.');
        if (dotIndex > 0 && dotIndex < fieldPath.length() - 1) {
            return fieldPath.substring(dotIndex + 1);
        }
        return fieldPath;
    }

    /**
     * 是否是维度方案（含四个维度 settleRelation 的结算）
     */
    public static boolean isDimSettleRelation(String settleRelation) {
        // These four relations are the ones setDimSettleParam fills; every other relation has no
        // dimension matching flags.
        return SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)
                || SettleRelationEnum.ARSELF.getValue().equals(settleRelation)
                || SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)
                || SettleRelationEnum.APSELF.getValue().equals(settleRelation);
    }
    /**
     * 设置schemeVO中维度方案核销参数（维度匹配）
     */
    public static void setDimSettleParam(SettleSchemeVO schemeVO, DynamicObject ruleEntry, String settleRelation) {
        // Schemes of other relations are left unchanged, keeping whatever flags they already had.
        if (!isDimSettleRelation(settleRelation)) {
            return;
        }
        // Receive-side relations read the rec flag fields of the rule entry and pay-side ones the
        // pay flag fields; both write to the same two scheme flags.
        if (SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.ARSELF.getValue().equals(settleRelation)) {
            // 收款结算、本单据核销本单据（应收）
            schemeVO.setOnlyByDim(ruleEntry.getBoolean("onlybyrecdim"));
            schemeVO.setPriorityByDim(ruleEntry.getBoolean("prioritybyrecdim"));
        } else {
            // 付款结算、本单据核销本单据（应付）
            schemeVO.setOnlyByDim(ruleEntry.getBoolean("onlybypaydim"));
            schemeVO.setPriorityByDim(ruleEntry.getBoolean("prioritybypaydim"));
        }
    }

}
