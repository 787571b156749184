/*
 * Manually pushes selected settle records to the tenants they belong to. executeManualSync runs
 * the checks in a fixed order: environment, filtering, then entity whitelist. It then groups the
 * surviving records by tenant. For each tenant group, doSyncByTenants first looks up the
 * source-system bill and entry ids of every main and assist entry. It then posts one sync request
 * per record, each in its own transaction, and records a success or fail detail. All state lives
 * in locals and the passed-in result, so the single shared instance can serve any caller.
 */
package kd.fi.arapcommon.ct.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.ct.api.ApiErrorCode;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.helper.CtEntityWhitelistValidator;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;
import kd.fi.arapcommon.ct.param.CtSettleSyncApiEntryParam;
import kd.fi.arapcommon.ct.param.CtSettleSyncApiParam;
import kd.fi.arapcommon.ct.param.ManualSyncResult;
import kd.fi.arapcommon.ct.param.SyncDetailResult;
import kd.fi.arapcommon.ct.param.TenantParam;
import kd.fi.arapcommon.tx.TXMocker;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 结算记录跨租户手工同步服务。
 */
public class CtSettleRecordManualSyncService {

    private static final Log logger = LogFactory.getLog(CtSettleRecordManualSyncService.class);

    private static final CtSettleRecordManualSyncService INSTANCE = new CtSettleRecordManualSyncService();

    public static CtSettleRecordManualSyncService getInstance() {
        return INSTANCE;
    }

    /**
     * 手工触发时调用，执行环境判断 + 结算记录过滤 + 公共开放信任等完整校验。
     */
    public ManualSyncResult executeManualSync(String settlerecordEntity,
                                               DynamicObject[] settleRecords) {
        // Passes false, so this overload always runs the environment check.
        return executeManualSync(settlerecordEntity, settleRecords, false);
    }

    /**
     * 手工触发时调用，执行环境判断 + 结算记录过滤 + 公共开放信任等完整校验。
     * @param skipEnvCheck true=跳过环境判断（CT环境+主租户校验），由调用方预先完成校验
     */
    public ManualSyncResult executeManualSync(String settlerecordEntity,
                                               DynamicObject[] settleRecords,
                                               boolean skipEnvCheck) {
        // 1. 构建初始结果
        ManualSyncResult result = new ManualSyncResult();
        // Counts every input record, including those filtered out later. A null array fails here.
        result.setTotalCount(settleRecords.length);

        // 2. 环境判断
        if (!skipEnvCheck && (!CtBotpHelper.isCt() || !CtBotpHelper.isGroupTenant())) {
            logger.info("executeManualSync: not cross-tenant environment or not group tenant, skip");
            result.setMessage(ResManager.loadKDString(
                    "当前环境不支持跨租户同步，请检查：1)是否启用多租户 2)是否为主租户",
                    "CtSettleRecordManualSyncService_0", "fi-arapcommon"));
            return result;
        }

        // 3. 结算记录过滤
        List<DynamicObject> filterBills = filterSettleRecords(settleRecords);
        // An empty selection, or one where every record is filtered out, returns a message instead
        // of failing.
        if (filterBills.isEmpty()) {
            result.setMessage(ResManager.loadKDString(
                    "无符合条件的结算记录，自动结算和红冲生成的结算记录不支持跨租户协同。",
                    "CtSettleRecordManualSyncService_2", "fi-arapcommon"));
            return result;
        }

        // 4. 公共开放信任校验
        if (!CtEntityWhitelistValidator.validateSettleRecordEntity(settlerecordEntity)) {
            throw new KDBizException(ApiErrorCode.CT_SETTLERECORD_WHITELIST_DENIED.getErrorMsg());
        }

        // 5. 调用核心同步
        List<TenantParam> tenantParams = CtBotpHelper.getCtsyTenantByBills(filterBills, "org");
        return doSyncByTenants(settlerecordEntity, tenantParams, result);
    }

    /**
     * 核心同步：按租户分组，逐条同步结算记录。
     */
    private ManualSyncResult doSyncByTenants(String settlerecordEntity,
                                              List<TenantParam> tenantParams,
                                              ManualSyncResult result) {

        // The maps and id lists are rebuilt for each tenant group, so lookups never cross tenants.
        for (TenantParam tenantParam : tenantParams) {
            CtsyTenant tenant = tenantParam.getTenant();
            List<DynamicObject> bills = tenantParam.getBills();

            // 构建分录id与源系统id的映射及单据id、分录id列表
            // 兼容普通结算分录和服务费分录
            Map<Long, Long> entryIdAndSrcSysId = new HashMap<>(8);
            Map<Long, Long> entryIdAndSrcSysEntryId = new HashMap<>(8);
            List<Long> mainBillIds = new ArrayList<>(8);
            List<Long> mainBillEntryIds = new ArrayList<>(8);
            List<Long> assBillIds = new ArrayList<>(8);
            List<Long> assBillEntryIds = new ArrayList<>(8);
            String mainEntity = null;
            String assEntity = null;
            // The entities are read only from the record that first sets mainEntity and the entry
            // that first sets assEntity. The settle-entry modes are gathered from every record and
            // entry of the group.
            Set<Integer> settleEntrySet = new HashSet<>(2);
            for (DynamicObject bill : bills) {
                // 主方单据id和分录id
                mainBillIds.add(bill.getLong("mainbillid"));
                mainBillEntryIds.add(bill.getLong("mainbillentryid"));
                if (mainEntity == null){
                    mainEntity = bill.getString("billentity");
                }
                settleEntrySet.add(bill.getInt("settleentry"));

                // 辅方单据id和分录id
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    assBillIds.add(entry.getLong("billid"));
                    assBillEntryIds.add(entry.getLong("billentryid"));
                    if (assEntity == null){
                        assEntity = entry.getString("e_billentity");
                    }
                    settleEntrySet.add(entry.getInt("e_settleentry"));
                }
            }
            // When both sides use the same entity, the assist ids are merged into the main lists
            // so that one query covers both. For example, main ids [1] and assist ids [2, 3]
            // become [1, 2, 3].
            boolean isSameEntity = mainEntity != null && mainEntity.equals(assEntity);// 主辅实体一样则无需单独查询辅方实体
            if (isSameEntity) {
                mainBillIds.addAll(assBillIds);
                mainBillEntryIds.addAll(assBillEntryIds);
            }
            // Entities whose key starts with "cas" get no lookup. Their entries then have no
            // source ids in the maps.
            if (mainEntity != null && !mainEntity.startsWith("cas") && !mainBillIds.isEmpty()) {// 查主方实体
                buildEntryIdAndSrcIdMap(mainEntity, mainBillIds, mainBillEntryIds, entryIdAndSrcSysId, entryIdAndSrcSysEntryId, settleEntrySet);
            }
            // With the ids already merged, a same-entity group is queried only once.
            if (!isSameEntity) {// 辅方实体和主方不一致,才走这里查
                if (assEntity != null && !assEntity.startsWith("cas") && !assBillIds.isEmpty()) {
                    buildEntryIdAndSrcIdMap(assEntity, assBillIds, assBillEntryIds, entryIdAndSrcSysId, entryIdAndSrcSysEntryId, settleEntrySet);
                }
            }
            logger.info("CtSettleRecordManualSyncService entryIdAndSrcSysId size: " + entryIdAndSrcSysId.size() + ", entryIdAndSrcSysEntryId size: " + entryIdAndSrcSysEntryId.size());

            // Second pass: one request per record, built against the maps filled above.
            for (DynamicObject bill : bills) {
                // 构建重做参数
                CtSettleSyncApiParam param = buildSingleSyncParam(bill, settlerecordEntity, entryIdAndSrcSysId, entryIdAndSrcSysEntryId);
                // TX事务，同步失败回滚
                SyncDetailResult detail = new SyncDetailResult();
                detail.setSettleRecordId(bill.getLong("id"));
                detail.setSettleSeq(bill.getString("settleseq"));
                detail.setBillNo(bill.getString("billno"));

                try {
                    // A new transaction per record, named after the record id, limits a rollback
                    // to that record's work.
                    try (TXHandle tx = TXMocker.requiresNew("ctManualSync_" + bill.getLong("id"))) {
                        try {
                            // 构造请求参数
                            Map<String, Object> apiParam = new HashMap<>(8);
                            // Each request carries a single-element list. The serialize and
                            // deserialize round trip posts a plain JSON-shaped map instead of the
                            // param object.
                            apiParam.put("settleParamList", Collections.singletonList(param));
                            String body = SerializationUtils.toJsonString(apiParam);
                            CtBotpHelper.doPostWebApi(tenant, ApiUrlEnum.CTSETTLESYNC.getValue(), SerializationUtils.fromJsonString(body, Map.class));
                            detail.setStatus("success");
                        } catch (Exception e) {
                            // 同步失败，回滚并记录失败明细
                            tx.markRollback();
                            detail.setStatus("fail");
                            detail.setFailReason(e.getMessage());
                            logger.info("CtSettleRecordManualSyncService sync failed for id: " + bill.getLong("id") + ", reason: " + e.getMessage());
                            logger.error("CtSettleRecordManualSyncService sync exception stack", e);
                        }
                    }
                } catch (Exception e) {
                    detail.setStatus("fail");
                    detail.setFailReason(e.getMessage());
                    logger.error("CtSettleRecordManualSyncService TX exception stack", e);
                }
                // 将此条明细加入结果
                result.addDetail(detail);
            }
        }
        // 汇总后返回
        return result;
    }

    /**
     * 从结算记录数组中过滤掉不适合同步的记录：
     * <ul>
     *   <li>关联方式=recself 且 结算类型=auto → 跳过</li>
     *   <li>autosettletype=1 → 自动结算，跳过</li>
     *   <li>iswrittenoff=true → 红冲记录，跳过</li>
     * </ul>
     */
    private List<DynamicObject> filterSettleRecords(DynamicObject[] settleRecords) {
        List<DynamicObject> filterBills = new ArrayList<>(8);
        for (DynamicObject entity : settleRecords) {
            // Both conditions must hold. A recself record with any other settle type passes this
            // check.
            if ("recself".equals(entity.getString("settlerelation")) && "auto".equals(entity.getString("settletype"))) {
                logger.info("filterSettleRecords: skip recself+auto, id=" + entity.getPkValue());
                continue;
            }
            // Written-off records and records with autosettletype "1" are dropped without logging.
            if (entity.getBoolean("iswrittenoff") || "1".equals(entity.getString("autosettletype"))) {
                continue;
            }
            filterBills.add(entity);
        }
        return filterBills;
    }

    /**
     * 构建单次同步数据参数
     *
     * @param bill                   单次同步数据
     * @param settlerecordEntity     结算记录实体
     * @param entryIdAndSrcSysId     分录id和源系统单据id对应关系map
     * @param entryIdAndSrcSysEntryId 分录id和源系统分录id对应关系map
     */
    public CtSettleSyncApiParam buildSingleSyncParam(DynamicObject bill,
                                                     String settlerecordEntity,
                                                     Map<Long, Long> entryIdAndSrcSysId,
                                                     Map<Long, Long> entryIdAndSrcSysEntryId) {

        // 构造参数
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
        CtSettleSyncApiParam param = new CtSettleSyncApiParam();
        param.setSettlerecordEntity(settlerecordEntity);
        param.setSrcSettleRecordId(bill.getLong("id"));
        param.setSettleType(bill.getString("settletype"));
        param.setSettleRelation(bill.getString("settlerelation"));
        param.setSettleDate(bill.getDate("settledate"));

        // Different-currency settlement is set only when entries exist. It compares the main
        // currency with the first entry's currency. An entry without a currency falls back to the
        // main one, giving false. For example, main currency 10 and entry currency 20 gives true.
        if (!entries.isEmpty()) {
            DynamicObject firstEntry = entries.get(0);
            long mainCurrencyId = bill.getLong("maincurrency.id");
            long entryCurrencyId = firstEntry.getDynamicObject("currency") != null
                    ? firstEntry.getLong("currency.id")
                    : mainCurrencyId;
            param.setDiffCurrencySettle(mainCurrencyId != entryCurrencyId);
        }

        // 主方单据信息
        param.setOrgId(bill.getLong("org.id"));
        param.setEntity(bill.getString("billentity"));
        param.setBillId(bill.getLong("mainbillid"));
        param.setBillEntryId(bill.getLong("mainbillentryid"));

        // 主方单据对应源头系统单据信息
        Long srcSysId = entryIdAndSrcSysId.get(bill.getLong("mainbillentryid"));
        if (srcSysId != null){
            param.setSyncSysBillId(srcSysId);
        }

        Long srcSysEntryId = entryIdAndSrcSysEntryId.get(bill.getLong("mainbillentryid"));
        if (srcSysEntryId != null){
            param.setSyncSysBillEntryId(srcSysEntryId);
        }

        param.setSettleAmt(bill.getBigDecimal("totalsettleamt"));

        // 辅方单据信息（多条分录）
        List<CtSettleSyncApiEntryParam> asstParams = new ArrayList<>(8);
        // Builds one assist param per entry, looked up in the same maps by billentryid.
        for (DynamicObject entry : entries) {
            CtSettleSyncApiEntryParam entryParam = new CtSettleSyncApiEntryParam();
            entryParam.setEntity(entry.getString("e_billentity"));
            entryParam.setBillId(entry.getLong("billid"));
            entryParam.setBillEntryId(entry.getLong("billentryid"));

            // 辅方单据对应源头系统单据信息
            Long mainSrcSysId = entryIdAndSrcSysId.get(entry.getLong("billentryid"));
            if (mainSrcSysId != null){
                entryParam.setSyncSysBillId(mainSrcSysId);
            }

            Long mainSrcSysEntryId = entryIdAndSrcSysEntryId.get(entry.getLong("billentryid"));
            if (mainSrcSysEntryId != null){
                entryParam.setSyncSysBillEntryId(mainSrcSysEntryId);
            }

            entryParam.setSettleAmt(entry.getBigDecimal("settleamt"));

            asstParams.add(entryParam);
        }
        param.setAsstParam(asstParams);
        return param;
    }

    /**
     * 根据单据实体和单据体，构建分录id和源系统单据id对应关系map（根据结算分录分别处理）
     * @param entity               界面登记的单据实体标识
     * @param billIds              结算记录的单据id列表
     * @param billEntryIds         结算记录的分录id列表
     * @param entryIdAndSrcSysId   分录id和源系统单据id对应关系map
     * @param entryIdAndSrcSysEntryId  分录id和源系统分录id对应关系map
     * @param settleEntrySet       结算分录模式集合
     */
    public void buildEntryIdAndSrcIdMap(String entity, List<Long> billIds, List<Long> billEntryIds,
                                           Map<Long, Long> entryIdAndSrcSysId, Map<Long, Long> entryIdAndSrcSysEntryId,
                                           Set<Integer> settleEntrySet) {
        // 1）普通结算分录模式构建
        if (settleEntrySet.contains(1)){
            buildEntryIdAndSrcIdMapBySettleEntry(entity, billIds, billEntryIds, entryIdAndSrcSysId, entryIdAndSrcSysEntryId, 1);
        }
        // 2）服务费分录模式构建
        if (settleEntrySet.contains(2)){
            buildEntryIdAndSrcIdMapBySettleEntry(entity, billIds, billEntryIds, entryIdAndSrcSysId, entryIdAndSrcSysEntryId, 2);
        }
    }

    /**
     * 按结算分录模式获取单据的 entryKey，然后调用 queryBill 查询数据并构建映射
     */
    protected void buildEntryIdAndSrcIdMapBySettleEntry(String entity, List<Long> billIds, List<Long> billEntryIds,
                                                     Map<Long, Long> entryIdAndSrcSysId, Map<Long, Long> entryIdAndSrcSysEntryId, int settleEntry) {
        // The entry key and selectors depend on the mode, so each mode needs its own query.
        String entryKey = getEntryKeyBySettleModel(entity, settleEntry);
        DynamicObjectCollection datas = queryBill(entity, billIds, billEntryIds, entryKey, settleEntry);
        for (DynamicObject data : datas) {
            String srcSysId;
            String srcSysEntryId;
            // Mode 2 reads the p_ source fields; every other mode reads the e_ fields.
            if (settleEntry == 2){
                srcSysId = data.getString(entryKey + ".p_srcsysbillid");
                srcSysEntryId = data.getString(entryKey  + ".p_srcsysbillentryid");
            } else {
                srcSysId = data.getString(entryKey + ".e_srcsysbillid");
                srcSysEntryId = data.getString(entryKey  + ".e_srcsysbillentryid");
            }
            Long entryId = data.getLong(entryKey + ".id");
            // Empty source ids are skipped. Non-numeric text makes Long.parseLong throw.
            if (StringUtils.isNotEmpty(srcSysId)) {
                entryIdAndSrcSysId.put(entryId, Long.parseLong(srcSysId));
            }
            if (StringUtils.isNotEmpty(srcSysEntryId)) {
                entryIdAndSrcSysEntryId.put(entryId, Long.parseLong(srcSysEntryId));
            }
        }
    }

    /**
     * 根据单据实体和结算分录模式获取分录主键key
     */
    protected String getEntryKeyBySettleModel(String entity, int settleEntry) {
        // 服务费模式 单独判断
        if (settleEntry == 2 && ("ap_finapbill".equals(entity) || "ar_finarbill".equals(entity))) {
            return "planentity";
        }
        if ("ap_finapbill".equals(entity)) {
            return "detailentry";
        }
        return "entry";
    }

    /**
     * 构建查询条件并查询单据，返回查询结果
     */
    protected DynamicObjectCollection queryBill(String entity, List<Long> billIds, List<Long> entryIds, String entryKey,
                                                        int settleEntry) {
        // Both bill ids and entry ids are filtered. Each returned row is one matching entry
        // flattened with its bill id.
        QFilter filter = new QFilter("id", "in", billIds);
        filter.and(entryKey, "in", entryIds);
        String selectors = getSelectors(entity, entryKey, settleEntry);
        return QueryServiceHelper.query(entity, selectors, filter.toArray());
    }

    /**
     * 构建selectors
     * @param mainEntity 单据实体
     * @param entryKey  分录主键
     * @param settleEntry 结算分录模式
     */
    protected String getSelectors(String mainEntity, String entryKey, int settleEntry) {
        List<String> selectors = new ArrayList<>(8);
        selectors.add("id");
        selectors.add(entryKey + ".id");
        // cas 实体查询 e_transbillid / e_transentryid
        if (mainEntity.startsWith("cas")) {
            selectors.add(entryKey + ".e_transbillid");
            selectors.add(entryKey + ".e_transentryid");
        } else {
            // 1-普通结算模式；2-服务费结算模式
            if (settleEntry == 2) {
                selectors.add(entryKey + ".p_srcsysbillid");
                selectors.add(entryKey + ".p_srcsysbillentryid");
            } else {
                selectors.add(entryKey + ".e_srcsysbillid");
                selectors.add(entryKey + ".e_srcsysbillentryid");
            }
        }
        // For example, ar_finarbill with entry key entry in mode 1 gives
        // "id,entry.id,entry.e_srcsysbillid,entry.e_srcsysbillentryid".
        return String.join(",", selectors);
    }
}
