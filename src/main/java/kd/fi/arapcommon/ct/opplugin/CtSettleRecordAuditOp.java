/*
 * After an audit's transaction ends, pushes settle records to their collaboration tenants, but
 * only in a collaboration group tenant that passes the gray-license check. endOperationTransaction
 * keeps the eligible records and groups them by the tenant of their "org". It collects the main
 * and associated bill ids and entry ids. It fills two maps, keyed by bill entry id, with
 * source-system bill and entry ids through buildEntryIdAndSrcIdMap,
 * buildEntryIdAndSrcIdMapBySettleEntry, getEntryKeyBySettleModel, queryBill and getSelectors. Both
 * passes of the build loop read those maps. Finally it registers one compensating-transaction call
 * per tenant, passing a lock list of every collected id.
 */
package kd.fi.arapcommon.ct.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.helper.CtHelper;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;
import kd.fi.arapcommon.ct.param.CtSettleSyncApiEntryParam;
import kd.fi.arapcommon.ct.param.CtSettleSyncApiParam;
import kd.fi.arapcommon.ct.param.TenantParam;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 结算记录 \ 结算记录查询 审核时同步集团结算记录到协同租户
 */
public class CtSettleRecordAuditOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CtSettleRecordAuditOp.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Declares every header and entry field that endOperationTransaction reads so that the
        // loaded data entities carry them; a field read later but not added here would not be
        // loaded.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("settletype");
        fieldKeys.add("autosettletype");
        fieldKeys.add("settlerelation");
        fieldKeys.add("settledate");
        fieldKeys.add("maincurrency");
        fieldKeys.add("currency");
        fieldKeys.add("org");

        fieldKeys.add("billentity");
        fieldKeys.add("mainbillid");
        fieldKeys.add("mainbillentryid");
        fieldKeys.add("totalsettleamt");
        fieldKeys.add("e_billentity");
        fieldKeys.add("settleamt");
        fieldKeys.add("billid");
        fieldKeys.add("billentryid");
        fieldKeys.add("iswrittenoff");

        fieldKeys.add("id");
        fieldKeys.add("entry");
        fieldKeys.add("entry.id");

        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("e_corebillno");
        fieldKeys.add("settleentry");
        fieldKeys.add("entry.e_settleentry");

    }
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        // Each of the three gates returns before any work, so a failure in any of them means no
        // sync call is made.
        if (!CtBotpHelper.isCt()) {
            // 非协同直接返回
            return;
        }
        if (!CtBotpHelper.isGroupTenant()) {
            // 非集团租户直接返回
            return;
        }
        if (!CtHelper.checkGrayLicense()) {
            // 非灰度客户不处理
            return;
        }
        List<DynamicObject> filterBills = new ArrayList<>(8);
        for (DynamicObject entity : entities) {
            // 结算方-自动，忽略
            if ("recself".equals(entity.getString("settlerelation")) && "auto".equals(entity.getString("settletype"))) {
                logger.info("recself-auto:" + entity.getPkValue());
                continue;
            }
            // 未核销并且不为自动核销
            if (entity.getBoolean("iswrittenoff") || "1".equals(entity.getString("autosettletype"))) {
                continue;
            }
            filterBills.add(entity);
        }
        if (filterBills.isEmpty()) {
            return;
        }
        List<Object> lockIds = new ArrayList<>(8);
        // 按结算组织所属协同租户分组调用集团接口
        List<TenantParam> ctsyTenantByBills = CtBotpHelper.getCtsyTenantByBills(filterBills, "org");
        List<Long> settleRecordIds = new ArrayList<>(8);
        List<Long> mainBillIds = new ArrayList<>(8);
        List<Long> mainBillEntryIds = new ArrayList<>(8);
        List<Long> assBillIds = new ArrayList<>(8);
        List<Long> assBillEntryIds = new ArrayList<>(8);
        String mainEntity = null;
        String assEntity = null;
        // 收集单据id、分录id及结算分录类型
        Set<Integer> settleEntrySet = new HashSet<>(2);
        for (TenantParam ctsyTenantByBill : ctsyTenantByBills) {
            List<DynamicObject> bills = ctsyTenantByBill.getBills();
            for (DynamicObject bill : bills) {
                // 单据id
                settleRecordIds.add(bill.getLong("id"));
                mainBillIds.add(bill.getLong("mainbillid"));
                mainBillEntryIds.add(bill.getLong("mainbillentryid"));
                if (mainEntity == null) {
                    mainEntity = bill.getString("billentity");
                }
                settleEntrySet.add(bill.getInt("settleentry"));
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    assBillIds.add(entry.getLong("billid"));
                    assBillEntryIds.add(entry.getLong("billentryid"));
                    if (assEntity == null) {
                        assEntity = entry.getString("e_billentity");
                    }
                    settleEntrySet.add(entry.getInt("e_settleentry"));
                }
            }
        }
        // Stops with no sync when no entity name was found or any id list is empty, for example
        // when no filtered bill has any entry rows.
        if ((mainEntity == null || assEntity == null) || (mainBillIds.isEmpty() || mainBillEntryIds.isEmpty() || assBillIds.isEmpty() || assBillEntryIds.isEmpty())) {
            return ;
        }
        // When main and associated bills share one entity, their ids are merged so that a single
        // lookup covers both. assBillIds is still added to lockIds below, so ids can appear twice
        // in the lock list.
        boolean isSameEntity = mainEntity.equals(assEntity);
        if (isSameEntity) {
            mainBillIds.addAll(assBillIds);
            mainBillEntryIds.addAll(assBillEntryIds);
        }
        // The lock list covers main bills, associated bills and the settle records themselves,
        // across all tenants together.
        lockIds.addAll(mainBillIds);
        lockIds.addAll(assBillIds);
        lockIds.addAll(settleRecordIds);
        // 分录id与源系统单据id、源系统分录id的对应关系
        Map<Long, Long> entryIdAndSrcSysId = new HashMap<>(8);
        Map<Long, Long> entryIdAndSrcSysEntryId = new HashMap<>(8);
        logger.info("CtSettleRecordAuditOp settleEntrySet: " + settleEntrySet + ", mainEntity: " + mainEntity +
            ", assEntity: " + assEntity);
        // Entities whose name starts with "cas" get no lookup, so their params are sent without
        // sync-system ids.
        if (!mainEntity.startsWith("cas")) {
            buildEntryIdAndSrcIdMap(mainEntity, mainBillIds, mainBillEntryIds, entryIdAndSrcSysId,
                entryIdAndSrcSysEntryId, settleEntrySet);
        }
        // When the entities match, the second lookup is skipped because the merged lists were
        // already queried.
        if (!isSameEntity && !assEntity.startsWith("cas")) {
            buildEntryIdAndSrcIdMap(assEntity, assBillIds, assBillEntryIds, entryIdAndSrcSysId,
                entryIdAndSrcSysEntryId, settleEntrySet);
        }
        logger.info("CtSettleRecordAuditOp entryIdAndSrcSysId size: " + entryIdAndSrcSysId.size() +
            ", entryIdAndSrcSysEntryId size: " + entryIdAndSrcSysEntryId.size());
        // 构造接口参数
        for (TenantParam ctsyTenantByBill : ctsyTenantByBills) {
            List<DynamicObject> bills = ctsyTenantByBill.getBills();
            List<CtSettleSyncApiParam> syncParams = new ArrayList<>(8);
            for (DynamicObject bill : bills) {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                CtSettleSyncApiParam param = new CtSettleSyncApiParam();
                // billEntityType is the entity type of the running operation; its name tells the
                // receiving side which settle record form produced the data.
                param.setSettlerecordEntity(billEntityType.getName());
                param.setSrcSettleRecordId(bill.getLong("id"));
                param.setSettleType(bill.getString("settletype"));
                param.setSettleRelation(bill.getString("settlerelation"));
                param.setSettleDate(bill.getDate("settledate"));
                // Compares the header main currency only with the first entry's currency, so
                // entries must be non-empty here; for example main currency 1 and entry currency 2
                // give true.
                param.setDiffCurrencySettle(bill.getLong("maincurrency.id") != entries.get(0).getLong("currency.id"));
                param.setOrgId(bill.getLong("org.id"));

                param.setEntity(bill.getString("billentity"));
                param.setBillId(bill.getLong("mainbillid"));
                param.setBillEntryId(bill.getLong("mainbillentryid"));
                // A missing map key leaves the sync-system id unset instead of setting null.
                Long srcSysId = entryIdAndSrcSysId.get(bill.getLong("mainbillentryid"));
                if (srcSysId != null) {
                    param.setSyncSysBillId(srcSysId);
                }
                Long srcSysEntryId = entryIdAndSrcSysEntryId.get(bill.getLong("mainbillentryid"));
                if (srcSysEntryId != null) {
                    param.setSyncSysBillEntryId(srcSysEntryId);
                }
                param.setSettleAmt(bill.getBigDecimal("totalsettleamt"));
                List<CtSettleSyncApiEntryParam> asstParams = new ArrayList<>(8);
                for (DynamicObject entry : entries) {

                    CtSettleSyncApiEntryParam entryParam = new CtSettleSyncApiEntryParam();
                    entryParam.setEntity(entry.getString("e_billentity"));
                    entryParam.setBillId(entry.getLong("billid"));
                    entryParam.setBillEntryId(entry.getLong("billentryid"));
                    // The same two maps serve the associated entries, because both lookups wrote
                    // into them by entry id.
                    Long mainSrcSysId = entryIdAndSrcSysId.get(entry.getLong("billentryid"));
                    if (mainSrcSysId != null) {
                        entryParam.setSyncSysBillId(mainSrcSysId);
                    }
                    Long mainSrcSysEntryId = entryIdAndSrcSysEntryId.get(entry.getLong("billentryid"));
                    if (mainSrcSysEntryId != null) {
                        entryParam.setSyncSysBillEntryId(mainSrcSysEntryId);
                    }
                    entryParam.setSettleAmt(entry.getBigDecimal("settleamt"));
                    asstParams.add(entryParam);
                }
                param.setAsstParam(asstParams);
                syncParams.add(param);
            }

            CtsyTenant tenant = ctsyTenantByBill.getTenant();

            logger.info("CtSettleRecordAuditOp call settleSync api, tenantCode: " + tenant.getTenantId() + ", accountId: " + tenant.getAccountId() +
                ", syncParams size: " + syncParams.size());
            logger.info("CtSettleRecordAuditOp syncParams: " + syncParams);
            // The common parameter carries the tenant code, account id and API URL, plus the
            // parameter list under "settleParamList" inside "jsonParam".
            CommonParam ecParam = new CommonParam();
            ecParam.put("tenantCode", tenant.getTenantId());
            ecParam.put("accountId", tenant.getAccountId());
            ecParam.put("apiUrl", ApiUrlEnum.CTSETTLESYNC.getValue());
            // 通过补偿事务服务调用协同结算同步接口
            Map<String, Object> param = new HashMap<>(8);
            param.put("settleParamList", syncParams);
            ecParam.put("jsonParam", param);
            // Registers one compensating-transaction call for this tenant; every tenant's call
            // receives the same full lockIds list.
            ECServiceHelper.beginAndRegisterWithBusInfo("arap_ctsyncop", "", "fi", "ap","CtSyncDoOperationECService", ecParam, "", lockIds);
        }

    }

    /**
     *
     * @param entity 结算系统单据实体
     * @param billIds 结算系统单据id列表
     * @param billEntryIds 结算系统单据分录id列表
     * @param entryIdAndSrcSysId 单据分录id与源单id对应列表(返回)
     * @param entryIdAndSrcSysEntryId 单据分录id与源单分录id对应列表(返回)
     * @param settleEntrySet 结算分录类型集合
     */
    protected void buildEntryIdAndSrcIdMap(String entity, List<Long> billIds, List<Long> billEntryIds,
        Map<Long, Long> entryIdAndSrcSysId, Map<Long, Long> entryIdAndSrcSysEntryId, Set<Integer> settleEntrySet) {
        // Runs one query per settle entry type found, and only for 1 and 2. When both are present,
        // both write into the shared maps, and a later put for the same entry id replaces the
        // earlier one.
        if (settleEntrySet.contains(1)) {
            buildEntryIdAndSrcIdMapBySettleEntry(entity, billIds, billEntryIds, entryIdAndSrcSysId,
                entryIdAndSrcSysEntryId, 1);
        }
        if (settleEntrySet.contains(2)) {
            buildEntryIdAndSrcIdMapBySettleEntry(entity, billIds, billEntryIds, entryIdAndSrcSysId,
                entryIdAndSrcSysEntryId, 2);
        }
    }

    protected void buildEntryIdAndSrcIdMapBySettleEntry(String entity, List<Long> billIds, List<Long> billEntryIds,
        Map<Long, Long> entryIdAndSrcSysId, Map<Long, Long> entryIdAndSrcSysEntryId,int settleEntry) {
        // 获取分录entry
        String entryKey = getEntryKeyBySettleModel(entity, settleEntry);

        DynamicObjectCollection datas = queryBill(entity, billIds, billEntryIds, entryKey, settleEntry);
        for (DynamicObject data : datas) {
            String srcSysId;
            String srcSysEntryId;
            // 结算分录类型为2时取计划行的源系统字段
            if (settleEntry == 2) {
                srcSysId = data.getString(entryKey + ".p_srcsysbillid");
                srcSysEntryId = data.getString(entryKey + ".p_srcsysbillentryid");
            }else{
                srcSysId = data.getString(entryKey + ".e_srcsysbillid");
                srcSysEntryId = data.getString(entryKey + ".e_srcsysbillentryid");
            }
            // Only non-empty strings are stored; a non-numeric value makes Long.parseLong throw
            // NumberFormatException and ends the operation.
            Long entryId = data.getLong(entryKey + ".id");
            if (StringUtils.isNotEmpty(srcSysId)) {
                entryIdAndSrcSysId.put(entryId, Long.parseLong(srcSysId));
            }
            if (StringUtils.isNotEmpty(srcSysEntryId)) {
                entryIdAndSrcSysEntryId.put(entryId, Long.parseLong(srcSysEntryId));
            }
        }
    }

    protected String getEntryKeyBySettleModel(String entity, int settleEntry) {
        // Type 2 on ap_finapbill or ar_finarbill reads the plan entry. Otherwise ap_finapbill
        // reads detailentry and everything else reads entry. For example ("ar_finarbill", 1) gives
        // "entry" and ("ap_finapbill", 2) gives "planentity".
        if (settleEntry == 2 && ("ap_finapbill".equals(entity) || "ar_finarbill".equals(entity))) {
            return "planentity";
        }
        if ("ap_finapbill".equals(entity)) {
            return "detailentry";
        }
        return "entry";
    }

    protected DynamicObjectCollection queryBill(String entity, List<Long> billIds, List<Long> entryIds,
        String entryKey, int settleEntry) {
        // Restricts rows to the given header ids and to entry rows whose id is in entryIds, giving
        // one row per matching entry.
        QFilter filter = new QFilter("id", "in", billIds);
        filter.and(entryKey, "in", entryIds);
        String selectors = getSelectors(entity, entryKey, settleEntry);
        return QueryServiceHelper.query(entity, selectors, filter.toArray());
    }

    protected String getSelectors(String mainEntity,
        String entryKey, int settleEntry) {
        List<String> selectors = new ArrayList<>(8);
        selectors.add("id");
        selectors.add(entryKey + ".id");
        // For example ("ap_finapbill", "detailentry", 1) yields
        // "id,detailentry.id,detailentry.e_srcsysbillid,detailentry.e_srcsysbillentryid". The
        // "cas" branch selects transfer ids instead.
        if (mainEntity.startsWith("cas")) {
            selectors.add(entryKey + ".e_transbillid");
            selectors.add(entryKey + ".e_transentryid");
        }else if (settleEntry == 2) {
            selectors.add(entryKey + ".p_srcsysbillid");
            selectors.add(entryKey + ".p_srcsysbillentryid");
        }else{
            selectors.add(entryKey + ".e_srcsysbillid");
            selectors.add(entryKey + ".e_srcsysbillentryid");
        }
        return String.join(",", selectors);
    }

}
