/*
 * Runs a settlement scheme: for every organization row and every rule row of the scheme it loads
 * candidate main and assistant bill entries, groups them by a match key, and settles matching
 * groups batch by batch through a proxied settlement template. schemeSettle holds a mutex on the
 * scheme, gives each org/rule pair its own new transaction, and records counts and errors in a
 * settle log. doProcess chooses one of four loading paths from configuration: row maps or columnar
 * lists, keyed either by counterparty id or by match dimensions. The per-org submit-settle flags
 * in isSubmitSettleMaps are loaded once per run and read by every doProcess call of that run.
 * Subclasses supply the settlement template for each relation and the log entity name.
 */
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryEntityDto;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleLogExecStatusEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.MutexLockHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.exception.SettleSchemeOverloadException;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.LoadBillForSettleSchemeHelper;
import kd.fi.arapcommon.service.helper.LoadBillForSettleSchemeHelper.EntryInfo;
import kd.fi.arapcommon.service.helper.PrimitiveEntryList;
import kd.fi.arapcommon.service.helper.SettleLogHelper;
import kd.fi.arapcommon.service.rpascheme.entity.AsstactDimensionEnum;
import kd.fi.arapcommon.service.rpascheme.entity.DimensionMatchInfo;
import kd.fi.arapcommon.service.rpascheme.entity.MatchParam;
import kd.fi.arapcommon.service.rpascheme.entity.MatchStrategyEnum;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 智能结算服务
 *
 */
public abstract class SchemeSettleService implements ISchemeSettleService {

    /**
     * logger
     */
    protected static final Log logger = LogFactory.getLog(SchemeSettleService.class);

    /**
     * Default number of entries per side in one settle batch; getSettleBatchSize uses it only when
     * the schemesettle.batchsize configuration key is absent.
     */
    private static final int SETTLE_BATCH_SIZE = 10000;

    /**
     * Positions in the entryName varargs of resolveArAndApDateMap and resolveRecAndPayDateMap:
     * index 0 holds the detail entry name and index 1 the plan entry name.
     */
    private static final Integer DETAIL_ENTRY_INDEX = 0;
    private static final Integer PLAN_ENTRY_INDEX = 1;

    /**
     * Maps org id to that org's submit-settle parameter value. schemeSettle replaces the map at
     * the start of every run, and getIsSubmitSettleParam reads it, so doProcess relies on
     * schemeSettle having loaded the values for the current orgs first.
     */
    private Map<Long,Object> isSubmitSettleMaps = new HashMap<>();

    /**
     * 智能结算执行入口
     */
    @Override
    public void schemeSettle(DynamicObject scheme) throws KDBizException {

        // 1. 申请互斥：schemeEntityName（实体号）+ schemeId（种子），前缀 "settle"
        Set<Long> idSet = new HashSet<>(1);
        // requireMutex is called before the try block. If acquiring the lock fails, the finally
        // below never runs and nothing is released. The lock key combines the scheme id with the
        // scheme's entity name and the "settle" prefix.
        idSet.add(scheme.getLong("id"));
        String schemeEntityName = scheme.getDataEntityType().getName();
        MutexLockHelper.requireMutex(schemeEntityName, idSet, "settle",
                ResManager.loadKDString("当前方案正在执行智能结算，请稍后重试。", "SchemeSettleService_0", "fi-arapcommon", new Object[0]));
        // 2. 方法体包 try/finally，释放互斥（best-effort，释放失败仅记录日志）
        try {
            DynamicObjectCollection ruleEntrys = scheme.getDynamicObjectCollection("ruleentry");
            DynamicObjectCollection orgEntrys = scheme.getDynamicObjectCollection("orgentry");
            // The AR scheme entity selects the ar_016 parameter key; every other scheme entity
            // name is treated as the AP side.
            boolean isAr = "ar_settlescheme".equals(schemeEntityName);
            String paramKey = (isAr) ? "ar_016" : "ap_016";
            // Collects one org id per org row, so the submit-settle parameter for all orgs is
            // fetched in a single batch call.
            List<Long> orgids = (List<Long>) orgEntrys.stream().map(orgEntry -> {
                return orgEntry.getLong("org.id");
            }).collect(Collectors.toList());
            this.isSubmitSettleMaps = SystemParameterHelper.batchGetAppParameter(isAr, orgids, paramKey);
            // One log header is created per run. Each org/rule pair appends its own entry to it,
            // and the header is saved after every pair, so progress already made stays recorded if
            // a later pair fails.
            DynamicObject settleLog = SettleLogHelper.newSettleLog4Scheme(scheme, getSettleLogEntity());
            // Orgs form the outer loop and rules the inner loop. For example, 2 orgs and 3 rules
            // give 6 doProcess calls and 6 log entries, each inside its own transaction.
            for (DynamicObject orgEntry : orgEntrys) {
                for (DynamicObject rule : ruleEntrys) {
                    DynamicObject entryLog = null;
                    // A requires-new transaction isolates each org/rule pair. A failure marks only
                    // this pair's transaction for rollback, and the loop then continues with the
                    // next pair.
                    TXHandle tx = openTx("schemesettle");
                    // Holds any exception that escapes the body, so that a failure in tx.close can
                    // be attached to it as suppressed instead of replacing it.
                    Throwable primaryExc = null;
                    try {
                        try {
                            try {
                                DynamicObject org = orgEntry.getDynamicObject("org");
                                long orgId = org.getLong("id");
                                // The log entry is created before doProcess so that doProcess and
                                // the settlement proxy can update its counters. If creating it
                                // throws, entryLog stays null and only the header is flagged as
                                // failed.
                                entryLog = SettleLogHelper.newLogEntry(settleLog, rule.getString("settlerelation"), orgId);
                                doProcess(rule, orgId, entryLog);
                            } catch (Throwable ex) {
                                // Any Throwable from doProcess is swallowed here after rollback is
                                // marked, so the run goes on with the next rule. The header's
                                // isexception flag records that at least one pair failed.
                                tx.markRollback();
                                settleLog.set("isexception", Boolean.TRUE);
                                String message = ex.getMessage();
                                if (null != entryLog) {
                                    entryLog.set("e_isexception", Boolean.TRUE);
                                    String exInfo;
                                    if (null != message) {
                                        // 异常信息末尾 "#数字" 为结算记录数
                                        int idx = message.lastIndexOf('#');
                                        String ctStr = idx >= 0 && idx < message.length() - 1 ?
                                                message.substring(idx + 1) : null;
                                        boolean isCount = (ctStr != null && !ctStr.isEmpty());
                                        if (isCount) {
                                            int ctLen = ctStr.length();
                                            // Only an all-digit suffix counts as a record count; a
                                            // single non-digit character makes the whole message
                                            // the exception text.
                                            for (int ci = 0; ci < ctLen; ++ci) {
                                                if (!Character.isDigit(ctStr.charAt(ci))) {
                                                    isCount = false;
                                                    break;
                                                }
                                            }
                                        }
                                        if (isCount) {
                                            entryLog.set("settlerecordcount", ctStr);
                                            exInfo = message.substring(0, idx);
                                        } else {
                                            exInfo = message;
                                        }
                                    } else {
                                        // A null message falls back to the exception's class name,
                                        // so exceptioninfo is always filled when an entry exists.
                                        exInfo = ex.getClass().getName();
                                    }
                                    // exceptioninfo is cut to at most 250 characters, while
                                    // exceptioninfo_tag keeps the full original message, including
                                    // any "#count" suffix.
                                    entryLog.set("exceptioninfo", exInfo.substring(0, Math.min(exInfo.length(), 250)));
                                    entryLog.set("exceptioninfo_tag", message);
                                }
                            } finally {
                                // This save runs in finally, after the catch above, so the log is
                                // written on both success and failure. An exception thrown by the
                                // save itself propagates to the outer catch and ends the whole
                                // loop.
                                SettleLogHelper.saveSettleLog4Scheme(settleLog);
                            }
                        } catch (Throwable rethrown) {
                            // In practice only exceptions from the log save reach this point,
                            // because doProcess failures are caught above. Each one is remembered
                            // for the close handling and rethrown, which stops the run.
                            primaryExc = rethrown;
                            throw rethrown;
                        }
                    } finally {
                        // Closes the transaction in every case. When an exception is already
                        // propagating, a close failure is added to it as suppressed, so the
                        // original cause is kept.
                        if (null != tx) {
                            if (null != primaryExc) {
                                try {
                                    tx.close();
                                } catch (Throwable closeExc) {
                                    primaryExc.addSuppressed(closeExc);
                                }
                            } else {
                                tx.close();
                            }
                        }
                    }
                }
            }
            // After all pairs, the run status is FAILED if any entry has e_isexception set and
            // DONE otherwise. With no org or rule rows the collection is empty and the status is
            // DONE.
            DynamicObjectCollection entryEntity = settleLog.getDynamicObjectCollection("entryentity");
            if (entryEntity.stream().anyMatch(dy -> {
                return dy.getBoolean("e_isexception");
            })) {
                settleLog.set("executestatus", SettleLogExecStatusEnum.FAILED.getValue());
            } else {
                settleLog.set("executestatus", SettleLogExecStatusEnum.DONE.getValue());
            }
            settleLog.set("endtime", new Date());
            // The final save, carrying the status and end time, happens outside any per-pair
            // transaction.
            SettleLogHelper.saveSettleLog4Scheme(settleLog);
        } finally {
            // 3. best-effort 释放互斥（释放失败仅记录日志，不影响主流程）
            try {
                // The release runs in finally for every outcome once the lock is held. A failed
                // release is only logged, so it neither hides the run's own exception nor turns a
                // successful run into a failure.
                MutexLockHelper.batchRelease(schemeEntityName, idSet, "settle");
            } catch (Throwable releaseEx) {
                logger.error("schemeSettle batchRelease mutex failed, scheme=" + schemeEntityName
                        + ", idSet=" + idSet, releaseEx);
            }
        }
    }

    /**
     * Pre-match means grouping by match dimensions at load time. It is on unless the
     * isSchemeSettlePreMatch configuration is exactly "false", and only when the rule has match
     * field info. For example, an absent config value plus non-empty info gives true.
     */
    private boolean isPreMatch(String matchFieldInfo) {
        String isSchemeSettlePreMatch = StdConfig.get("isSchemeSettlePreMatch");
        return !"false".equals(isSchemeSettlePreMatch) && StringUtils.isNotEmpty(matchFieldInfo);
    }

    /**
     * Builds the equality dimensions used to group one side's entries. The bill type's
     * counterparty key comes first when AsstactDimensionEnum has one, followed by one dimension
     * per match-field row, read from mainfield or asstfield depending on isMain.
     */
    private List<DimensionMatchInfo> buildSchemeDimensionMatchInfos(List<Map<String, Object>> fieldEntrys, String billKey, boolean isMain) {
        List<DimensionMatchInfo> dimensionKeys = new ArrayList(4);
        String asstactKey = AsstactDimensionEnum.getAsstactKey(billKey);
        // A null key means the bill type has no counterparty dimension, so only the configured
        // match fields are used for grouping.
        if (asstactKey != null) {
            dimensionKeys.add(DimensionMatchInfo.New().setDimensionKey(asstactKey).setMatchMode(MatchStrategyEnum.EQUAL.getMatchMode()).setMatchParam(new MatchParam()));
        }
        if (fieldEntrys != null && !fieldEntrys.isEmpty()) {
            Iterator fieldIterator = fieldEntrys.iterator();

            while(fieldIterator.hasNext()) {
                Map<String, Object> entry = (Map)fieldIterator.next();
                String field = isMain ? (String)entry.get("mainfield") : (String)entry.get("asstfield");
                // Every dimension uses EQUAL matching with a default MatchParam, so two entries
                // share a group only when all listed field values are equal.
                DimensionMatchInfo dimensionKeyStr = DimensionMatchInfo.New().setDimensionKey(field).setMatchMode(MatchStrategyEnum.EQUAL.getMatchMode()).setMatchParam(new MatchParam());
                dimensionKeys.add(dimensionKeyStr);
            }
        }
        return dimensionKeys;
    }

    /**
     * 处理智能结算
     *
     * @param schemeRule 结算规则
     * @param orgId 组织Id
     * @param entryLog 智能结算日志分录
     */
    protected void doProcess(DynamicObject schemeRule, long orgId, DynamicObject entryLog) {

        String timeOrder = schemeRule.getString("timeorder");
        String settleRelation = schemeRule.getString("settlerelation");
        String matchFieldInfo = schemeRule.getString("matchfieldinfo");
        // This flag may be switched off again further down if the ItemClass field fix-up cannot
        // pair the fields.
        boolean isPreMatch = this.isPreMatch(matchFieldInfo);
        logger.info("SchemeSettleService.doProcess isPreMatch:" + isPreMatch);
        String asstbill = schemeRule.getString("asstbill");
        String mainFilter = schemeRule.getString("mainfilter_tag");
        String asstFilter = schemeRule.getString("asstfilter_tag");
        String mainDateSrc;
        // Date source fields default to bizdate when the rule leaves them empty. They are added to
        // the selected fields and later decide the sort order of each batch.
        mainDateSrc = StringUtils.isEmpty(schemeRule.getString("maindatesrc")) ? "bizdate" : schemeRule.getString("maindatesrc");
        String asstDateSrc = StringUtils.isEmpty(schemeRule.getString("asstdatesrc")) ? "bizdate" : schemeRule.getString("asstdatesrc");
        // Sets drop duplicates, so a field used by several match rows, or one equal to the date
        // source, is selected only once.
        Set<String> mainMatchFields = new HashSet(64);
        Set<String> asstMatchFields = new HashSet(64);
        List<Map<String, Object>> fieldEntrys = new ArrayList(1);
        if (StringUtils.isNotEmpty(matchFieldInfo)) {
            // matchfieldinfo is a JSON list of maps with mainfield and asstfield keys, and each
            // row pairs one main field with one assistant field. The parsed list is later handed
            // to schemeVO and may be rewritten in place by fixItemClassMatchFields.
            fieldEntrys = SerializationUtils.fromJsonString(matchFieldInfo, List.class);
            Iterator fieldIterator = fieldEntrys.iterator();

            while(fieldIterator.hasNext()) {
                Map<String, Object> entry = (Map)fieldIterator.next();
                String mainField = (String)entry.get("mainfield");
                mainMatchFields.add(mainField);
                String asstField = (String)entry.get("asstfield");
                asstMatchFields.add(asstField);
            }
        }

        mainMatchFields.add(mainDateSrc);
        asstMatchFields.add(asstDateSrc);
        // The comma-joined lists are passed as extra selectors. Because they come from HashSets,
        // the order of the fields is unspecified.
        String mainExtraSelector = String.join(",", mainMatchFields);
        String asstExtraSelector = String.join(",", asstMatchFields);
        // Both entity numbers derive from the settle relation with the MATCH settle type. The
        // assistant number also takes the time order, org, assistant selector, filter and the
        // rule's asstbill.
        String mainNumber = LoadBillForSettleSchemeHelper.getMainNumber(settleRelation, SettleTypeEnum.MATCH.getValue());
        String asstNumber = LoadBillForSettleSchemeHelper.getAsstNumber(settleRelation, SettleTypeEnum.MATCH.getValue(), timeOrder, orgId, asstExtraSelector, asstFilter, asstbill);
        if (isPreMatch) {
            // The fix-up may rename match fields to their .id sub-property in fieldEntrys and in
            // both field sets. The selectors are therefore rebuilt afterwards, even when pre-match
            // is abandoned.
            boolean canPreMatch = fixItemClassMatchFields(fieldEntrys, mainNumber, asstNumber, mainMatchFields, asstMatchFields);
            if (!canPreMatch) {
                isPreMatch = false;
                logger.info("SchemeSettleService.doProcess: ItemClassProp match field with non-BasedataProp counterpart, fallback to post-match");
            }
            mainExtraSelector = String.join(",", mainMatchFields);
            asstExtraSelector = String.join(",", asstMatchFields);
        }
        // The submit-settle flag only affects the two query filters built next; it does not reach
        // the selectors.
        boolean isSubmitSettle = getIsSubmitSettleParam(orgId, settleRelation);
        QFilter mainQFilter = LoadBillForSettleSchemeHelper.buildQFilter(mainNumber, timeOrder, orgId, mainExtraSelector, mainFilter, isSubmitSettle);
        QFilter asstQFilter = LoadBillForSettleSchemeHelper.buildQFilter(asstNumber, timeOrder, orgId, asstExtraSelector, asstFilter, asstbill, isSubmitSettle);
        String mainSelector = LoadBillForSettleSchemeHelper.buildSelector(mainNumber, timeOrder, orgId, mainExtraSelector, mainFilter);
        String asstSelector = LoadBillForSettleSchemeHelper.buildSelector(asstNumber, timeOrder, orgId, asstExtraSelector, asstFilter, asstbill);
        // isLoadPartner is true for ARAPSETTLE, APARSETTLE, PAYRECSETTLE and RECPAYSETTLE.
        // isSelfSettle is true for APSELF, PAYTRANS, ARSELF, ARTRANSFER, PAYSELF and RECSELF, the
        // relations whose main side can be reused as the assistant side.
        boolean isLoadPartner = isLoadPartner(settleRelation);
        boolean isSelfSettle = isSettleSelf(settleRelation);
        // When a self-settle rule has equivalent main and assistant filters, the main map doubles
        // as the assistant map and is split by amount sign, which saves a second query.
        boolean isFilterEquiv = isQFilterEquivalent(mainFilter, asstFilter);
        List<DimensionMatchInfo> mainDimensionMatchInfos = null;
        List<DimensionMatchInfo> asstDimensionMatchInfos = null;
        if (isPreMatch) {
            mainDimensionMatchInfos = this.buildSchemeDimensionMatchInfos(fieldEntrys, mainNumber, true);
            asstDimensionMatchInfos = this.buildSchemeDimensionMatchInfos(fieldEntrys, asstNumber, false);
        }

        // settleParam defaults to 1, which the date-map code treats as settling by entry. It is
        // read from the org's AR or AP parameter only when the main bill is one of the four listed
        // types. Elsewhere in this class, the value 2 selects plan rows.
        int settleParam = 1;
        if ("ar_finarbill".equals(mainNumber) || "cas_recbill".equals(mainNumber)) { // 应收单/收款单
            settleParam = ArApHelper.getArSettleParam(orgId);
        } else if ("ap_finapbill".equals(mainNumber) || "cas_paybill".equals(mainNumber)) { // 应付单/付款单
            settleParam = ArApHelper.getApSettleParam(orgId);
        }

        // The assistant side normally shares the main side's parameter. Only in the AR-AP cross
        // relations can the assistant bill belong to the other ledger, so its own org parameter is
        // read then. For example, main param 2 with assistant param 1 settles plan rows against
        // entry rows.
        int asstSettleParam = settleParam;
        if (SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation)) {
            if ("ar_finarbill".equals(asstNumber)) {
                asstSettleParam = ArApHelper.getArSettleParam(orgId);
            } else if ("ap_finapbill".equals(asstNumber)) {
                asstSettleParam = ArApHelper.getApSettleParam(orgId);
            }
        }

        // Columnar mode is the default unless SchemeSettleColumnar is exactly "false". Because
        // this branch returns, the row-map code below runs only when columnar mode is off.
        if (isSchemeSettleColumnar()) {
            if (isPreMatch) {
                doSettleColumnarDimension(mainNumber, asstNumber, mainQFilter, asstQFilter, mainSelector,
                        asstSelector, mainDateSrc, asstDateSrc, isLoadPartner, isSelfSettle,
                        isFilterEquiv, timeOrder, settleParam, asstSettleParam, settleRelation,
                        mainDimensionMatchInfos, asstDimensionMatchInfos, mainMatchFields,
                        asstMatchFields, fieldEntrys, entryLog);
            } else {
                doSettleColumnar(mainNumber, asstNumber, mainQFilter, asstQFilter, mainSelector,
                        asstSelector, mainDateSrc, asstDateSrc, isLoadPartner, isSelfSettle,
                        isFilterEquiv, timeOrder, settleParam, asstSettleParam, settleRelation,
                        mainMatchFields, asstMatchFields, fieldEntrys, entryLog);
            }
            return;
        }

        // On the row path, these maps go from a group key (a counterparty id or joined dimension
        // values) to the entries sharing that key.
        Map<String, List<EntryInfo>> billMainMap;
        Map<String, List<EntryInfo>> billAsstMap;
        try {
            if (isPreMatch) {
                billMainMap = LoadBillForSettleSchemeHelper.getBillMapByDimension(mainNumber, mainQFilter, isLoadPartner, timeOrder, mainDimensionMatchInfos, settleParam);
                // An empty main side cannot match anything, so the assistant query is skipped
                // altogether.
                if (billMainMap.isEmpty()) {
                    logger.info("SchemeSettleService.doProcess: mainBillMap is empty(preMatch), skip asst query");
                    return;
                }
                if (isSelfSettle && isFilterEquiv) {
                    billAsstMap = billMainMap;
                } else {
                    billAsstMap = LoadBillForSettleSchemeHelper.getBillMapByDimension(asstNumber, asstQFilter, isLoadPartner, timeOrder, asstDimensionMatchInfos, asstSettleParam);
                }
            } else {
                billMainMap = LoadBillForSettleSchemeHelper.getBillMapByAsstactId(mainNumber, mainQFilter, isLoadPartner, timeOrder, settleParam);
                if (billMainMap.isEmpty()) {
                    logger.info("SchemeSettleService.doProcess: mainBillMap is empty(postMatch), skip asst query");
                    return;
                }
                if (isSelfSettle && isFilterEquiv) {
                    billAsstMap = billMainMap;
                } else {
                    billAsstMap = LoadBillForSettleSchemeHelper.getBillMapByAsstactId(asstNumber, asstQFilter, isLoadPartner, timeOrder, asstSettleParam);
                }
            }
        } catch (SettleSchemeOverloadException e) {
            // The overload is rethrown as a business exception carrying the entry's current
            // settlerecordcount after '#'. schemeSettle later parses that suffix back into the log
            // entry.
            logger.error("SchemeSettleService.doProcess: 结算方案数据量超限", e);
            throw new KDBizException(e.getMessage() + '#' + entryLog.getInt("settlerecordcount"));
        }

        // For self-settle, positive entries become the main side and negative entries become the
        // assistant side.
        if (isSelfSettle) {
            if (isFilterEquiv) {
                // When a single map feeds both sides, one pass splits each group by sign and drops
                // zero-sign entries. For example, a group K with signs +, -, + gives positiveMap K
                // with 2 entries and negativeMap K with 1 entry.
                Map<String, List<EntryInfo>> positiveMap = new HashMap<>(billMainMap.size());
                Map<String, List<EntryInfo>> negativeMap = new HashMap<>(billMainMap.size());
                for (Map.Entry<String, List<EntryInfo>> entry : billMainMap.entrySet()) {
                    String key = entry.getKey();
                    List<EntryInfo> positiveList = new ArrayList<>();
                    List<EntryInfo> negativeList = new ArrayList<>();
                    for (EntryInfo info : entry.getValue()) {
                        if (info.getAmtSign() > 0) {
                            positiveList.add(info);
                        } else if (info.getAmtSign() < 0) {
                            negativeList.add(info);
                        }
                    }
                    if (!positiveList.isEmpty()) {
                        positiveMap.put(key, positiveList);
                    }
                    if (!negativeList.isEmpty()) {
                        negativeMap.put(key, negativeList);
                    }
                }
                billMainMap = positiveMap;
                billAsstMap = negativeMap;
            } else {
                // With two separate queries, only positive main entries and negative assistant
                // entries are kept; groups left empty disappear.
                billMainMap = filterByAmtSign(billMainMap, true);
                billAsstMap = filterByAmtSign(billAsstMap, false);
            }
        }

        StringBuilder errorMsg = new StringBuilder();
        // There is nothing to settle when either side is empty after the sign filtering.
        if (billMainMap.size() <= 0 || billAsstMap.size() <= 0) {
            return;
        }
        AbstractSettleTemplate service = this.getSettleService(settleRelation);
        // The proxy wraps the relation's template together with the log entry. One proxy and one
        // schemeVO are reused for every batch of this rule; only the field value maps change per
        // batch.
        AbstractSettleTemplate serviceProxy = (AbstractSettleTemplate) (new SettleServiceProxy()).createObj(service, entryLog);
        SettleSchemeVO schemeVO = new SettleSchemeVO();
        schemeVO.setSettle(true);
        schemeVO.setSchemeSettle(true);
        schemeVO.setSettleRelation(settleRelation);
        schemeVO.setMatchFieldMap(fieldEntrys);
        schemeVO.setSettleEntryParam(settleParam);
        // The assistant parameter is stored only for the AR-AP cross relations. getMatchFieldMap
        // reads it only for those relations, too.
        if (SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation)) {
            schemeVO.setAsstSettleEntryParam(asstSettleParam);
        }


        // This value comes from configuration and is read once per rule. It caps the entry count
        // per side in each batch transaction.
        int settleBatchSize = this.getSettleBatchSize();
        Set<Object> mainIds = new HashSet(settleBatchSize);
        List<Object> mainEntryIds = new ArrayList(settleBatchSize);
        Set<Object> asstIds = new HashSet(settleBatchSize);
        List<Object> asstEntryIds = new ArrayList(settleBatchSize);
        // A scratch set, reused for counting distinct bill ids per group and cleared after each
        // use.
        Set<Long> logCount = new HashSet();
        Iterator<Map.Entry<String,List<EntryInfo>>> mainIt = billMainMap.entrySet().iterator();
        while (mainIt.hasNext()) {
            Map.Entry<String, List<EntryInfo>> next = mainIt.next();
            String key = next.getKey();
            List<EntryInfo> mainEntryInfos = next.getValue();

            //主辅单据匹配键一致才能结算
            if (billAsstMap.get(key) == null) {
                // Groups whose key has no assistant group are skipped and are not counted in the
                // log.
                continue;
            }
            for (EntryInfo entryInfo : mainEntryInfos) {
                logCount.add(entryInfo.getId());
            }
            // maincount adds the distinct bill ids of the group, while mainentrycount adds all of
            // its entries. For example, 3 entries from 2 bills add 2 and 3.
            entryLog.set("maincount", entryLog.getInt("maincount") + logCount.size());
            entryLog.set("mainentrycount", entryLog.getInt("mainentrycount") + mainEntryInfos.size());
            logCount.clear();
            List<EntryInfo> asstEntryInfos = billAsstMap.get(key);
            for (EntryInfo entryInfo : asstEntryInfos) {
                logCount.add(entryInfo.getId());
            }
            entryLog.set("asstcount", entryLog.getInt("asstcount") + logCount.size());
            entryLog.set("asstentrycount", entryLog.getInt("asstentrycount") + asstEntryInfos.size());
            logCount.clear();
            int batchSize = mainEntryInfos.size();
            // Each main slice of up to settleBatchSize entries is settled against every assistant
            // slice. With a batch size of 10000, 25000 main and 12000 assistant entries give 3 x 2
            // = 6 batches.
            for (int i = 0; i < batchSize; i += settleBatchSize) {
                List<EntryInfo> entryInfos = mainEntryInfos.subList(i, Math.min(batchSize, i + settleBatchSize));
                for (EntryInfo entryInfo : entryInfos) {
                    mainIds.add(entryInfo.getId());
                    mainEntryIds.add(entryInfo.getEntryId());
                }
                int asstBatchSize = asstEntryInfos.size();
                for (int j = 0; j < asstBatchSize; j += settleBatchSize) {
                    List<EntryInfo> asstEntryInfoSub = asstEntryInfos.subList(j, Math.min(asstBatchSize, j + settleBatchSize));
                    for (EntryInfo asstEntryInfo : asstEntryInfoSub) {
                        asstIds.add(asstEntryInfo.getId());
                        asstEntryIds.add(asstEntryInfo.getEntryId());
                    }
                    // Each batch runs in its own new transaction, so a failed batch rolls back
                    // alone and later batches still run.
                    TXHandle tx = openTx("schemebatchsettle");
                    Throwable primaryExc = null;
                    try {
                        try {
                            Set<Long> mainIdSet = mainIds.stream().map(v -> (Long)v).collect(Collectors.toSet());
                            Set<Long> asstIdSet = asstIds.stream().map(v -> (Long)v).collect(Collectors.toSet());
                            // Mutexes for both sides' bills are taken inside the batch
                            // transaction, before the bills are loaded.
                            CommonSettleServiceHelper.settleAddMutexCtrlInTX(mainIdSet, mainNumber, asstIdSet, asstNumber, false);
                            // Loads the bills restricted to the collected entry ids. The id sets
                            // are typed Object but hold the same Long ids cast just above.
                            DynamicObject[] mainBills = LoadBillForSettleSchemeHelper.getBill(mainNumber, mainSelector, mainIds, mainEntryIds, settleParam);
                            DynamicObject[] asstBills = LoadBillForSettleSchemeHelper.getBill(asstNumber, asstSelector, asstIds, asstEntryIds, asstSettleParam);
                            // Match field values per entry id are captured before processBillAmt
                            // overwrites amounts, so they reflect the values as loaded.
                            schemeVO.setMainFieldValueMap(getMatchFieldMap(mainBills, mainMatchFields, schemeVO, true));
                            schemeVO.setAsstFieldValueMap(getMatchFieldMap(asstBills, asstMatchFields, schemeVO, false));
                            // When one query feeds both sides, both arrays hold the same bill
                            // type, so the amount fix-up is chosen from the main bill type alone.
                            if (isSelfSettle && isFilterEquiv) {
                                processBillAmtSingleSide(mainBills, asstBills, settleRelation);
                            } else {
                                processBillAmt(mainBills, asstBills, settleRelation);
                            }
                            serviceProxy.setScheme(schemeVO);
                            List<BillSettleVO> mainListVO = serviceProxy.getMainListVO(mainBills);
                            List<BillSettleVO> asstListVO = serviceProxy.getAsstListVO(asstBills);
                            // Both lists are ordered by their own date source before settlement,
                            // ascending or descending depending on timeOrder.
                            sortMainOrAsstVO(mainListVO, mainBills, settleParam, mainDateSrc, timeOrder);
                            sortMainOrAsstVO(asstListVO, asstBills, asstSettleParam, asstDateSrc, timeOrder);
                            serviceProxy.settleByVO(mainListVO, asstListVO, schemeVO, SettleTypeEnum.MATCH.getValue());
                            // Drops the references to the loaded bills once settlement of this
                            // batch returns.
                            mainBills = null;
                            asstBills = null;
                        } catch (Throwable batchException) {
                            // Batch failures are collected instead of thrown. An identical message
                            // is recorded once, and a null message is recorded as the exception's
                            // simple class name.
                            tx.markRollback();
                            String message = batchException.getMessage();
                            if (message == null) {
                                errorMsg.append(batchException.getClass().getSimpleName()).append('\n');
                            } else if (!errorMsg.toString().contains(message)) {
                                errorMsg.append(message).append('\n');
                            }
                        }
                    } catch (Throwable rethrown) {
                        // Only exceptions from the error bookkeeping itself reach this point. They
                        // end the rule after the transaction is closed.
                        primaryExc = rethrown;
                        throw rethrown;
                    } finally {
                        if (null != tx) {
                            if (null != primaryExc) {
                                try {
                                    tx.close();
                                } catch (Throwable closeExc) {
                                    primaryExc.addSuppressed(closeExc);
                                }
                            } else {
                                tx.close();
                            }
                        }
                    }
                    // Assistant ids are cleared after every batch, while main ids persist across
                    // the assistant slices of one main slice. Each batch therefore pairs one main
                    // slice with exactly one assistant slice.
                    asstIds.clear();
                    asstEntryIds.clear();
                }
                mainIds.clear();
                mainEntryIds.clear();
            }
        }
        // All collected batch errors are thrown together once every group has been tried. '#' and
        // the current settlerecordcount are appended so that schemeSettle can record the count.
        if (!ObjectUtils.isEmpty(errorMsg)) {
            throw new KDBizException(errorMsg.append('#').append(entryLog.getInt("settlerecordcount")).toString());
        }
    }

    /**
     * Columnar loading is used unless SchemeSettleColumnar is configured as exactly "false".
     */
    private boolean isSchemeSettleColumnar() {
        return !"false".equals(StdConfig.get("SchemeSettleColumnar"));
    }

    /**
     * The columnar variant is keyed by counterparty id. It loads both sides as a
     * PrimitiveEntryList per Long key and hands both maps to consumeColumnarMaps.
     */
    private void doSettleColumnar(String mainNumber, String asstNumber, QFilter mainQFilter, QFilter asstQFilter,
            String mainSelector, String asstSelector, String mainDateSrc, String asstDateSrc,
            boolean isLoadPartner, boolean isSelfSettle, boolean isFilterEquiv, String timeOrder,
            int settleParam, int asstSettleParam, String settleRelation,
            Set<String> mainMatchFields, Set<String> asstMatchFields,
            List<Map<String, Object>> fieldEntrys, DynamicObject entryLog) {
        Map<Long, PrimitiveEntryList> billMainMap;
        Map<Long, PrimitiveEntryList> billAsstMap;
        try {
            billMainMap = LoadBillForSettleSchemeHelper.getBillMapByAsstactIdV3(mainNumber, mainQFilter, isLoadPartner, timeOrder, settleParam);
            if (billMainMap.isEmpty()) {
                logger.info("SchemeSettleService.doSettleColumnar: mainBillMap is empty, skip asst query");
                return;
            }
            if (isSelfSettle && isFilterEquiv) {
                billAsstMap = billMainMap;
            } else {
                billAsstMap = LoadBillForSettleSchemeHelper.getBillMapByAsstactIdV3(asstNumber, asstQFilter, isLoadPartner, timeOrder, asstSettleParam);
            }
        } catch (SettleSchemeOverloadException e) {
            logger.error("SchemeSettleService.doSettleColumnar: 结算方案数据量超限", e);
            throw new KDBizException(e.getMessage() + '#' + entryLog.getInt("settlerecordcount"));
        }
        consumeColumnarMaps(billMainMap, billAsstMap, mainNumber, asstNumber, mainSelector,
                asstSelector, mainDateSrc, asstDateSrc, isSelfSettle, isFilterEquiv, timeOrder,
                settleParam, asstSettleParam, settleRelation, mainMatchFields, asstMatchFields,
                fieldEntrys, entryLog);
    }

    /**
     * The columnar pre-match variant is keyed by String dimension values built from the dimension
     * infos. Otherwise it follows doSettleColumnar step for step.
     */
    private void doSettleColumnarDimension(String mainNumber, String asstNumber,
            QFilter mainQFilter, QFilter asstQFilter,
            String mainSelector, String asstSelector, String mainDateSrc, String asstDateSrc,
            boolean isLoadPartner, boolean isSelfSettle, boolean isFilterEquiv, String timeOrder,
            int settleParam, int asstSettleParam, String settleRelation,
            List<DimensionMatchInfo> mainDimensionMatchInfos,
            List<DimensionMatchInfo> asstDimensionMatchInfos,
            Set<String> mainMatchFields, Set<String> asstMatchFields,
            List<Map<String, Object>> fieldEntrys, DynamicObject entryLog) {
        Map<String, PrimitiveEntryList> billMainMap;
        Map<String, PrimitiveEntryList> billAsstMap;
        try {
            billMainMap = LoadBillForSettleSchemeHelper.getBillMapByDimensionV4(mainNumber, mainQFilter, isLoadPartner, timeOrder, mainDimensionMatchInfos, settleParam);
            if (billMainMap.isEmpty()) {
                logger.info("SchemeSettleService.doSettleColumnarDimension: mainBillMap is empty, skip asst query");
                return;
            }
            if (isSelfSettle && isFilterEquiv) {
                billAsstMap = billMainMap;
            } else {
                billAsstMap = LoadBillForSettleSchemeHelper.getBillMapByDimensionV4(asstNumber, asstQFilter, isLoadPartner, timeOrder, asstDimensionMatchInfos, asstSettleParam);
            }
        } catch (SettleSchemeOverloadException e) {
            logger.error("SchemeSettleService.doSettleColumnarDimension: 结算方案数据量超限", e);
            throw new KDBizException(e.getMessage() + '#' + entryLog.getInt("settlerecordcount"));
        }
        consumeColumnarMaps(billMainMap, billAsstMap, mainNumber, asstNumber, mainSelector,
                asstSelector, mainDateSrc, asstDateSrc, isSelfSettle, isFilterEquiv, timeOrder,
                settleParam, asstSettleParam, settleRelation, mainMatchFields, asstMatchFields,
                fieldEntrys, entryLog);
    }

    /**
     * Settles two key-to-entry-list maps in batches. It first splits by sign for self-settle, then
     * walks the main map, logs counts for keys present on both sides, and collects their ids into
     * shared buffers that flushBatch settles in one transaction. Small groups may share a batch,
     * and oversized groups are cut into slices.
     */
    private <K> void consumeColumnarMaps(Map<K, PrimitiveEntryList> billMainMap,
            Map<K, PrimitiveEntryList> billAsstMap, String mainNumber, String asstNumber,
            String mainSelector, String asstSelector, String mainDateSrc, String asstDateSrc,
            boolean isSelfSettle, boolean isFilterEquiv, String timeOrder,
            int settleParam, int asstSettleParam, String settleRelation,
            Set<String> mainMatchFields, Set<String> asstMatchFields,
            List<Map<String, Object>> fieldEntrys, DynamicObject entryLog) {
        if (isSelfSettle) {
            if (isFilterEquiv) {
                Map<K, PrimitiveEntryList> positiveMap = new HashMap<>(billMainMap.size());
                Map<K, PrimitiveEntryList> negativeMap = new HashMap<>(billMainMap.size());
                for (Map.Entry<K, PrimitiveEntryList> entry : billMainMap.entrySet()) {
                    // filterBySign(true) keeps the positive entries of a group and
                    // filterBySign(false) the negative ones; an empty half is not put into its
                    // map.
                    PrimitiveEntryList positiveList = entry.getValue().filterBySign(true);
                    PrimitiveEntryList negativeList = entry.getValue().filterBySign(false);
                    if (!positiveList.isEmpty()) {
                        positiveMap.put(entry.getKey(), positiveList);
                    }
                    if (!negativeList.isEmpty()) {
                        negativeMap.put(entry.getKey(), negativeList);
                    }
                }
                billMainMap = positiveMap;
                billAsstMap = negativeMap;
            } else {
                billMainMap = filterColumnarByAmtSign(billMainMap, true);
                billAsstMap = filterColumnarByAmtSign(billAsstMap, false);
            }
        }
        StringBuilder errorMsg = new StringBuilder();
        if (billMainMap.size() <= 0 || billAsstMap.size() <= 0) {
            return;
        }
        AbstractSettleTemplate service = this.getSettleService(settleRelation);
        AbstractSettleTemplate serviceProxy = (AbstractSettleTemplate) (new SettleServiceProxy()).createObj(service, entryLog);
        SettleSchemeVO schemeVO = new SettleSchemeVO();
        schemeVO.setSettle(true);
        schemeVO.setSchemeSettle(true);
        schemeVO.setSettleRelation(settleRelation);
        schemeVO.setMatchFieldMap(fieldEntrys);
        schemeVO.setSettleEntryParam(settleParam);
        if (SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation)) {
            schemeVO.setAsstSettleEntryParam(asstSettleParam);
        }
        int settleBatchSize = this.getSettleBatchSize();
        Set<Object> mainIds = new HashSet(settleBatchSize);
        List<Object> mainEntryIds = new ArrayList(settleBatchSize);
        Set<Object> asstIds = new HashSet(settleBatchSize);
        List<Object> asstEntryIds = new ArrayList(settleBatchSize);
        Set<Long> logCount = new HashSet();
        // With cross-group batching on (the default unless the config is "false"), several small
        // groups share one batch; with it off, each group is flushed on its own.
        boolean crossGroupBatch = isCrossGroupBatchEnabled();
        // flushBatch settles whatever ids the four buffers hold and always clears them. It
        // captures the buffers, schemeVO, the proxy and errorMsg, so every call keeps adding to
        // the same error text.
        Runnable flushBatch = () -> {
            // A batch with either side empty cannot settle anything, so the buffers are just
            // cleared. This makes extra flush calls harmless.
            if (mainEntryIds.isEmpty() || asstEntryIds.isEmpty()) {
                mainIds.clear();
                mainEntryIds.clear();
                asstIds.clear();
                asstEntryIds.clear();
                return;
            }
            TXHandle tx = openTx("schemebatchsettle");
            Throwable primaryExc = null;
            try {
                try {
                    Set<Long> mainIdSet = mainIds.stream().map(v -> (Long) v).collect(Collectors.toSet());
                    Set<Long> asstIdSet = asstIds.stream().map(v -> (Long) v).collect(Collectors.toSet());
                    CommonSettleServiceHelper.settleAddMutexCtrlInTX(mainIdSet, mainNumber, asstIdSet, asstNumber, false);
                    DynamicObject[] mainBills = LoadBillForSettleSchemeHelper.getBill(mainNumber, mainSelector, mainIds, mainEntryIds, settleParam);
                    DynamicObject[] asstBills = LoadBillForSettleSchemeHelper.getBill(asstNumber, asstSelector, asstIds, asstEntryIds, asstSettleParam);
                    schemeVO.setMainFieldValueMap(getMatchFieldMap(mainBills, mainMatchFields, schemeVO, true));
                    schemeVO.setAsstFieldValueMap(getMatchFieldMap(asstBills, asstMatchFields, schemeVO, false));
                    if (isSelfSettle && isFilterEquiv) {
                        processBillAmtSingleSide(mainBills, asstBills, settleRelation);
                    } else {
                        processBillAmt(mainBills, asstBills, settleRelation);
                    }
                    serviceProxy.setScheme(schemeVO);
                    List<BillSettleVO> mainListVO = serviceProxy.getMainListVO(mainBills);
                    List<BillSettleVO> asstListVO = serviceProxy.getAsstListVO(asstBills);
                    sortMainOrAsstVO(mainListVO, mainBills, settleParam, mainDateSrc, timeOrder);
                    sortMainOrAsstVO(asstListVO, asstBills, asstSettleParam, asstDateSrc, timeOrder);
                    serviceProxy.settleByVO(mainListVO, asstListVO, schemeVO, SettleTypeEnum.MATCH.getValue());
                } catch (Throwable e) {
                    // As on the row path, failures are gathered in errorMsg with duplicate
                    // messages recorded once, and the rest of the run carries on.
                    tx.markRollback();
                    String message = e.getMessage();
                    if (message == null) {
                        errorMsg.append(e.getClass().getSimpleName()).append('\n');
                    } else if (!errorMsg.toString().contains(message)) {
                        errorMsg.append(message).append('\n');
                    }
                }
            } catch (Throwable t) {
                primaryExc = t;
                throw t;
            } finally {
                if (tx != null) {
                    if (primaryExc != null) {
                        try {
                            tx.close();
                        } catch (Throwable closeExc) {
                            primaryExc.addSuppressed(closeExc);
                        }
                    } else {
                        tx.close();
                    }
                }
            }
            // Clearing after the transaction block, also after a failed batch, guarantees that the
            // next batch starts from empty buffers.
            mainIds.clear();
            mainEntryIds.clear();
            asstIds.clear();
            asstEntryIds.clear();
        };
        Iterator<Map.Entry<K, PrimitiveEntryList>> mainIt = billMainMap.entrySet().iterator();
        while (mainIt.hasNext()) {
            Map.Entry<K, PrimitiveEntryList> next = mainIt.next();
            K key = next.getKey();
            PrimitiveEntryList mainList = next.getValue();
            PrimitiveEntryList asstList = billAsstMap.get(key);
            if (asstList != null) {
                // Log counts are taken for each key present on both sides, before any batching
                // decision.
                mainList.collectDistinctBillIds(logCount);
                entryLog.set("maincount", entryLog.getInt("maincount") + logCount.size());
                entryLog.set("mainentrycount", entryLog.getInt("mainentrycount") + mainList.size());
                logCount.clear();
                asstList.collectDistinctBillIds(logCount);
                entryLog.set("asstcount", entryLog.getInt("asstcount") + logCount.size());
                entryLog.set("asstentrycount", entryLog.getInt("asstentrycount") + asstList.size());
                logCount.clear();

                int mainSize = mainList.size();
                int asstSize = asstList.size();
                // A group larger than one batch on either side first flushes the pending small
                // groups, then is settled slice by slice. For example, with a batch size of 10000,
                // a group of 15000 main and 500 assistant entries gives 2 batches: 10000 with 500,
                // then 5000 with 500.
                if (mainSize > settleBatchSize || asstSize > settleBatchSize) {
                    flushBatch.run();
                    for (int i = 0; i < mainSize; i += settleBatchSize) {
                        int mainTo = Math.min(mainSize, i + settleBatchSize);
                        for (int j = 0; j < asstSize; j += settleBatchSize) {
                            int asstTo = Math.min(asstSize, j + settleBatchSize);
                            mainList.collectIds(i, mainTo, mainIds, mainEntryIds);
                            asstList.collectIds(j, asstTo, asstIds, asstEntryIds);
                            flushBatch.run();
                        }
                    }
                } else {
                    // Pending groups are flushed first when adding this group would push either
                    // side past the batch size. For example, with a batch size of 10000, 8000
                    // pending main entries plus a group of 3000 flush the 8000 first.
                    if (!mainEntryIds.isEmpty() && (mainEntryIds.size() + mainSize > settleBatchSize || asstEntryIds.size() + asstSize > settleBatchSize)) {
                        flushBatch.run();
                    }
                    mainList.collectIds(0, mainSize, mainIds, mainEntryIds);
                    asstList.collectIds(0, asstSize, asstIds, asstEntryIds);
                    // Without cross-group batching, every group is settled immediately in its own
                    // transaction.
                    if (!crossGroupBatch) {
                        flushBatch.run();
                    }
                }
                // Consumed entries are removed from both maps, and the main entry is removed
                // through the iterator even without a match. Processed lists can thus be released
                // while the loop goes on.
                billAsstMap.remove(key);
            }
            mainIt.remove();
        }
        // The final flush settles the last packed groups; it does nothing if the buffers are
        // already empty.
        flushBatch.run();
        if (!ObjectUtils.isEmpty(errorMsg)) {
            throw new KDBizException(errorMsg.append('#').append(entryLog.getInt("settlerecordcount")).toString());
        }
    }

    /**
     * Keeps only the positive or negative entries of each group, and omits any group left empty.
     */
    private <K> Map<K, PrimitiveEntryList> filterColumnarByAmtSign(Map<K, PrimitiveEntryList> billMap, boolean positive) {
        Map<K, PrimitiveEntryList> result = new HashMap<>(billMap.size());
        for (Map.Entry<K, PrimitiveEntryList> entry : billMap.entrySet()) {
            PrimitiveEntryList filtered = entry.getValue().filterBySign(positive);
            if (!filtered.isEmpty()) {
                result.put(entry.getKey(), filtered);
            }
        }
        return result;
    }

    /**
     * Returns true only when the org's loaded submit-settle value is true and the relation is
     * recsettle or appaysettle. It reads the map filled by schemeSettle.
     */
    private boolean getIsSubmitSettleParam(long orgId, String settleRelation){
        boolean isSubmitSettle = false;
        if((Boolean) this.isSubmitSettleMaps.get(orgId) && ("recsettle".equals(settleRelation) || "appaysettle".equals(settleRelation))){
            isSubmitSettle = true;
        }
            return isSubmitSettle;
    }

    /**
     * Parses schemesettle.batchsize as an int; the 10000 default applies only when the key is
     * absent.
     */
    private int getSettleBatchSize() {
        String settleBatchSize = StdConfig.get("schemesettle.batchsize");
        return settleBatchSize == null ? SETTLE_BATCH_SIZE : Integer.parseInt(settleBatchSize);
    }

    private boolean isCrossGroupBatchEnabled() {
        return !"false".equals(StdConfig.get("schemesettle.crossgroupbatch"));
    }

    /**
     * Protected so that subclasses can supply the transaction. By default each call starts a new
     * independent transaction with the given name.
     */
    protected TXHandle openTx(String name) {
        return TX.requiresNew(name);
    }


    /**
     * 排序处理
     *
     * @param vos 结算列表VO
     * @param dos 原始对象
     * @param settleParam 结算参数
     * @param dateSrc 排序字段
     * @param timeOrder 排序规则
     */
    private void sortMainOrAsstVO(List<BillSettleVO> vos, DynamicObject[] dos, int settleParam, String dateSrc, String timeOrder) {
        // Entries with no date in the map get the current time, so they sort as newest: last when
        // timeOrder is "asc", first otherwise. Any timeOrder other than "asc" sorts in descending
        // order.
        Map<Long, Date> dateMap = getDateMapOfEntryId(dos, settleParam, dateSrc);
        vos.forEach(v -> {
            Long entryId = v.getEntryId();
            v.setSortDate(dateMap.get(entryId) != null ? dateMap.get(entryId) : new Date());
        });
        vos.sort((o1, o2) -> {
            if ("asc".equals(timeOrder)) {
                return o1.getSortDate().compareTo(o2.getSortDate());
            }
            return o2.getSortDate().compareTo(o1.getSortDate());
        });
    }

    /**
     * 根据排序字段获取EntryId和日期的Map
     *
     * @param mains 主表单据
     * @param settleParam 结算参数
     * @param dateSrc 排序字段
     */
    private Map<Long, Date> getDateMapOfEntryId(DynamicObject[] mains, int settleParam, String dateSrc) {
        // The first bill's entity type decides the mode for the whole array, so callers must pass
        // at least one bill, all of a single type.
        String entityName = mains[0].getDataEntityType().getName();
        Map<Long, Date> dateMap;
        // AR bills use "entry" and AP bills "detailentry" as their detail entries, both with
        // "planentity" for plans; every other type goes to the receipt/payment path with "entry".
        switch (entityName) {
            case "ar_finarbill":
                dateMap = resolveArAndApDateMap(mains, settleParam, dateSrc, "entry", "planentity");
                break;
            case "ap_finapbill":
                dateMap = resolveArAndApDateMap(mains, settleParam, dateSrc, "detailentry", "planentity");
                break;
            default:
                dateMap = resolveRecAndPayDateMap(mains, dateSrc, "entry");
        }
        return dateMap;

    }

    /**
     * 返回应收、应付单的map
     *
     * @param mains 单据集合
     * @param settleParam 结算参数
     * @param dateSrc 日期源
     * @param entryName 分录名称
     */
    private Map<Long, Date> resolveArAndApDateMap(DynamicObject[] mains, int settleParam, String dateSrc, String... entryName) {
        Map<Long, Date> dateMap = new HashMap<>(8);
        // A dotted date source is read from each row using the segment after the first dot, so
        // "a.b" reads field b. A plain name is read from the bill header instead.
        boolean isEntry = dateSrc.contains(".");
        if (isEntry) {
            dateSrc = dateSrc.split("\\.")[1];
        }
        String detailentry = entryName[DETAIL_ENTRY_INDEX];
        String planentry = entryName[PLAN_ENTRY_INDEX];
        //按分录结算
        if (1 == settleParam) {
            for (DynamicObject main : mains) {
                DynamicObjectCollection mainEntrys = main.getDynamicObjectCollection(detailentry);
                for (DynamicObject mainEntry : mainEntrys) {
                    String unsettleamt = "e_unsettleamt";
                    if ("detailentry".equals(detailentry)) {
                        unsettleamt = "unsettleamt";
                    }
                    BigDecimal unSettleAmt = mainEntry.getBigDecimal(unsettleamt);
                    // Only rows with a nonzero unsettled amount get a date. Other rows fall back
                    // to the current time in sortMainOrAsstVO.
                    if (unSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                        dateMap.put(mainEntry.getLong("id"), isEntry ? mainEntry.getDate(dateSrc) : main.getDate(dateSrc));
                    }
                }
            }
        }
        //按计划结算
        else {
            // Any settleParam other than 1 reads the plan rows instead, filtered on a nonzero
            // unplansettleamt.
            for (DynamicObject main : mains) {
                DynamicObjectCollection mainEntrys = main.getDynamicObjectCollection(planentry);
                for (DynamicObject planEntry : mainEntrys) {
                    BigDecimal unSettleAmt = planEntry.getBigDecimal("unplansettleamt");
                    if (unSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                        dateMap.put(planEntry.getLong("id"), isEntry ? planEntry.getDate(dateSrc) : main.getDate(dateSrc));
                    }
                }
            }
        }
        return dateMap;
    }

    /**
     * 返回收、付单的map
     *
     * @param mains 单据集合
     * @param dateSrc 日期源
     * @param entryName 分录名称
     */
    private Map<Long, Date> resolveRecAndPayDateMap(DynamicObject[] mains, String dateSrc, String... entryName) {
        // The receipt/payment path has no plan mode. It always reads the detail rows and filters
        // on a nonzero e_unsettledamt.
        Map<Long, Date> dateMap = new HashMap<>(8);
        boolean isEntry = dateSrc.contains(".");
        if (isEntry) {
            dateSrc = dateSrc.split("\\.")[1];
        }
        String entry = entryName[DETAIL_ENTRY_INDEX];
        for (DynamicObject main : mains) {
            DynamicObjectCollection asstEntrys = main.getDynamicObjectCollection(entry);
            for (DynamicObject asstEntry : asstEntrys) {
                BigDecimal unSettleAmt = asstEntry.getBigDecimal("e_unsettledamt");
                if (unSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                    dateMap.put(asstEntry.getLong("id"), isEntry ? asstEntry.getDate(dateSrc) : main.getDate(dateSrc));
                }
            }
        }
        return dateMap;
    }

    /**
     * 处理金额
     */
    protected void processBillAmt(DynamicObject[] mains, DynamicObject[] assts, String settleRelation) {
        // Each side is adjusted according to its own bill type, and bill types other than AR and
        // AP bills are left unchanged. Both arrays must be non-empty, because element 0 is read.
        String mainEntityName = mains[0].getDataEntityType().getName();
        String asstEntityName = assts[0].getDataEntityType().getName();
        if ("ap_finapbill".equals(mainEntityName)) {
            this.processApBillAmt(mains);
        } else if ("ar_finarbill".equals(mainEntityName)) {
            this.processArBillAmt(mains);
        }
        if ("ap_finapbill".equals(asstEntityName)) {
            this.processApBillAmt(assts);
        } else if ("ar_finarbill".equals(asstEntityName)) {
            this.processArBillAmt(assts);
        }
    }

    /**
     * 处理应付单金额
     *
     * @param objs loadBill
     */
    protected void processApBillAmt(DynamicObject[] objs) {
        // On the loaded bill objects, overwrites the settled and unsettled amounts with the locked
        // and unlocked amounts, for both detail and plan rows, before the VOs are built. For
        // example, an unlockamt of 300 becomes the unsettleamt that settlement sees.
        for (DynamicObject obj : objs) {
            DynamicObjectCollection entrys = obj.getDynamicObjectCollection("detailentry");
            for (DynamicObject entry : entrys) {
                entry.set("settledamt", entry.get("lockedamt"));
                entry.set("unsettleamt", entry.get("unlockamt"));
            }
            DynamicObjectCollection planEntrys = obj.getDynamicObjectCollection("planentity");
            for (DynamicObject entry : planEntrys) {
                entry.set("plansettledamt", entry.get("planlockedamt"));
                entry.set("unplansettleamt", entry.get("unplanlockamt"));
            }
        }
    }

    /**
     * 处理应收单金额
     *
     * @param objs loadBill
     */
    protected void processArBillAmt(DynamicObject[] objs) {
        // Applies the same substitution as processApBillAmt, using the e_-prefixed field names of
        // the AR "entry" rows and the same plan field names.
        for (DynamicObject obj : objs) {
            DynamicObjectCollection entrys = obj.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                entry.set("e_settledamt", entry.get("e_lockedamt"));
                entry.set("e_unsettleamt", entry.get("e_unlockamt"));
            }
            DynamicObjectCollection planEntrys = obj.getDynamicObjectCollection("planentity");
            for (DynamicObject entry : planEntrys) {
                entry.set("plansettledamt", entry.get("planlockedamt"));
                entry.set("unplansettleamt", entry.get("unplanlockamt"));
            }
        }
    }

    /**
     * Returns true for the four cross relations ARAPSETTLE, APARSETTLE, PAYRECSETTLE and
     * RECPAYSETTLE, and false for all others, including null.
     */
    private boolean isLoadPartner(String settleRelation) {
        boolean result = false;
        if (SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation)) {
            result = true;
        } else if (SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
            result = true;
        } else if (SettleRelationEnum.PAYRECSETTLE.getValue().equals(settleRelation)) {
            result = true;
        } else if (SettleRelationEnum.RECPAYSETTLE.getValue().equals(settleRelation)) {
            result = true;
        }
        return result;
    }
    /**
     * 根据结算关系获取结算对象
     *
     * @param settleRelation 结算关系
     */

    protected abstract AbstractSettleTemplate getSettleService(String settleRelation);

    /**
     * 获取结算日志实体
     *
     */
    protected abstract String getSettleLogEntity();

    /**
     * 存放匹配字段映射关系
     */
    private Map<Long, Map<String, Object>> getMatchFieldMap(DynamicObject[] objs, Set<String> matchFields, SettleSchemeVO schemeVO, boolean isMain) {
        // Returns a map from each entry id to a map of match field name to value, or null when
        // matchFields is null. Header fields are read from the bill, and fields prefixed with the
        // chosen entry key are read from the row.
        Map<Long, Map<String, Object>> map = null;
        if (matchFields != null) {
            map = new HashMap<>();
            // Value 2 selects plan rows. The main side uses settleEntryParam; the assistant side
            // also uses it, except in the AR-AP cross relations, where asstSettleEntryParam
            // decides.
            boolean isPlanSettle = schemeVO.getSettleEntryParam() == 2 ? true : false;
            String settleRelation = schemeVO.getSettleRelation();
            if (!isMain) {
                if (SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
                    isPlanSettle = schemeVO.getAsstSettleEntryParam() == 2;
                }
            }
            for (DynamicObject obj : objs) {
                EntityType dataEntityType = (EntityType) obj.getDataEntityType();
                List<EntryEntityDto> entryEntities = EntityTypeUtil.getEntryEntities(dataEntityType);
                // The default is the second entry entity listed for the type. In plan mode, the
                // first entry entity whose key contains "plan" is used instead, and if none
                // matches the default stays.
                String entryKey = entryEntities.get(1).getKey();
                if (isPlanSettle) {
                    for (EntryEntityDto entryDto : entryEntities) {
                        if (!entryDto.getKey().contains("plan")) {
                            continue;
                        }
                        entryKey = entryDto.getKey();
                        break;
                    }
                }
                DynamicObjectCollection entrys = obj.getDynamicObjectCollection(entryKey);
                for (DynamicObject entry : entrys) {
                    Map<String, Object> plainDataMap = new HashMap<>();
                    for (String fieldName : matchFields) {
                        // For example, with entryKey "entry" the field "entry.x" is read as x from
                        // the row. A header field is read from the bill, so every row of one bill
                        // carries the same header value.
                        if (fieldName.startsWith(entryKey)) {
                            plainDataMap.put(fieldName, entry.get(fieldName.substring(entryKey.length() + 1)));
                        } else {
                            plainDataMap.put(fieldName, obj.get(fieldName));
                        }
                    }
                    map.put(entry.getLong("id"), plainDataMap);
                }
            }
        }
        return map;
    }

    /**
     * Null and blank filters count as equal to each other. Otherwise both filters are parsed as
     * JSON and compared by structure, so key order inside objects does not matter; if parsing
     * fails, the trimmed strings are compared.
     */
    private boolean isQFilterEquivalent(String mainFilter, String asstFilter) {
        if (Objects.equals(mainFilter, asstFilter)) {
            return true;
        }
        boolean mainEmpty = (mainFilter == null) || mainFilter.trim().isEmpty();
        boolean asstEmpty = (asstFilter == null) || asstFilter.trim().isEmpty();
        if (mainEmpty && asstEmpty) {
            return true;
        }
        if (mainEmpty || asstEmpty) {
            return false;
        }
        try {
            Object mainObj = SerializationUtils.fromJsonString(mainFilter, Object.class);
            Object asstObj = SerializationUtils.fromJsonString(asstFilter, Object.class);
            return jsonValueEquals(mainObj, asstObj);
        } catch (Exception ex) {
            logger.warn("isQFilterEquivalent: parse JSON failed, fallback to trim string equals.", ex);
            return mainFilter.trim().equals(asstFilter.trim());
        }
    }

    /**
     * Maps are compared by key set and by recursive values, regardless of order. Lists are
     * compared element by element in order, and numbers by their string form, so 1 and 1L are
     * equal but 1 and 1.0 are not.
     */
    private static boolean jsonValueEquals(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Map && b instanceof Map) {
            Map<Object, Object> ma = (Map<Object, Object>) a;
            Map<Object, Object> mb = (Map<Object, Object>) b;
            if (ma.size() != mb.size()) {
                return false;
            }
            for (Map.Entry<Object, Object> e : ma.entrySet()) {
                if (!mb.containsKey(e.getKey())) {
                    return false;
                }
                if (!jsonValueEquals(e.getValue(), mb.get(e.getKey()))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof List && b instanceof List) {
            List<Object> la = (List<Object>) a;
            List<Object> lb = (List<Object>) b;
            if (la.size() != lb.size()) {
                return false;
            }
            for (int i = 0; i < la.size(); i++) {
                if (!jsonValueEquals(la.get(i), lb.get(i))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof Number && b instanceof Number) {
            return a.toString().equals(b.toString());
        }
        return Objects.equals(a, b);
    }

    /**
     * Keeps entries with a sign above zero when positive is true, and below zero otherwise.
     * Zero-sign entries are always dropped, and groups left empty are omitted.
     */
    private Map<String, List<EntryInfo>> filterByAmtSign(Map<String, List<EntryInfo>> billMap, boolean positive) {
        Map<String, List<EntryInfo>> result = new HashMap<>(billMap.size());
        for (Map.Entry<String, List<EntryInfo>> entry : billMap.entrySet()) {
            List<EntryInfo> filtered = new ArrayList<>();
            for (EntryInfo info : entry.getValue()) {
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
     * Chooses the amount fix-up from the main bill type and applies it to both arrays, since both
     * come from the same query; other bill types are left untouched.
     */
    private void processBillAmtSingleSide(DynamicObject[] mains, DynamicObject[] assts, String settleRelation) {
        String entityName = mains[0].getDataEntityType().getName();
        if ("ap_finapbill".equals(entityName)) {
            processApBillAmt(mains);
            processApBillAmt(assts);
        } else if ("ar_finarbill".equals(entityName)) {
            processArBillAmt(mains);
            processArBillAmt(assts);
        }
    }

    /**
     * Lists the relations that can settle within one bill type. A null relation gives false.
     */
    private boolean isSettleSelf(String settleRelation) {
        return SettleRelationEnum.APSELF.getValue().equals(settleRelation)
                || SettleRelationEnum.PAYTRANS.getValue().equals(settleRelation)
                || SettleRelationEnum.ARSELF.getValue().equals(settleRelation)
                || SettleRelationEnum.ARTRANSFER.getValue().equals(settleRelation)
                || SettleRelationEnum.PAYSELF.getValue().equals(settleRelation)
                || SettleRelationEnum.RECSELF.getValue().equals(settleRelation);
    }

    /**
     * Collects the distinct bill ids across all groups of a row map; the group keys play no part.
     */
    private Set<Long> getBillIdSet(Map<String, List<EntryInfo>> billMap) {
        Set<Long> billIdSet = new HashSet<>(8);
        Iterator<Map.Entry<String, List<EntryInfo>>> it = billMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<EntryInfo>> next = it.next();
            String key = next.getKey();
            List<EntryInfo> value = next.getValue();
            for (EntryInfo entryInfo : value) {
                billIdSet.add(entryInfo.getId());
            }
        }
        return billIdSet;
    }

    /**
     * 检测并修复 ItemClassProp 匹配字段。
     *
     * 当方案配置中的 mainfield/asstfield 为 ItemClassProp 的子属性（如 xxx.number），
     * 而另一侧对应字段是 BasedataProp 时，preMatch 下字段类型不匹配。
     *
     * <p>本方法检测此类不匹配：
     * <ul>
     *   <li>若一侧是 ItemClassProp 子属性、另一侧是 BasedataProp -> 字段名统一改为 .id 子属性</li>
     *   <li>若无法安全修复（如 ItemClassProp + 非 Basedata 属性）-> 返回 false 表示应 fallback 到 postMatch</li>
     *   <li>若双侧均不是 ItemClassProp 非 .id 子属性 -> 无需修复</li>
     * </ul>
     *
     * @param fieldEntrys  方案匹配字段配置（会就地修改）
     * @param mainNumber   单据实体号
     * @param asstNumber   单据实体号
     * @param mainMatchFields 主表选择属性集合（会就地修改）
     * @param asstMatchFields 辅表选择属性集合（会就地修改）
     * @return true 表示修复完成或无需修复，可继续 preMatch；false 表示应 fallback 到 postMatch
     */
    private static boolean fixItemClassMatchFields(List<Map<String, Object>> fieldEntrys,
                                                    String mainNumber,
                                                    String asstNumber,
                                                    Set<String> mainMatchFields,
                                                    Set<String> asstMatchFields) {
        // Without match rows there is nothing to fix, and pre-match may continue.
        if (fieldEntrys == null || fieldEntrys.isEmpty()) {
            return true;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(mainNumber);
        MainEntityType asstEntityType = EntityMetadataCache.getDataEntityType(asstNumber);

        // Each row is checked on its own. The first row that cannot be fixed returns false, and
        // rows before it stay rewritten.
        for (Map<String, Object> entry : fieldEntrys) {
            String mainField = (String) entry.get("mainfield");
            String asstField = (String) entry.get("asstfield");

            boolean mainIsItemClassNonId = isItemClassWithNonIdSubProp(mainEntityType, mainField);
            boolean asstIsItemClassNonId = isItemClassWithNonIdSubProp(asstEntityType, asstField);
            // Rows where neither side is an ItemClass non-id sub-property are left exactly as
            // configured.
            if (!mainIsItemClassNonId && !asstIsItemClassNonId) {
                continue;
            }
            // 检测到不匹配：一侧是 ItemClassProp 子属性
            // 检查另一侧是否是 BasedataProp（安全可修复）
            if (mainIsItemClassNonId) {
                // When the main field is an ItemClass sub-property, the assistant field's base
                // property must be a BasedataProp. Otherwise pre-match is abandoned.
                String asstBaseField = getBaseFieldPath(asstField);
                IDataEntityProperty asstProp = findPropertyInEntity(asstEntityType, asstBaseField);
                if (!(asstProp instanceof BasedataProp)) {
                    logger.info("fixItemClassMatchFields: asst field [{}] is not BasedataProp, fallback to post-match", asstField);
                    return false;
                }
            }
            if (asstIsItemClassNonId) {
                String mainBaseField = getBaseFieldPath(mainField);
                IDataEntityProperty mainProp = findPropertyInEntity(mainEntityType, mainBaseField);
                if (!(mainProp instanceof BasedataProp)) {
                    logger.info("fixItemClassMatchFields: main field [{}] is not BasedataProp, fallback to post-match", mainField);
                    return false;
                }
            }
            // 安全修复：改为 .id 子属性
            String fixedMainField = fixFieldToId(mainField);
            String fixedAsstField = fixFieldToId(asstField);

            // 同步更新 mainMatchFields 和 asstMatchFields 中的字段名
            if (!mainField.equals(fixedMainField)) {
                // The selected-field sets are kept in step with the rewritten rows, so the queries
                // select the .id fields.
                mainMatchFields.remove(mainField);
                mainMatchFields.add(fixedMainField);
            }
            if (!asstField.equals(fixedAsstField)) {
                asstMatchFields.remove(asstField);
                asstMatchFields.add(fixedAsstField);
            }

            entry.put("mainfield", fixedMainField);
            entry.put("asstfield", fixedAsstField);
        }
        return true;
    }

    /**
     * 判断字段是否为 ItemClassProp 类型的子属性（非 .id 子属性）。
     * 例如 asstgrp.number、itemclass.name 返回 true；asstgrp.id、billstatus 返回 false。
     */
    private static boolean isItemClassWithNonIdSubProp(MainEntityType mainType, String fieldName) {
        // The property is looked up by everything before the last dot. For example,
        // entry.grp.number looks up entry.grp, which findPropertyInEntity resolves inside the
        // entry entity.
        if (fieldName == null || !fieldName.contains(".")) {
            return false;
        }
        int lastDot = fieldName.lastIndexOf('.');
        String subProp = fieldName.substring(lastDot + 1);
        if ("id".equals(subProp)) {
            return false;
        }
        String baseFieldPath = fieldName.substring(0, lastDot);
        IDataEntityProperty prop = findPropertyInEntity(mainType, baseFieldPath);
        return prop instanceof ItemClassProp;
    }

    /**
     * 将字段名末尾的子属性替换为 .id。
     * 例如 asstgrp.number -> asstgrp.id；billstatus -> billstatus（无子属性，不修改）。
     */
    private static String fixFieldToId(String fieldName) {
        if (fieldName == null || !fieldName.contains(".")) {
            return fieldName;
        }
        int lastDot = fieldName.lastIndexOf('.');
        // Only the last segment is replaced; for example, a.b.c becomes a.b.id.
        return fieldName.substring(0, lastDot) + ".id";
    }

    /**
     * 获取字段的基础路径（去掉末尾子属性）。
     * 例如 billstatus.name -> billstatus；billstatus -> billstatus。
     */
    private static String getBaseFieldPath(String fieldName) {
        if (fieldName == null || !fieldName.contains(".")) {
            return fieldName;
        }
        int lastDot = fieldName.lastIndexOf('.');
        // Only the last segment is removed; for example, a.b.c becomes a.b.
        return fieldName.substring(0, lastDot);
    }

    /**
     * 在主实体或其子实体中查找字段属性。
     * 支持格式：field 或 entryEntity.field。
     *
     * @param mainType       主实体类型
     * @param baseFieldName  字段名（可能含 . 分隔符）
     * @return 找到的属性，未找到返回 null
     */
    private static IDataEntityProperty findPropertyInEntity(MainEntityType mainType, String baseFieldName) {
        if (baseFieldName == null) {
            return null;
        }
        int dotIndex = baseFieldName.indexOf('.');
        // A leading segment is taken as an entry entity name and the rest as its property. An
        // unknown entry entity returns null, with no header lookup; a name starting with a dot
        // falls through to the plain lookup.
        if (dotIndex > 0) {
            String entryEntityName = baseFieldName.substring(0, dotIndex);
            String propName = baseFieldName.substring(dotIndex + 1);
            EntityType entryType = mainType.getAllEntities().get(entryEntityName);
            if (entryType != null) {
                return entryType.findProperty(propName);
            }
            return null;
        }
        // 主实体属性
        IDataEntityProperty prop = mainType.findProperty(baseFieldName);
        // A plain name is looked up on the header first.
        if (prop != null) {
            return prop;
        }
        // 在子实体中查找
        for (EntityType subType : mainType.getAllEntities().values()) {
            // If the header lacks the property, the first entity in getAllEntities order that has
            // it wins.
            prop = subType.findProperty(baseFieldName);
            if (prop != null) {
                return prop;
            }
        }
        return null;
    }

}
