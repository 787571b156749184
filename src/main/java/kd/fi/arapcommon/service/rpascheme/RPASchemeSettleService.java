/*
 * Runs RPA settlement schemes for receivable and payable bills. For every org entry paired with
 * every rule entry, a rule either liquidates the main bills or offsets main bills against
 * counterpart bills. Liquidation pushes the main bills into liquidation bills, then saves, submits
 * and audits them. Offsetting loads entries from both sides, groups them by dimension key, pools
 * groups into batches and settles each batch in its own transaction through a subclass-supplied
 * settle template. A scheme-level mutex spans the whole run. Each org/rule pair writes its own
 * settle log with counts, progress, errors and completion.
 */
package kd.fi.arapcommon.service.rpascheme;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryEntityDto;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.MutexLockHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.rpascheme.dataloader.RPABillDataLoader;
import kd.fi.arapcommon.service.rpascheme.dataloader.RPABillDataLoaderFactory;
import kd.fi.arapcommon.service.rpascheme.entity.AsstactDimensionEnum;
import kd.fi.arapcommon.service.rpascheme.entity.BillEntryInfo;
import kd.fi.arapcommon.service.rpascheme.entity.DimensionMatchInfo;
import kd.fi.arapcommon.service.rpascheme.entity.MatchParam;
import kd.fi.arapcommon.service.rpascheme.entity.MatchStrategyEnum;
import kd.fi.arapcommon.service.rpascheme.entity.RPABillDataParam;
import kd.fi.arapcommon.tx.TXMocker;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * RPA智能方案结算服务
 **/
public abstract class RPASchemeSettleService {


    /**
     * Shared with subclasses; here it records the match setup, filtered-out groups and BOTP
     * convert reports.
     */
    protected final static Log logger = LogFactory.getLog(RPASchemeSettleService.class);

    /**
     * 结算批量大小
     */
    private static final int SETTLE_BATCH_SIZE = 10000;

    /**
     * 标识 是否手动触发结算
     */
    private final boolean isManual;

    /**
     * A default-constructed service marks every settle log it creates as manually triggered.
     */
    public RPASchemeSettleService() {
        this(true);
    }

    /**
     * isManual is only forwarded to RPASchemeSettleLogService.newSettleLog, so it affects the logs
     * and not the settlement path.
     */
    public RPASchemeSettleService(boolean isManual) {
        this.isManual = isManual;
    }


    /**
     * Builds a fresh proxy around the relation's settle template, bound to one settle log.
     * doExecute creates it once per org/rule and reuses it for every batch of that rule.
     * Subclasses may override it to wrap differently.
     */
    protected AbstractSettleTemplate createSettleServiceProxy(AbstractSettleTemplate settleService, DynamicObject settleLog){
        return (AbstractSettleTemplate) new RPASettleServiceProxy().getInstance(settleService,settleLog);
    }

    /**
     * 执行方案
     *
     * @param scheme
     */
    public void execute(DynamicObject scheme) {
        // The scheme-id mutex is taken before any entry is read and released in the finally, so a
        // second concurrent run of the same scheme is refused. doExecute and doExecuteLiq catch
        // Throwable themselves, so a failing rule is recorded in its own log and the loops go on.
        // Only errors raised before a log's try block, such as creating the log, escape to the
        // caller.
        addControl(scheme);

        try {
            DynamicObjectCollection ruleEntries = scheme.getDynamicObjectCollection("ruleentry");
            DynamicObjectCollection orgEntries = scheme.getDynamicObjectCollection("orgentry");

            for (DynamicObject orgEntry : orgEntries) {
                for (DynamicObject ruleEntry : ruleEntries) {

                    // The org id is re-read for each rule, but it is the same for every rule of
                    // one org entry.
                    long orgId = orgEntry.getLong("org.id");
                    //结算类型
                    String settleRelation = ruleEntry.getString("settlerelation");

                    // Only the four clearing relations listed in isLiqSettle take the liquidation
                    // path, which uses the main bill alone. Every other relation offsets the main
                    // bill against the counterpart bill.
                    if (isLiqSettle(settleRelation)) {
                        //清结算
                        doExecuteLiq(orgId, ruleEntry, scheme);
                    } else {
                        //对冲
                        doExecute(orgId, ruleEntry, scheme);
                    }

                }
            }

        } catch (Exception e) {
            throw e;
        } finally {
            releaseControl(scheme);
        }
    }

    /**
     * Offsets one rule for one org. It builds the match dimensions, loads and groups both sides,
     * and separates the sides by amount sign for self-settlement. It can narrow the groups by
     * multi-dimension, then pools groups into batches that flushBatch settles. Batch failures are
     * collected and rethrown at the end, and the catch turns them into the log's exception state.
     */
    private void doExecute(long orgId, DynamicObject ruleEntry, DynamicObject scheme) {

        SettleSchemeVO schemeVO;

        // Every rule setting is read as a string. The filter tags and date sources are passed
        // unchanged to the data loaders.
        String timeOrder = ruleEntry.getString("timeorder");
        String asstactMatch = ruleEntry.getString("asstactmatch");
        String settleRelation = ruleEntry.getString("settlerelation");
        String mainBillKey = ruleEntry.getString("mainbill");
        String asstBillKey = ruleEntry.getString("asstbill");
        //筛选条件
        String mainFilter = ruleEntry.getString("mainfilter_tag");
        String asstFilter = ruleEntry.getString("asstfilter_tag");
        String mainDateSrc = ruleEntry.getString("maindatesrc");
        String asstDateSrc = ruleEntry.getString("asstdatesrc");

        // matchfieldinfo is a JSON array of maps. This class reads the keys mainfield, asstfield,
        // matchrelation and splitsign from it.
        String matchfieldInfo = ruleEntry.getString("matchfieldinfo");

        logger.info("RPASchemeSettleService.doExecute settleRelation:" + settleRelation);

        // The log is created outside the try so that the catch and finally can always write to it.
        // If creating it throws, the exception leaves doExecute.
        DynamicObject settleLog = RPASchemeSettleLogService.newSettleLog(scheme, orgId, ruleEntry, settleLogEntity(), isManual);

        try {
            // In after-match mode the dimension keys hold only the asstact key, and the configured
            // match fields are compared per batch through getMatchFieldMap. Otherwise the match
            // fields themselves become dimension keys that the loaders group by.
            boolean isAfterMatch = RPASchemeServiceHelper.isAfterMatch();

            //组装匹配关键字
            List<DimensionMatchInfo> mainDimensionMatchInfo = buildDimensionMatchInfos(asstactMatch, matchfieldInfo, mainBillKey, true, isAfterMatch);
            List<DimensionMatchInfo> asstDimensionMatchInfo = buildDimensionMatchInfos(asstactMatch, matchfieldInfo, asstBillKey, false, isAfterMatch);
            logger.info("RPASchemeSettleService.doExecute isAfterMatch:" + isAfterMatch);
            logger.info("RPASchemeSettleService.doExecute mainDimensionMatchInfo:" + mainDimensionMatchInfo);
            logger.info("RPASchemeSettleService.doExecute asstDimensionMatchInfo:" + asstDimensionMatchInfo);

            // These sets are filled only in after-match mode. Otherwise they stay empty and are
            // still passed to the loaders.
            Set<String> mainMatchFields = new HashSet<>(8);
            Set<String> asstMatchFields = new HashSet<>(8);
            List<Map<String, Object>> fieldEntrys = new ArrayList<>(1);

            if (isAfterMatch && StringUtils.isNotEmpty(matchfieldInfo)) {
                // Each JSON item adds its main field and its asst field, and a field named twice
                // is kept once. The parsed list is also handed to schemeVO below.
                fieldEntrys = (List<Map<String, Object>>) SerializationUtils.fromJsonString(matchfieldInfo, List.class);

                for (Map<String, Object> entry : fieldEntrys) {
                    String mainField = (String) entry.get("mainfield");
                    mainMatchFields.add(mainField);
                    String asstField = (String) entry.get("asstfield");
                    asstMatchFields.add(asstField);
                }
            }


            // Both sides use the main bill's settle model unless the relation is ARAPSETTLE or
            // APARSETTLE, whose counterpart belongs to the other ledger. Example: with main
            // ar_finarbill and asst ap_finapbill, the main side reads the AR org parameter and the
            // asst side reads the AP one.
            int settleModel = getSettleModel(orgId, mainBillKey);
            int asstSettleModel = settleModel;
            if (SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
                //应收应付互相结算时，对方单据单独取结算模式
                asstSettleModel = getSettleModel(orgId, asstBillKey);
            }
            // These final copies let the flushBatch lambda capture the two settle models.
            int finalSettleModel = settleModel;
            int finalAsstSettleModel = asstSettleModel;

            // Partner data is loaded only when the asstact must match and the relation is one of
            // the four cross-ledger relations checked in isLoadPartner.
            boolean isLoadPartner = isLoadPartner(asstactMatch, settleRelation);

            RPABillDataParam mainBillParam = RPABillDataParam.New()
                    .setEntityName(mainBillKey)
                    .setOrgId(orgId)
                    .setSettleModel(settleModel)
                    .setLoadPartner(isLoadPartner)
                    .setFilterCondition(mainFilter)
                    .setDateSrc(mainDateSrc)
                    .setTimeOrder(timeOrder)
                    .setDimensionMatchInfos(mainDimensionMatchInfo)
                    .setMatchFields(mainMatchFields);

            // 方案结算同单据自身结算合并，防止数据重复查询
            RPABillDataLoader asstBillDataLoader;

            // The factory picks the loader implementation from the main entity key.
            RPABillDataLoader mainBillDataLoader = RPABillDataLoaderFactory.createInstance(mainBillKey, mainBillParam);

            boolean isSelfSettle = isSettleSelf(settleRelation);
            boolean isFilterEquiv = isFilterEquivalent(mainFilter, asstFilter);
            // When a self-settle rule has identical filters, both sides would query the same rows.
            // The asst side therefore reuses the main loader, and the two sides are split later by
            // amount sign.
            if (isSelfSettle && isFilterEquiv) {
                //自身结算 且 筛选条件相同
                asstBillDataLoader = mainBillDataLoader;
            } else {
                RPABillDataParam asstBillParam = RPABillDataParam.New()
                        .setEntityName(asstBillKey)
                        .setOrgId(orgId)
                        .setSettleModel(asstSettleModel)
                        .setLoadPartner(isLoadPartner)
                        .setFilterCondition(asstFilter)
                        .setDateSrc(asstDateSrc)
                        .setTimeOrder(timeOrder)
                        .setDimensionMatchInfos(asstDimensionMatchInfo)
                        .setMatchFields(asstMatchFields);
                asstBillDataLoader = RPABillDataLoaderFactory.createInstance(asstBillKey, asstBillParam);
            }

            // Each key is a dimension string, and its list holds the main entries that share it.
            // Main and asst groups pair up by equal key.
            Map<String, List<BillEntryInfo>> mainDimensionMapping = mainBillDataLoader.loadDimensionMapping();
            Map<String, List<BillEntryInfo>> asstDimensionMapping;
            // The asst map must be derived first, while mainDimensionMapping still holds both
            // signs. Main is then reduced to positive entries. Doing it the other way round would
            // search a positive-only map for negatives and leave the asst side empty. Example: a
            // group with signs +,-,+ gives two main entries and one asst entry.
            if (isSelfSettle && isFilterEquiv) {
                //自身结算 且 筛选条件相同，分出两个来源
                asstDimensionMapping = filterDimensionByAmtSign(mainDimensionMapping, false);
                mainDimensionMapping = filterDimensionByAmtSign(mainDimensionMapping, true);
            } else if (isSelfSettle) {
                asstDimensionMapping = asstBillDataLoader.loadDimensionMapping();
                //自身结算，筛选出主方单据的正数与对方单据的负数
                asstDimensionMapping = filterDimensionByAmtSign(asstDimensionMapping, false);
                mainDimensionMapping = filterDimensionByAmtSign(mainDimensionMapping, true);
            } else {
                //非自身结算
                asstDimensionMapping = asstBillDataLoader.loadDimensionMapping();
            }

            // These counts are taken after the sign split but before any dimension filtering, and
            // updateCount records them as the totals on the log.
            Set<Long> mainBillIds = getBillIdSet(mainDimensionMapping);
            Set<Long> asstBillIds = getBillIdSet(asstDimensionMapping);
            Set<Long> mainBillEntryIds = getBillEntryIdSet(mainDimensionMapping);
            Set<Long> asstBillEntryIds = getBillEntryIdSet(asstDimensionMapping);

            RPASchemeSettleLogService.updateCount(settleLog,
                    mainBillIds.size(), mainBillEntryIds.size(),
                    asstBillIds.size(), asstBillEntryIds.size());

            // If either side has no groups nothing can pair, so the rule succeeds without creating
            // a settle service.
            if (mainDimensionMapping.size() == 0 || asstDimensionMapping.size() == 0) {
                //无数据，直接返回成功
                RPASchemeSettleLogService.updateSuccess(settleLog);
                return;
            }

            AbstractSettleTemplate service = createSettleServiceProxy(getSettleService(settleRelation), settleLog);

            // One schemeVO is shared by every batch of this rule, which is why flushBatch resets
            // its record pks after each success.
            schemeVO = new SettleSchemeVO();
            schemeVO.setSettle(true);
            schemeVO.setSchemeSettle(true);
            schemeVO.setRpaSchemeSettle(true);
            schemeVO.setSettleEntryParam(settleModel);
            // The asst settle entry param is set only for the two cross-ledger relations.
            // getMatchFieldMap reads it under the same condition.
            if (SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
                schemeVO.setAsstSettleEntryParam(asstSettleModel);
            }
            // After-match mode passes the raw field pairs. Otherwise two indexes are built from
            // the groups: main entry id to the dimension keys it sits in, and asst dimension key
            // to asst entry ids.
            if (isAfterMatch) {
                schemeVO.setMatchFieldMap(fieldEntrys);

            } else {
                // A main entry can belong to several groups. Example: entry 11 in groups A and B
                // maps 11→[A,B], and asst group A holding entries 21 and 22 maps A→[21,22].
                Map<Long, List<String>> mainEntryDimensions = new HashMap<>(mainBillEntryIds.size());
                for (Map.Entry<String, List<BillEntryInfo>> entry : mainDimensionMapping.entrySet()) {
                    String dimensionId = entry.getKey();
                    for (BillEntryInfo info : entry.getValue()) {
                        mainEntryDimensions.computeIfAbsent(info.getEntryId(), k -> new ArrayList<>(2))
                                .add(dimensionId);
                    }
                }

                Map<String, List<Long>> asstDimensionEntries = new HashMap<>(asstDimensionMapping.size());
                for (Map.Entry<String, List<BillEntryInfo>> entry : asstDimensionMapping.entrySet()) {
                    List<BillEntryInfo> infos = entry.getValue();
                    List<Long> entryIds = new ArrayList<>(infos.size());

                    for (BillEntryInfo info : infos) {
                        entryIds.add(info.getEntryId());
                    }

                    asstDimensionEntries.put(entry.getKey(), entryIds);
                }

                schemeVO.setMainEntryDimensions(mainEntryDimensions);
                schemeVO.setAsstDimensionEntries(asstDimensionEntries);
            }

            // This call sets the dimension flags that are read right after it from the rule onto
            // schemeVO.
            CommonSettleServiceHelper.setDimSettleParam(schemeVO, ruleEntry, settleRelation);

            if (schemeVO.isOnlyByDim() || schemeVO.isPriorityByDim()) {
                //根据多维度结算。获取所有关联的多维度
                Map<Long, Long> dimMap = CommonSettleServiceHelper.queryAllDimensionIds(mainBillKey, mainBillIds);
                Map<Long, Long> asstDimMap = isSelfSettle ? CommonSettleServiceHelper.queryAllDimensionIds(asstBillKey, asstBillIds) :  Collections.emptyMap();

                // In only-by-dim mode, entries whose bill has no dimension are removed in place.
                // The asst side is filtered only for self-settlement.
                if (schemeVO.isOnlyByDim()) {
                    //按纬度结算，去除没有纬度的单据
                    retainBillsWithDimension(mainDimensionMapping, dimMap.keySet());

                    if (isSelfSettle) {
                        retainBillsWithDimension(asstDimensionMapping, asstDimMap.keySet());
                    }

                    // Filtering can empty a side even though both had data when counted, so the
                    // rule ends as a success here.
                    if (mainDimensionMapping.isEmpty() || asstDimensionMapping.isEmpty()) {
                        logger.info("RPASchemeSettleService.doExecute mainDimensionMapping:{} || asstDimensionMapping:{}" , mainDimensionMapping.isEmpty(), asstDimensionMapping.isEmpty());
                        //被筛选之后，没数据了直接返回成功。
                        RPASchemeSettleLogService.updateSuccess(settleLog);
                        return;
                    }
                }

                // When neither side has dimensions the loaders receive no pay dimension ids, and
                // schemeVO gets no all-dimension set.
                if (!dimMap.isEmpty() || !asstDimMap.isEmpty()) {
                    Set<Long> mainDimIds = dimMap.isEmpty() ? Collections.emptySet() : new HashSet<>(dimMap.values());
                    Set<Long> asstDimIdSet = asstDimMap.isEmpty() ? Collections.emptySet() : new HashSet<>(asstDimMap.values());

                    // 两侧所有维度信息合并传入结算
                    Set<Long> allDimIds = new HashSet<>(mainDimIds);
                    allDimIds.addAll(asstDimIdSet);
                    schemeVO.setAllDimensionIds(allDimIds);

                    // In self-settlement both loaders get the union of both sides. When the
                    // filters are equivalent there is only one loader, so a single call covers
                    // both sides.
                    if (isSelfSettle) {
                        // 自身结算时，两侧维度合并传入
                        Set<Long> mergedDimIds = new HashSet<>(mainDimIds);
                        mergedDimIds.addAll(asstDimIdSet);
                        mainBillDataLoader.setPayDimensionIds(mergedDimIds);
                        if (!isFilterEquiv) {
                            // 筛选条件不同时，对方单据使用单独的DataLoader，也需传入
                            asstBillDataLoader.setPayDimensionIds(mergedDimIds);
                        }
                    } else {
                        // 不是自身结算时，各自传入
                        mainBillDataLoader.setPayDimensionIds(mainDimIds);
                        // 对方维度为空时，使用主方维度
                        asstBillDataLoader.setPayDimensionIds(asstDimIdSet.isEmpty() ? mainDimIds : asstDimIdSet);
                    }
                }
            }

            // The batch size comes from rpasettle.batchsize and defaults to SETTLE_BATCH_SIZE.
            // Cross-group pooling stays on unless rpasettle.crossgroupbatch is exactly "false".
            int settleBatchSize = getSettleBatchSize();
            boolean crossGroupBatch = !"false".equals(StdConfig.get("rpasettle.crossgroupbatch"));

            // The pool keeps bill ids in sets, so a bill with several entries is locked and loaded
            // once, and keeps entry ids in lists. The IdCounts sets collect bill ids of successful
            // batches across the whole rule and are never cleared.
            Set<Long> mainIds = new HashSet<>(settleBatchSize);
            List<Long> mainEntryIds = new ArrayList<>(settleBatchSize);

            Set<Long> asstIds = new HashSet<>(settleBatchSize);
            List<Long> asstEntryIds = new ArrayList<>(settleBatchSize);

            Set<Long> mainIdCounts = new HashSet<>(settleBatchSize);
            Set<Long> asstIdCounts = new HashSet<>(settleBatchSize);

            // Collects distinct failure messages from every batch. A non-empty result is thrown
            // only after all groups have run.
            StringBuilder errorMsg = new StringBuilder();

            // These one-element arrays let the lambda add to the totals. They are reset after each
            // progress update, so they hold the record counts and amounts not yet logged.
            final int[] remainSettleRecordCount = {0};
            final BigDecimal[] remainMainSettleAmt = {BigDecimal.ZERO};
            final BigDecimal[] remainAsstSettleAmt = {BigDecimal.ZERO};

            // Settles the current pool. If either side is empty there is nothing to pair, so the
            // pool is discarded unsettled. A batch failure rolls back only that batch, and the
            // message is kept so the remaining batches still run.
            Runnable flushBatch = () -> {
                if (mainEntryIds.isEmpty() || asstEntryIds.isEmpty()) {
                    // 任一侧无数据，不结算，直接清空
                    mainIds.clear();
                    mainEntryIds.clear();
                    asstIds.clear();
                    asstEntryIds.clear();
                    return;
                }

                // Snapshots are taken so that the lock, load and settle calls work on fixed copies
                // of the pool.
                Set<Long> flushMainIds = new HashSet<>(mainIds);
                List<Long> flushMainEntryIds = new ArrayList<>(mainEntryIds);
                Set<Long> flushAsstIds = new HashSet<>(asstIds);
                List<Long> flushAsstEntryIds = new ArrayList<>(asstEntryIds);

                // Each batch runs in a new transaction. Closing the handle ends it, and
                // markRollback makes that end a rollback.
                try (TXHandle tx = TXMocker.requiresNew("rpabatchsettle")){
                    // 每批结算开启独立事务，失败时只回滚本批
                    try {
                        // 在事务内加结算互斥锁
                        CommonSettleServiceHelper.settleAddMutexCtrlInTX(flushMainIds, mainBillKey, flushAsstIds, asstBillKey, false);
                        // The loaders return full bills limited to the pooled entry ids.
                        DynamicObject[] mainBills = mainBillDataLoader.loadBillsByIdAndEntryId(flushMainIds, flushMainEntryIds);
                        DynamicObject[] asstBills = asstBillDataLoader.loadBillsByIdAndEntryId(flushAsstIds, flushAsstEntryIds);

                        // In after-match mode, each side gets a map from entry id to field values
                        // for this batch's bills, which the settle service compares.
                        if (isAfterMatch) {
                            schemeVO.setMainFieldValueMap(getMatchFieldMap(mainBills, mainMatchFields, schemeVO, true));
                            schemeVO.setAsstFieldValueMap(getMatchFieldMap(asstBills, asstMatchFields, schemeVO, false));
                        }

                        // When both sides come from one loader, a bill can appear on both sides,
                        // for example through a positive and a negative entry. The shared
                        // processedIds set makes its amounts get rewritten only once.
                        if (isSelfSettle && isFilterEquiv) {
                            //自身结算 且 筛选条件相同，同一单据只处理一次
                            Set<Long> processedIds = new HashSet<>();
                            processBillSettleAmtUnique(mainBills, finalSettleModel, processedIds);
                            processBillSettleAmtUnique(asstBills, finalAsstSettleModel, processedIds);
                        } else {
                            //其他情况，分别处理结算金额
                            processBillSettleAmt(mainBills, finalSettleModel);
                            processBillSettleAmt(asstBills, finalAsstSettleModel);
                        }
                        // The settle service leaves the created record pks in schemeVO, and they
                        // are read next.
                        service.settle(mainBills, asstBills, schemeVO, SettleTypeEnum.RPAMATCH.getValue());
                        List<Object> settleRecordIds = schemeVO.getRecordPks();
                        remainSettleRecordCount[0] += settleRecordIds != null ? settleRecordIds.size() : 0;

                        // The records are reloaded to total the amounts. totalsettleamt is added
                        // to the main total and each entry's settleamt to the asst total.
                        DynamicObject[] settleRecords = BusinessDataServiceHelper.load(settleRecordEntity(),
                                "totalsettleamt,entry.settleamt",
                                new QFilter[]{new QFilter("id", "in", settleRecordIds)});
                        for (DynamicObject settleRecord : settleRecords) {
                            remainMainSettleAmt[0] = remainMainSettleAmt[0].add(settleRecord.getBigDecimal("totalsettleamt"));
                            DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
                            for (DynamicObject entry : entries) {
                                remainAsstSettleAmt[0] = remainAsstSettleAmt[0].add(entry.getBigDecimal("settleamt"));
                            }
                        }

                        // 成功后，清理结算记录id，慎用引用传递
                        schemeVO.setRecordPks(null);

                        // Bill ids are counted only after the settle call and the record reload
                        // both succeed.
                        mainIdCounts.addAll(flushMainIds);
                        asstIdCounts.addAll(flushAsstIds);

                    } catch (Throwable e) {
                        // 只自己的事务回滚
                        tx.markRollback();
                        String message = e.getMessage();
                        if (message == null) {
                            errorMsg.append(e.getClass().getSimpleName()).append('\n');
                        } else if (!errorMsg.toString().contains(message)) {
                            errorMsg.append(message).append('\n');
                        }
                    }
                }

                // 无论成功失败，清理已结算数据
                mainIds.clear();
                mainEntryIds.clear();
                asstIds.clear();
                asstEntryIds.clear();
            };

            // Groups are visited in the map's iteration order. A main group with no asst group
            // under the same key is skipped entirely.
            for (Map.Entry<String, List<BillEntryInfo>> mainDimension : mainDimensionMapping.entrySet()) {
                String dimensionId = mainDimension.getKey();
                List<BillEntryInfo> mainBillEntryInfos = mainDimension.getValue();
                List<BillEntryInfo> asstBillEntryInfos = asstDimensionMapping.get(dimensionId);

                if (asstBillEntryInfos == null || asstBillEntryInfos.size() <= 0) {
                    continue;
                }

                // 重置组内结算统计
                remainSettleRecordCount[0] = 0;
                remainMainSettleAmt[0] = BigDecimal.ZERO;
                remainAsstSettleAmt[0] = BigDecimal.ZERO;

                int mainBatchSize = mainBillEntryInfos.size();
                int asstBatchSize = asstBillEntryInfos.size();

                // 单组数据超过批量大小时，按批量分段结算
                if (mainBatchSize > settleBatchSize || asstBatchSize > settleBatchSize) {
                    // 先结算完池子中的数据
                    flushBatch.run();

                    // 按批量大小分段结算
                    for (int i = 0; i < mainBatchSize; i += settleBatchSize) {
                        List<BillEntryInfo> mainBillInfos = mainBillEntryInfos.subList(i, Math.min(mainBatchSize, i + settleBatchSize));

                        // 再循环对侧组
                        for (int j = 0; j < asstBatchSize; j += settleBatchSize) {
                            // Each flush clears the pool, so the main slice is pooled again for every asst slice.
                            for (BillEntryInfo entryInfo : mainBillInfos) {
                                mainIds.add(entryInfo.getId());
                                mainEntryIds.add(entryInfo.getEntryId());
                            }
                            List<BillEntryInfo> asstBillInfos = asstBillEntryInfos.subList(j, Math.min(asstBatchSize, j + settleBatchSize));
                            for (BillEntryInfo entryInfo : asstBillInfos) {
                                asstIds.add(entryInfo.getId());
                                asstEntryIds.add(entryInfo.getEntryId());
                            }

                            flushBatch.run();
                            RPASchemeSettleLogService.updateProgress(settleLog,
                                    mainIdCounts.size(),
                                    asstIdCounts.size(),
                                    remainSettleRecordCount[0],
                                    remainMainSettleAmt[0],
                                    remainAsstSettleAmt[0]);
                            remainSettleRecordCount[0] = 0;
                            remainMainSettleAmt[0] = BigDecimal.ZERO;
                            remainAsstSettleAmt[0] = BigDecimal.ZERO;
                            if (RPASchemeSettleLogService.isStop(settleLog)) {
                                //结算停止
                                return;
                            }
                        }
                    }

                } else {

                    // Neither side of a group in this branch is larger than the batch size, so the
                    // whole group either fits into the pool or the pool is flushed first. Example:
                    // with a batch size of 10000, a pool of 8000 main entries and a group of 3000,
                    // 11000 exceeds the limit, so the pool is settled and the group starts a new
                    // pool.
                    if (!mainEntryIds.isEmpty() && (mainEntryIds.size() + mainBatchSize > settleBatchSize || asstEntryIds.size() + asstBatchSize > settleBatchSize)) {
                        // 放不进去，先结算
                        flushBatch.run();
                        RPASchemeSettleLogService.updateProgress(settleLog,
                                mainIdCounts.size(),
                                asstIdCounts.size(),
                                remainSettleRecordCount[0],
                                remainMainSettleAmt[0],
                                remainAsstSettleAmt[0]);
                        remainSettleRecordCount[0] = 0;
                        remainMainSettleAmt[0] = BigDecimal.ZERO;
                        remainAsstSettleAmt[0] = BigDecimal.ZERO;
                        if (RPASchemeSettleLogService.isStop(settleLog)) {
                            //结算停止
                            return;
                        }
                    }
                    for (BillEntryInfo entryInfo : mainBillEntryInfos) {
                        mainIds.add(entryInfo.getId());
                        mainEntryIds.add(entryInfo.getEntryId());
                    }

                    for (BillEntryInfo entryInfo : asstBillEntryInfos) {
                        asstIds.add(entryInfo.getId());
                        asstEntryIds.add(entryInfo.getEntryId());
                    }

                    // 不允许跨组合批时，每组单独结算
                    if (!crossGroupBatch) {
                        flushBatch.run();
                    }
                }

                //记录结算件数
                if (remainSettleRecordCount[0] > 0 || !mainIdCounts.isEmpty()) {
                    RPASchemeSettleLogService.updateProgress(settleLog, mainIdCounts.size(),
                            asstIdCounts.size(),
                            remainSettleRecordCount[0],
                            remainMainSettleAmt[0],
                            remainAsstSettleAmt[0]);
                    remainSettleRecordCount[0] = 0;
                    remainMainSettleAmt[0] = BigDecimal.ZERO;
                    remainAsstSettleAmt[0] = BigDecimal.ZERO;

                    if (RPASchemeSettleLogService.isStop(settleLog)) {
                        //结算停止
                        return;
                    }
                }

            }

            // Settles whatever is still pooled after the last group, and then logs progress once
            // more.
            flushBatch.run();
            if (!mainIdCounts.isEmpty()) {
                RPASchemeSettleLogService.updateProgress(settleLog,
                        mainIdCounts.size(),
                        asstIdCounts.size(),
                        remainSettleRecordCount[0],
                        remainMainSettleAmt[0],
                        remainAsstSettleAmt[0]);
                if (RPASchemeSettleLogService.isStop(settleLog)) {
                    //结算停止
                    return;
                }
            }

            // Batches that succeeded are already committed, but any collected failure ends the
            // rule in the log's exception state instead of success.
            if (!ObjectUtils.isEmpty(errorMsg)) {
                throw new KDBizException(errorMsg.toString());
            }

            RPASchemeSettleLogService.updateSuccess(settleLog);

        } catch (Throwable e) {
            String message = ArApHelper.getStackTraceMessage(e);
            RPASchemeSettleLogService.catchException(settleLog, message);
        } finally {
            // Runs on every exit, including the early success returns and the stop returns.
            RPASchemeSettleLogService.updateProgressComplete(settleLog);
        }
    }


    /**
     * Liquidates one rule for one org. Main entries are reduced to one per bill and pushed in
     * batches into liquidation bills, each batch in its own transaction. Unlike offsetting, one
     * failed batch ends the rule: the error is rethrown, caught below and logged, and later
     * batches never run.
     */
    private void doExecuteLiq(long orgId, DynamicObject ruleEntry, DynamicObject scheme) {
        String timeOrder = ruleEntry.getString("timeorder");
        String mainBillKey = ruleEntry.getString("mainbill");
        //筛选条件
        String mainFilter = ruleEntry.getString("mainfilter_tag");
        String mainDateSrc = ruleEntry.getString("maindatesrc");

        // The clearing loader gets no partner flag, dimension infos or match fields, only the
        // entity, org, settle model, filter, date source and time order.
        int settleModel = getSettleModel(orgId, mainBillKey);
        RPABillDataParam mainBillParam = RPABillDataParam.New()
                .setEntityName(mainBillKey)
                .setOrgId(orgId)
                .setSettleModel(settleModel)
                .setFilterCondition(mainFilter)
                .setDateSrc(mainDateSrc)
                .setTimeOrder(timeOrder);


        RPABillDataLoader mainBillDataLoader = RPABillDataLoaderFactory.createInstance(mainBillKey, mainBillParam);

        // The log is created after the loader, outside the try, so a failure up to here propagates
        // to execute.
        DynamicObject settleLog = RPASchemeSettleLogService.newSettleLog(scheme, orgId, ruleEntry, settleLogEntity(), isManual);

        try {
            Map<String, List<BillEntryInfo>> mainDimensionMapping = mainBillDataLoader.loadDimensionMapping();
            if (mainDimensionMapping.isEmpty()) {
                //无数据，直接返回成功
                RPASchemeSettleLogService.updateSuccess(settleLog);
                return;
            }

            // One id list is reused for every batch and cleared after each successful one.
            List<Long> mainIds = new ArrayList<>(SETTLE_BATCH_SIZE);
            int settleBatchSize = getSettleBatchSize();
            for (Map.Entry<String, List<BillEntryInfo>> entry : mainDimensionMapping.entrySet()) {
                List<BillEntryInfo> mainBillEntryInfos = entry.getValue();
                // The TreeSet compares by bill id, so it keeps the first entry seen for each bill
                // and orders them by ascending id. Example: entries of bills 5, 3 and 5 give two
                // items, for bills 3 and 5.
                List<BillEntryInfo> idInfoList = mainBillEntryInfos.stream()
                        .collect(Collectors.collectingAndThen(
                                Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(BillEntryInfo::getId))), ArrayList::new));

                // The counts are written once per group, with that group's distinct bills and
                // entries and zero for the asst side.
                RPASchemeSettleLogService.updateCount(settleLog, idInfoList.size(), mainBillEntryInfos.size(), 0, 0);
                //以组为单位，按批量大小分段结清
                int batchSize = idInfoList.size();
                // The batches are slices of the distinct bills. Example: 23 bills with a batch
                // size of 10 give slices of 10, 10 and 3.
                for (int i = 0; i < batchSize; i += settleBatchSize) {
                    List<BillEntryInfo> mainBillInfos = idInfoList.subList(i, Math.min(batchSize, i + settleBatchSize));
                    for (BillEntryInfo entryInfo : mainBillInfos) {
                        mainIds.add(entryInfo.getId());
                    }

                    try (TXHandle tx = TXMocker.requiresNew("rpabatchsettle")){
                        try {
                            // 在事务内加互斥锁
                            CommonSettleServiceHelper.settleAddMutexCtrlInTX(new HashSet<>(mainIds), mainBillKey, false);

                            // 清结算
                            liqSettle(mainBillKey, mainIds, settleLog, orgId);
                        } catch (Exception e) {
                            // The rollback mark makes closing the handle undo this batch. The
                            // rethrow ends the loop, and the outer catch records it.
                            tx.markRollback();
                            throw e;
                        }
                    }
                    mainIds.clear();

                    if (RPASchemeSettleLogService.isStop(settleLog)) {
                        //结算停止
                        return;
                    }
                }

            }

            RPASchemeSettleLogService.updateSuccess(settleLog);

        } catch (KDBizException kdBizException) {
            String message = kdBizException.getMessage();
            RPASchemeSettleLogService.catchException(settleLog, message);
        } catch (Throwable e) {
            String message = ArApHelper.getStackTraceMessage(e);
            RPASchemeSettleLogService.catchException(settleLog, message);
        } finally {
            RPASchemeSettleLogService.updateProgressComplete(settleLog);
        }

    }

    /**
     * 清结算
     *
     * @param mainBillKey 主数据实体
     * @param mainIds     主数据id
     */
    protected void liqSettle(String mainBillKey, List<Long> mainIds, DynamicObject settleLog, long orgId) {
        // Pushes the given main bills into liquidation bills, saves, submits and audits them, then
        // attaches the resulting settle records to the log. Each stage continues with the bills
        // that succeeded, and failures are recorded on the log without being thrown. An empty id
        // list logs zero progress.
        if (ObjectUtils.isEmpty(mainIds)) {
            RPASchemeSettleLogService.updateProgress(settleLog, 0, 0, 0, BigDecimal.ZERO, BigDecimal.ZERO);
            return;
        }
        String liquidateBillKey;
        // Only these three main entities map to ap_liquidation; every other key, known or not,
        // maps to ar_liquidation.
        if ("ap_finapbill".equals(mainBillKey) || "cas_paybill".equals(mainBillKey) || "ap_paidbill".equals(mainBillKey)) {
            liquidateBillKey = "ap_liquidation";
        } else {
            liquidateBillKey = "ar_liquidation";
        }

        // The org id is passed to the push as a string custom parameter.
        Map<String, String> customParam = new HashMap<>(1);
        customParam.put("orgId", String.valueOf(orgId));
        Map<String, Object> resultMap = BOTPHelper.push4Result(mainBillKey, liquidateBillKey, null, mainIds, customParam);

        // When the push result holds a convertResult, its report is logged and recorded on the
        // log, falling back to its message when the report is empty. Processing then continues
        // with whatever target bills were returned.
        Object target = resultMap.get("convertResult");
        if (target != null) {
            ConvertOperationResult convertResult = (ConvertOperationResult) target;
            String convertReport = BOTPHelper.getConvertReport(convertResult);
            if (StringUtils.isEmpty(convertReport)) {
                convertReport = convertResult.getMessage();
            }

            logger.info("------botp.ConvertReport------" + convertReport);
            RPASchemeSettleLogService.catchException(settleLog, convertReport);
        }

        List<DynamicObject> trgBills = (List<DynamicObject>) resultMap.get("trgBills");

        // 防护代码
        if (ObjectUtils.isEmpty(trgBills)) {
            RPASchemeSettleLogService.updateProgress(settleLog, 0, 0, 0, BigDecimal.ZERO, BigDecimal.ZERO);
            return;
        }
        DynamicObject[] saveBills = trgBills.toArray(new DynamicObject[0]);
        // 清结算单保存
        OperateOption operateOption = OperateOption.create();
        // The same option object, carrying these two variables, is used for the save, submit and
        // audit operations.
        operateOption.setVariableValue("WF", "false");
        operateOption.setVariableValue("mutex_writeback", "false");
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", liquidateBillKey, saveBills, operateOption);
        try {
            // A failed assertion is written to the log, and the method then continues with the pks
            // that did succeed, which allows partial success.
            OperationHelper.assertResult(liquidateBillKey, saveResult);
        } catch (KDBizException kdBizException) {
            String message = kdBizException.getMessage();
            RPASchemeSettleLogService.catchException(settleLog, message);
        }
        List<Object> saveIds = saveResult.getSuccessPkIds();
        // If nothing was saved there is nothing to submit, so zero progress is logged.
        if (saveIds.size() == 0) {
            RPASchemeSettleLogService.updateProgress(settleLog, 0, 0, 0, BigDecimal.ZERO, BigDecimal.ZERO);
            return;
        }

        // 清结算单提交
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", liquidateBillKey, saveIds.toArray(new Long[0]), operateOption);
        try {
            OperationHelper.assertResult(liquidateBillKey, submitResult);
        } catch (KDBizException kdBizException) {
            String message = kdBizException.getMessage();
            RPASchemeSettleLogService.catchException(settleLog, message);
        }
        // 统计清结算生成的结算记录
        int successCount = 0;
        int settleRecordCount = 0;
        BigDecimal sumAmt = BigDecimal.ZERO;
        // Only bills that submitted successfully go on to audit. If none did, the method logs zero
        // progress.
        List<Object> ids = submitResult.getSuccessPkIds();

        if (ids.size() > 0) {
            // 清结算单审核
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", liquidateBillKey, ids.toArray(new Long[0]), operateOption);
            try {
                OperationHelper.assertResult(liquidateBillKey, auditResult);
            } catch (KDBizException kdBizException) {
                String message = kdBizException.getMessage();
                RPASchemeSettleLogService.catchException(settleLog, message);
            }
            List<Object> resultIds = auditResult.getSuccessPkIds();
            if (resultIds.size() > 0) {
                //查询清结算生成的结算记录，关联到结算日志
                QFilter filter = new QFilter("mainbillid", "in", mainIds);
                filter.and(new QFilter("settlerelation", "in",
                        new String[]{SettleRelationEnum.APLIQUIDATIONSETTLE.getValue(),
                                SettleRelationEnum.ARLIQUIDATIONSETTLE.getValue(),
                                SettleRelationEnum.RECCLEARINGSETTLE.getValue(),
                                SettleRelationEnum.PAYCLEARINGSETTLE.getValue()})
                );
                DynamicObject[] settleRecords = BusinessDataServiceHelper.load(settleRecordEntity(),
                        "mainbillid,settlelogentryid,settletype,totalsettleamt",
                        filter.toArray());

                Object logPK = settleLog.getPkValue();
                Set<Object> mainIdSet = new HashSet<>(settleRecords.length);
                for (DynamicObject settleRecord : settleRecords) {
                    //未关联日志的结算记录，关联到本次结算日志
                    Long settlelogentryid = settleRecord.getLong("settlelogentryid");
                    if (settlelogentryid == null || settlelogentryid == 0L) {
                        settleRecord.set("settlelogentryid", logPK);
                        settleRecord.set("settletype", SettleTypeEnum.RPAMATCH.getValue());
                        BigDecimal totalsettleamt = settleRecord.getBigDecimal("totalsettleamt");
                        sumAmt = sumAmt.add(totalsettleamt);
                        settleRecordCount++;
                        mainIdSet.add(settleRecord.get("mainbillid"));
                    }
                }
                // Every loaded record is written back, including the ones that were already linked
                // and left unchanged.
                SaveServiceHelper.update(settleRecords);
                // The success count is the number of distinct main bills among the claimed
                // records, not the number of records.
                successCount = mainIdSet.size();
            }
        }
        //记录结算件数及金额
        RPASchemeSettleLogService.updateProgress(settleLog, successCount, 0, settleRecordCount, sumAmt, BigDecimal.ZERO);
    }

    /**
     * 清结算
     *
     * @param mainBillKey 主数据实体
     * @param mainIds     主数据id
     * @param settleLog   结算日志
     */
    @Deprecated
    protected void liqSettle(String mainBillKey, List<Long> mainIds, DynamicObject settleLog) {
    }

    /**
     * Builds one side's ordered dimension list. An asstact equality key comes first when the
     * asstact must match, and after-match mode stops there. Otherwise each JSON item adds this
     * side's field with its matchrelation and split sign. Both sides read the same items in the
     * same order, so their lists line up position by position. Example: an asstact match of "0"
     * with two items gives three infos.
     */
    private List<DimensionMatchInfo> buildDimensionMatchInfos(String asstactMatch, String matchInfo, String billKey, boolean isMain, boolean isAfterMatch) {
        List<DimensionMatchInfo> dimensionKeys = new ArrayList<>(64);

        if (isAsstactSame(asstactMatch)) {
            //往来户需相同时，固定加入往来户维度
            DimensionMatchInfo asstactMatchInfo = DimensionMatchInfo.New()
                    .setDimensionKey(AsstactDimensionEnum.getAsstactKey(billKey))
                    .setMatchMode(MatchStrategyEnum.EQUAL.getMatchMode())
                    .setMatchParam(new MatchParam());

            dimensionKeys.add(asstactMatchInfo);
        }

        if (isAfterMatch) {
            return dimensionKeys;
        }

        if (StringUtils.isNotEmpty(matchInfo)) {
            List<Map<String, Object>> fieldEntrys = (List<Map<String, Object>>) SerializationUtils.fromJsonString(matchInfo, List.class);
            for (Map<String, Object> entry : fieldEntrys) {
                String mainMatchMode = (String) entry.get("matchrelation");
                String splitSign = (String) entry.get("splitsign");

                if (isMain) {
                    String mainField = (String) entry.get("mainfield");
                    dimensionKeys.add(DimensionMatchInfo.New().setDimensionKey(mainField).setMatchMode(mainMatchMode).setMatchParam(new MatchParam(splitSign)));
                } else {
                    //对方实体字段
                    String asstField = (String) entry.get("asstfield");
                    dimensionKeys.add(DimensionMatchInfo.New().setDimensionKey(asstField).setMatchMode(mainMatchMode).setMatchParam(new MatchParam(splitSign)));
                }
            }
        }

        return dimensionKeys;
    }


    /**
     * Maps each entry id of the given bills to that entry's match-field values, and returns null
     * when there are no match fields. The second entry entity of the bill type is read, except
     * when the settle entry param is 2, where the first entry entity whose key contains "plan" is
     * used. For the asst side of a cross-ledger relation, the asst param decides. A field named
     * "<entryKey>.<field>" is read from the row after stripping the key and dot, and any other
     * field is read from the bill header.
     */
    private Map<Long, Map<String, Object>> getMatchFieldMap(DynamicObject[] bills, Set<String> matchFields, SettleSchemeVO schemeVO, boolean isMain) {
        Map<Long, Map<String, Object>> map = null;
        if (matchFields != null && matchFields.size() > 0) {
            map = new HashMap<>(64);

            boolean isPlanSettle = schemeVO.getSettleEntryParam() == 2;
            String settleRelation = schemeVO.getSettleRelation();
            if (!isMain && (SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation))) {
                isPlanSettle = schemeVO.getAsstSettleEntryParam() == 2;
            }


            for (DynamicObject bill : bills) {
                EntityType dataEntityType = (EntityType) bill.getDataEntityType();
                List<EntryEntityDto> entryEntities = EntityTypeUtil.getEntryEntities(dataEntityType);
                String entryKey = entryEntities.get(1).getKey();

                if (isPlanSettle) {
                    for (EntryEntityDto entryDto : entryEntities) {
                        if (entryDto.getKey().contains("plan")) {
                            entryKey = entryDto.getKey();
                            break;
                        }
                    }
                }

                DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);

                for (DynamicObject entry : entries) {
                    Map<String, Object> dataMap = new HashMap<>(8);

                    for (String fieldName : matchFields) {
                        if (fieldName.startsWith(entryKey)) {
                            dataMap.put(fieldName, entry.get(fieldName.substring(entryKey.length() + 1)));
                        } else {
                            dataMap.put(fieldName, bill.get(fieldName));
                        }
                    }

                    map.put(entry.getLong("id"), dataMap);
                }
            }
        }

        return map;
    }

    /**
     * 处理单据结算金额与剩余未结算金额
     *
     * @param bills      待处理单据
     * @param settleType 结算类型：实时/计划
     */
    protected void processBillSettleAmt(DynamicObject[] bills, int settleType) {
        // The bills must be non-empty and of one type, since the entity name comes from bills[0].
        // Entities other than ap_finapbill and ar_finarbill are left unchanged.
        String entityName = bills[0].getDataEntityType().getName();

        // 根据单据实体类型分别进行处理
        if ("ap_finapbill".equals(entityName)) {
            processApBillAmt(bills, settleType);
        } else if ("ar_finarbill".equals(entityName)) {
            processArBillAmt(bills, settleType);
        }
    }

    /**
     * 处理应付单的结算金额和未结算金额
     *
     * @param objs       待处理的应付单
     * @param settleType 结算类型：实时/计划
     */
    private void processApBillAmt(DynamicObject[] objs, int settleType) {
        // A settle type of 1 rewrites the detail entries, and any other value rewrites the plan
        // entries. Locked amounts are copied into settled and unlocked into unsettled only on the
        // loaded objects, which are then passed to the settle service.
        for (DynamicObject obj : objs) {
            if (settleType == 1) {
                // 实时结算
                DynamicObjectCollection entrys = obj.getDynamicObjectCollection("detailentry");
                for (DynamicObject entry : entrys) {
                    // 已结算金额=锁内金额
                    entry.set("settledamt", entry.get("lockedamt"));
                    // 剩余未结算金额=锁外金额
                    entry.set("unsettleamt", entry.get("unlockamt"));
                }
            } else {
                // 计划结算
                DynamicObjectCollection planEntrys = obj.getDynamicObjectCollection("planentity");
                for (DynamicObject entry : planEntrys) {
                    // 已结算金额=锁内金额
                    entry.set("plansettledamt", entry.get("planlockedamt"));
                    // 剩余未结算金额=锁外金额
                    entry.set("unplansettleamt", entry.get("unplanlockamt"));
                }
            }
        }
    }

    /**
     * 处理应收单的结算金额和未结算金额
     *
     * @param objs       待处理的应收单
     * @param settleType 结算类型：实时/计划
     */
    private void processArBillAmt(DynamicObject[] objs, int settleType) {
        // This mirrors processApBillAmt using the AR entry fields prefixed with e_. The plan
        // entity fields have the same names on both ledgers.
        for (DynamicObject obj : objs) {
            if (settleType == 1) {
                // 实时结算
                DynamicObjectCollection entrys = obj.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entrys) {
                    // 已结算金额=锁内金额
                    entry.set("e_settledamt", entry.get("e_lockedamt"));
                    // 剩余未结算金额=锁外金额
                    entry.set("e_unsettleamt", entry.get("e_unlockamt"));
                }
            } else {
                // 计划结算
                DynamicObjectCollection planEntrys = obj.getDynamicObjectCollection("planentity");
                for (DynamicObject entry : planEntrys) {
                    // 已结算金额=锁内金额
                    entry.set("plansettledamt", entry.get("planlockedamt"));
                    // 剩余未结算金额=锁外金额
                    entry.set("unplansettleamt", entry.get("unplanlockamt"));
                }
            }
        }
    }

    /**
     * Receivable bills read the AR org parameter and payable bills the AP one. Any other key keeps
     * 1, which the code treats as real-time settlement, as opposed to 2 for plan settlement.
     */
    private int getSettleModel(long orgId, String mainBillKey) {
        int settleParam = 1;

        if ("ar_finarbill".equals(mainBillKey) || "cas_recbill".equals(mainBillKey)) {
            settleParam = ArApHelper.getArSettleParam(orgId);
        } else if ("ap_finapbill".equals(mainBillKey) || "cas_paybill".equals(mainBillKey)) {
            settleParam = ArApHelper.getApSettleParam(orgId);
        }

        return settleParam;
    }


    /**
     * Partner data is needed only when the asstact must match and the relation pairs one ledger
     * with the other: ARAPSETTLE, APARSETTLE, PAYRECSETTLE or RECPAYSETTLE.
     */
    private boolean isLoadPartner(String asstactMatch, String settleRelation) {
        boolean result = false;

        if (isAsstactSame(asstactMatch) &&
                (SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)
                        || SettleRelationEnum.PAYRECSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.RECPAYSETTLE.getValue().equals(settleRelation))) {
            result = true;
        }

        return result;
    }


    /**
     * Only the exact string "0" means the asstact must match; null or any other value means it
     * need not.
     */
    private boolean isAsstactSame(String asstactMatch) {
        return "0".equals(asstactMatch);
    }


    /**
     * A non-numeric config value makes parseInt throw. In both executors that happens inside the
     * try, so it ends up in the settle log.
     */
    private int getSettleBatchSize() {
        String settleBatchSize = StdConfig.get("rpasettle.batchsize");
        return settleBatchSize == null ? SETTLE_BATCH_SIZE : Integer.parseInt(settleBatchSize);
    }


    /**
     * The lock key is the scheme's entity name, its id and the tag rpasettle. errorInfo is the
     * localized text handed to the mutex helper for when the scheme is already locked.
     */
    private void addControl(DynamicObject scheme) {
        Set<Long> idSet = new HashSet<>(1);
        idSet.add(scheme.getLong("id"));
        String errorInfo = ResManager.loadKDString("当前方案正在执行RPA智能结算，请稍后重试。", "RPASchemeSettleService_0", "fi-arapcommon");
        MutexLockHelper.requireMutex(scheme.getDataEntityType().getName(), idSet, "rpasettle", errorInfo);
    }

    /**
     * This must use the same entity name, id and tag as addControl, or the scheme lock stays held.
     */
    private void releaseControl(DynamicObject scheme) {
        Set<Long> idSet = new HashSet<>(1);
        idSet.add(scheme.getLong("id"));
        MutexLockHelper.batchRelease(scheme.getDataEntityType().getName(), idSet, "rpasettle");
    }

    /**
     * 结算加锁
     *
     * @param mainNumber 主数据实体
     * @param mainIds    主数据id
     * @param asstNumber 对侧数据实体
     * @param asstIds    对侧数据id
     */
    private void addSettleControl(String mainNumber, Set<Long> mainIds, String asstNumber, Set<Long> asstIds) {
        CommonSettleServiceHelper.settleAddMutexCtrl(mainIds, mainNumber, asstIds, asstNumber, false);
    }

    /**
     * 结算解锁
     */
    private void releaseSettleControl() {
        CommonSettleServiceHelper.settleReleaseMutexCtrl();
    }


    /**
     * 过滤无维度单据，本方法会修改原有的dimensionMapping，注意不要影响到原有数据
     *
     * @param dimensionMapping 未过滤前的维度映射数据
     * @param dimBillIds       维度单据
     */
    private void retainBillsWithDimension(Map<String, List<BillEntryInfo>> dimensionMapping, Set<Long> dimBillIds) {
        // Mutates the given map: each group's list loses entries whose bill id is not in
        // dimBillIds. Groups left empty are removed through the iterator, because removing them
        // from the map while looping its entry set would fail. Example: a group holding bills 1
        // and 2 with dimBillIds {2} keeps only bill 2.
        logger.info("RPASchemeSettleService.retainBillsWithDimension dimBillIds:{}", dimBillIds);
        Iterator<Map.Entry<String, List<BillEntryInfo>>> it = dimensionMapping.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<BillEntryInfo>> entry = it.next();
            entry.getValue().removeIf(info -> !dimBillIds.contains(info.getId()));
            if (entry.getValue().isEmpty()) {
                it.remove();
            }
        }
    }

    /**
     * An entry that appears in several groups, or several entries of one bill, count as one bill.
     */
    private Set<Long> getBillIdSet(Map<String, List<BillEntryInfo>> dimensionMapping) {
        Set<Long> billIdSet = new HashSet<>(8);
        dimensionMapping.forEach((key, value) -> {
            for (BillEntryInfo billEntryInfo : value) {
                billIdSet.add(billEntryInfo.getId());
            }
        });
        return billIdSet;
    }

    /**
     * Each entry id is counted once, even when its entry belongs to several dimension groups.
     */
    private Set<Long> getBillEntryIdSet(Map<String, List<BillEntryInfo>> dimensionMapping) {
        Set<Long> billEntryIdSet = new HashSet<>(8);
        dimensionMapping.forEach((key, value) -> {
            for (BillEntryInfo billEntryInfo : value) {
                billEntryIdSet.add(billEntryInfo.getEntryId());
            }
        });
        return billEntryIdSet;
    }


    /**
     * These four relations select doExecuteLiq, and the same four filter the settle records that
     * liqSettle claims.
     */
    private boolean isLiqSettle(String settleRelation) {
        return SettleRelationEnum.APLIQUIDATIONSETTLE.getValue().equals(settleRelation) ||
                SettleRelationEnum.ARLIQUIDATIONSETTLE.getValue().equals(settleRelation) ||
                SettleRelationEnum.PAYCLEARINGSETTLE.getValue().equals(settleRelation) ||
                SettleRelationEnum.RECCLEARINGSETTLE.getValue().equals(settleRelation);
    }

    /**
     * 结算类型是否包括自身结算
     *
     * @param settleRelation 结算类型
     * @return 是否自身结算
     */
    private boolean isSettleSelf(String settleRelation) {
        // For these six relations both sides come from the same kind of bill, so the sides are
        // separated by amount sign.
        return SettleRelationEnum.APSELF.getValue().equals(settleRelation) ||
                SettleRelationEnum.PAYTRANS.getValue().equals(settleRelation) ||
                SettleRelationEnum.ARSELF.getValue().equals(settleRelation) ||
                SettleRelationEnum.ARTRANSFER.getValue().equals(settleRelation) ||
                SettleRelationEnum.PAYSELF.getValue().equals(settleRelation) ||
                SettleRelationEnum.RECSELF.getValue().equals(settleRelation);
    }

    /**
     * 判断两个单据的筛选条件是否相同（按字符串比较）。只用于自身结算的判断；当自身结算的筛选条件相同时，合并同个单据的查询
     *
     * @return 两个筛选条件是否相同
     */
    private boolean isFilterEquivalent(String mainFilter, String asstFilter) {
        // This is a plain null-safe string equality: two nulls are equal, and any difference in
        // spacing or order makes the filters count as different.
        return Objects.equals(mainFilter, asstFilter);
    }

    /**
     * 按金额过滤数据
     *
     * @param positive 是否只保留正数，正则过滤出正数，负数则过滤出负数
     * @return 过滤后数据
     */
    private Map<String, List<BillEntryInfo>> filterDimensionByAmtSign(Map<String, List<BillEntryInfo>> dimensionMapping, boolean positive) {
        // Builds a new map and new lists, leaving the input untouched. Entries with a zero sign
        // are dropped from both sides, and groups with nothing left are omitted, so a group
        // present on only one side never pairs.
        Map<String, List<BillEntryInfo>> result = new HashMap<>(dimensionMapping.size());
        for (Map.Entry<String, List<BillEntryInfo>> entry : dimensionMapping.entrySet()) {
            List<BillEntryInfo> filtered = new ArrayList<>();
            for (BillEntryInfo info : entry.getValue()) {
                if (positive && info.getAmtSign() > 0) {
                    filtered.add(info);
                } else if (!positive && info.getAmtSign() < 0) {
                    filtered.add(info);
                }
            }
            if (!filtered.isEmpty()) {
                result.put(entry.getKey(), filtered);
            }
        }
        return result;
    }

    /**
     * 处理单据结算金额，确保单据只被处理一次
     *
     * @param bills       待处理单据
     * @param settleModel 结算类型
     */
    private void processBillSettleAmtUnique(DynamicObject[] bills, int settleModel, Set<Long> processedIds) {
        // processedIds is shared between the two calls made for one batch. The first call claims
        // its bills, and the second skips any already claimed. Example: main bills 1 and 2 and
        // asst bills 2 and 3 leave the second call to process only bill 3. Skipping an empty
        // remainder also keeps processBillSettleAmt from reading an empty array.
        List<DynamicObject> unprocessed = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            Long billId = bill.getLong("id");
            if (processedIds.add(billId)) {
                unprocessed.add(bill);
            }
        }
        if (!unprocessed.isEmpty()) {
            processBillSettleAmt(unprocessed.toArray(new DynamicObject[]{}), settleModel);
        }
    }

    /**
     * 结算日志实体
     *
     * @return 结算日志实体
     */
    protected abstract String settleLogEntity();

    /**
     * 结算记录实体
     *
     * @return 结算记录实体
     */
    protected abstract String settleRecordEntity();

    /**
     * 获取结算类型服务
     *
     * @param settleRelation 结算类型
     * @return 结算服务
     */
    protected abstract AbstractSettleTemplate getSettleService(String settleRelation);



}
