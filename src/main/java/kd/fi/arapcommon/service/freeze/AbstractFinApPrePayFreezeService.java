package kd.fi.arapcommon.service.freeze;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.api.freeze.FinApBillFreezeService;
import kd.fi.arapcommon.api.freeze.IFreezeService;
import kd.fi.arapcommon.api.param.FreezeParam;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.freeze.vo.CoreBilVo;
import kd.fi.arapcommon.service.freeze.vo.CoreBillPayDimVo;
import kd.fi.arapcommon.service.freeze.vo.FinapPlanPayDimVo;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * Subclasses provide the candidate maps through getFinBillNeedFreezeEntry, with finap bill id
 * mapped to plan row ids. Every map in this service uses the same rule: an empty id set stands for
 * the whole bill, and a non-empty set stands for those plan rows only. Instance fields are filled
 * lazily and are never reset, except billNoIdList, which is cleared only in the unfreeze branch
 * for bills settled by material.
 */
public abstract class AbstractFinApPrePayFreezeService {

    protected static final Log logger = LogFactory.getLog(AbstractFinApPrePayFreezeService.class);
    /**
     * Receives the final FreezeParam list. Both freeze overloads call it as their very last step,
     * with the same freeze flag they were given.
     */
    protected IFreezeService freezeService = new FinApBillFreezeService();
    /**
     * Maps an org id to the AP settle parameter returned by ArApHelper.getApSettleParam. It is
     * filled on first use per org. A value of 1 sends a finap bill down the whole-bill path in
     * queryFinBillNeedFreezeEntry, and the same value is copied into each CoreBillPayDimVo.
     */
    protected Map<Long, Integer> settleModelMap = new HashMap<>(16);    // 组织结算模式
    /**
     * Maps a supplier id to the masterid of that bd_supplier record. It is filled on a cache miss.
     * When the supplier cannot be loaded, no entry is stored and the row being processed is
     * skipped, so a later row with the same supplier queries again.
     */
    protected Map<Long, Long> supplierMasterIds = new HashMap<>(16);    // 供应商master id
    /**
     * Holds core bills that were found by bill number because the referring row carried no core
     * bill id. The fillCoreBillInfo methods append to it, and the match(org, type, billNo) lookups
     * read from it. Entries pile up across calls until the unfreeze material branch clears the
     * list.
     */
    protected List<CoreBilVo> billNoIdList = new ArrayList<>(16);       // 核心单据相关信息
    /**
     * The four supported core bill entity numbers. addCoreBillIdByNo and the unfreeze branch
     * resolve bill numbers for them in exactly this order.
     */
    protected List<String> coreBillTypes = Stream.of("pm_purorderbill", "conm_purcontract", "sctm_scpo",
                                 "pm_om_purorderbill").collect(Collectors.toList());

    /**
     * Grouping key 0, used in payment-dimension maps when a core bill row has no paydimension id.
     * It is public, static and not final, so it is shared by every instance.
     */
    public static Long noPayDimOrSettleByMaterial = 0L;  // 未定义收付款维度或按物料结算

    /**
     * Filled in queryPrepayCoreBillPayDim and read only to put the dimension name into error and
     * log messages. A dimension that has never been queried shows up as null in those messages.
     */
    protected Map<Long, String> payDimNameMap = new HashMap<>(16);    // 收付款维度id -> 名称
    /**
     * Returns the enabled arap_execcontrol record with the fixed control number, or null when no
     * enabled record exists. Both freeze entry points treat null as the feature being switched off
     * and return before any other query runs.
     */
    private DynamicObject getArapExecControl() {
        return QueryServiceHelper.queryOne("arap_execcontrol", "number,enable", new QFilter[] {
                new QFilter("number", "in", new String[] {"SZJK-PRE-0129"}), new QFilter("enable", "=", Boolean.TRUE) });
    }

    /**
     * Full pipeline for raw ids. It checks the control switch first, then asks the subclass for
     * the bill-to-row map, filters that map against current freeze states and logs, builds the
     * parameters and freezes. When the subclass returns nothing, no further query runs.
     */
    public void freeze(Set<Long> ids, boolean freeze) {
        DynamicObject execcontrol = getArapExecControl();
        if (execcontrol == null) {
            logger.info("execcontrol is close");
            return;
        }

        Map<Long, Set<Long>> finBlllIdToEntryIds = getFinBillNeedFreezeEntry(ids, freeze);
        if (finBlllIdToEntryIds == null || finBlllIdToEntryIds.size() == 0 ) {
            logger.info("finBlllIdToEntryIds is empty");
            return;
        }
        // The filter keeps only the bills and rows whose state actually changes. An empty result
        // produces an empty parameter list, and that list is still passed to freezeService.
        Map<Long, Set<Long>> canFreezeBills = filterCanFreezeData(finBlllIdToEntryIds, freeze);
        List<FreezeParam> billParams = buildFreezeParams(canFreezeBills, freeze);
        freezeService.freeze(billParams, freeze);
    }

    /**
     * Same pipeline for a map the caller has already computed. Emptiness is checked before the
     * control query here, so an empty input costs no database call.
     */
    public void freeze(Map<Long, Set<Long>> finBlllIdToEntryIds, boolean freeze) {
        if (finBlllIdToEntryIds == null || finBlllIdToEntryIds.size() == 0 ) {
            logger.info("finBlllIdToEntryIds is empty");
            return;
        }
        DynamicObject execcontrol = getArapExecControl();
        if (execcontrol == null) {
            logger.info("execcontrol is close");
            return;
        }

        Map<Long, Set<Long>> canFreezeBills = filterCanFreezeData(finBlllIdToEntryIds, freeze);
        List<FreezeParam> billParams = buildFreezeParams(canFreezeBills, freeze);
        freezeService.freeze(billParams, freeze);
    }

    protected abstract Map<Long, Set<Long>> findNeedFreezeBill(Set<Long> ids, boolean freeze);


    /**
     * 查询不允许超付的核心单据付款计划上的约定预付金额
     * @param purOrderBillIds 采购订单id
     * @param conBillIds 采购合同id
     * @param scpoBillIds 委外订单id
     * @param pmomBillIds pm_om_purorderbill单据id
     * @param freeze 冻结/解冻
     * @return Map<核心单据id, 约定预付金额合计>
     */
    public Map<Long, BigDecimal> queryHadPrePayInTranSit(Set<Long> purOrderBillIds, Set<Long> conBillIds,
                                                   Set<Long> scpoBillIds, Set<Long> pmomBillIds, boolean freeze) {
        // Runs one query per non-empty id set. Each query keeps only bills with isallowoverpay
        // false and only payment-plan rows marked as prepay with a positive payamount. Every
        // result row is one plan row, and the rows are summed per core bill id. Example: order 100
        // with prepay rows 300 and 200 gives 100 -> 500. A core bill that is absent from the
        // result either allows overpay or has no qualifying prepay row. Null or empty sets are
        // skipped, and the freeze flag does not change the queries.
        Map<Long, BigDecimal> coreBillPrePayAmt = new HashMap<>(16);
        if (purOrderBillIds != null && purOrderBillIds.size() > 0) {
            QFilter filter = new QFilter("id", "in", purOrderBillIds);
            filter.and("isallowoverpay", "=", Boolean.FALSE);
            // The entry-level conditions make the DataSet return one row per matching pay entry,
            // which is why the loop has to merge amounts rather than put them.
            filter.and(new QFilter("purbillentry_pay.payamount", ">", BigDecimal.ZERO));
            filter.and(new QFilter("purbillentry_pay.isprepay", "=", Boolean.TRUE));
            try (DataSet purDataSet = QueryServiceHelper.queryDataSet("finapfreeze", "pm_purorderbill", "id,isallowoverpay,purbillentry_pay.payamount",
                                                                      new QFilter[]{filter}, null)) {
                for (Row row : purDataSet) {
                    coreBillPrePayAmt.merge(
                            row.getLong("id"),
                            row.getBigDecimal("purbillentry_pay.payamount"),
                            BigDecimal::add
                    );
                }
            }
        }
        // Purchase contracts keep their payment plan in payentry rather than purbillentry_pay,
        // which is the same key getCorePayEntryKey returns for this type.
        if (conBillIds != null && conBillIds.size() > 0) {
            QFilter filter = new QFilter("id", "in", conBillIds);
            filter.and("isallowoverpay", "=", Boolean.FALSE);
            filter.and(new QFilter("payentry.payamount", ">", BigDecimal.ZERO));
            filter.and(new QFilter("payentry.isprepay", "=", Boolean.TRUE));
            try (DataSet conDataSet = QueryServiceHelper.queryDataSet("finapfreeze", "conm_purcontract", "id,payentry.payamount",
                                                                      new QFilter[]{filter}, null)) {
                for (Row row : conDataSet) {
                    // 合并进coreBillPrePayAmt
                    coreBillPrePayAmt.merge(
                            row.getLong("id"),
                            row.getBigDecimal("payentry.payamount"),
                            BigDecimal::add
                    );
                }
            }
        }

        // The sctm_scpo payment plan lives in billentry_pay; the amounts are merged into the same
        // result map.
        if (scpoBillIds != null && scpoBillIds.size() > 0) {
            QFilter filter = new QFilter("id", "in", scpoBillIds);
            filter.and("isallowoverpay", "=", Boolean.FALSE);
            filter.and(new QFilter("billentry_pay.payamount", ">", BigDecimal.ZERO));
            filter.and(new QFilter("billentry_pay.isprepay", "=", Boolean.TRUE));
            try (DataSet scpoDataSet = QueryServiceHelper.queryDataSet("finapfreeze", "sctm_scpo", "id,billentry_pay.payamount",
                    new QFilter[]{filter}, null)) {
                for (Row row : scpoDataSet) {
                    // 合并进coreBillPrePayAmt
                    coreBillPrePayAmt.merge(
                            row.getLong("id"),
                            row.getBigDecimal("billentry_pay.payamount"),
                            BigDecimal::add
                    );
                }
            }
        }

        // pm_om_purorderbill uses the same purbillentry_pay entry as purchase orders.
        if (pmomBillIds != null && pmomBillIds.size() > 0) {
            QFilter filter = new QFilter("id", "in", pmomBillIds);
            filter.and("isallowoverpay", "=", Boolean.FALSE);
            filter.and(new QFilter("purbillentry_pay.payamount", ">", BigDecimal.ZERO));
            filter.and(new QFilter("purbillentry_pay.isprepay", "=", Boolean.TRUE));
            try (DataSet pmomDataSet = QueryServiceHelper.queryDataSet("finapfreeze", "pm_om_purorderbill", "id,purbillentry_pay.payamount",
                                                                       new QFilter[]{filter}, null)) {
                for (Row row : pmomDataSet) {
                    // 合并进coreBillPrePayAmt
                    coreBillPrePayAmt.merge(
                            row.getLong("id"),
                            row.getBigDecimal("purbillentry_pay.payamount"),
                            BigDecimal::add
                    );
                }
            }
        }
        return coreBillPrePayAmt;
    }

    /**
     * 填充核心单据信息
     * @param finApBill 财务应付单集合
     * @param coreBillEntity 核心单据类型
     */
    private void fillCoreBillInfo(DynamicObjectCollection finApBill, String coreBillEntity) {
        // Keeps only rows of the given core bill type that carry a core bill number but no core
        // bill id (null or 0). Those rows need the id resolved from the number, so that later
        // lookups through CoreBilVo.match can find it.
        List<DynamicObject> filterColl = finApBill.stream()
                .filter(obj -> coreBillEntity.equals(obj.get("detailentry.corebilltype")))
                .filter(obj -> obj.get("detailentry.corebillid") == null || ((Long)obj.get("detailentry.corebillid")).longValue() == 0)
                .filter(obj -> obj.get("detailentry.corebillno") != null && !StringUtils.isEmpty((String)obj.get("detailentry.corebillno")))
                .collect(Collectors.toList());
        // Nothing to resolve for this type, so billNoIdList is left unchanged.
        if (null == filterColl || filterColl.size() == 0) {
            logger.info("AbstractFinApPrePayFreezeService fillCoreBillInfo filterColl is null, coreBillEntity:{}", coreBillEntity);
            return;
        }

        // 核心单据编号
        Set<Object> billNos = filterColl.stream()
                .map(obj -> obj.get("detailentry.corebillno"))
                .filter(EmptyUtils::isNotEmpty)
                .collect(Collectors.toSet());
        // 核心单据 收款组织
        Set<Object> orgIds = filterColl.stream()
                .map(obj -> obj.get("org.id"))
                .filter(EmptyUtils::isNotEmpty)
                .collect(Collectors.toSet());

        // The org_billNo keys are built from every finap row, not only from the filtered ones. A
        // core bill found by the query is accepted only if its entry settle org and number pair
        // appears here. Example: org 10 and number PO-1 give the key "10_PO-1".
        Set<String> orgNoKeys = finApBill.stream()
                .map(bill -> bill.getLong("org.id") + "_" + bill.getString("detailentry.corebillno"))
                .collect(Collectors.toSet());

        // Matches on bill number and entry settle org. The query returns one row per core bill
        // entry, so the same core bill id can come back several times.
        QFilter coreBillFilter = new QFilter("billno", "in", billNos).and(new QFilter("billentry.entrysettleorg.id", "in", orgIds));
        logger.info("AbstractFinApPrePayFreezeService fillCoreBillInfo filter is :{}", coreBillFilter);
        DynamicObjectCollection coreBillColl = QueryServiceHelper.query(coreBillEntity, "id,billno,billentry.entrysettleorg.id", new QFilter[] { coreBillFilter });
        Set<Long> coreBillIds = new HashSet<>();
        for (DynamicObject coreBill : coreBillColl) {
            Long orgId = (Long) coreBill.get("billentry.entrysettleorg.id");
            Long id = (Long) coreBill.get("id");
            String billNo = coreBill.getString("billno");
            String key = orgId + "_" + billNo;
            // Skips pairs the finap bills never referenced, and ids already added during this
            // call. The duplicate set is local to this call, so ids added by earlier calls are not
            // checked.
            if (!orgNoKeys.contains(key) || coreBillIds.contains(id)) {
                continue;
            }
            coreBillIds.add(id);
            // Records the settle org of the matching entry, so that match(org, type, no) can tell
            // apart core bills with the same number in different orgs.
            CoreBilVo coreBilVo = new CoreBilVo()
                    .setSettleOrgId(orgId)
                    .setCoreBillId(id)
                    .setCoreBillNo(billNo)
                    .setCoreBillType(coreBillEntity);
            billNoIdList.add(coreBilVo);
        }
    }

    /**
     * 填充核心单据信息
     * @param payBills 付款单集合
     * @param coreBillEntity 核心单据类型
     */
    protected void fillCoreBillInfoByPayBill(DynamicObjectCollection payBills, String coreBillEntity) {
        // Pay-bill version of fillCoreBillInfo. It reads the entry.e_corebill* fields and takes
        // the org from entry.settleorg, and the rest of the flow is identical.
        List<DynamicObject> filterColl = payBills.stream()
                .filter(obj -> coreBillEntity.equals(obj.get("entry.e_corebilltype")))
                .filter(obj -> obj.get("entry.e_corebillid") == null || ((Long)obj.get("entry.e_corebillid")).longValue() == 0)
                .filter(obj -> obj.get("entry.e_corebillno") != null && !StringUtils.isEmpty((String)obj.get("entry.e_corebillno")))
                .collect(Collectors.toList());
        if (null == filterColl || filterColl.size() == 0) {
            logger.info("AbstractFinApPrePayFreezeService fillCoreBillInfoByPayBill filterColl is null, coreBillEntity:{}", coreBillEntity);
            return;
        }

        // 核心单据编号
        Set<Object> billNos = filterColl.stream()
                .map(obj -> obj.get("entry.e_corebillno"))
                .filter(EmptyUtils::isNotEmpty)
                .collect(Collectors.toSet());
        // 核心单据 收款组织
        Set<Object> orgIds = filterColl.stream()
                .map(obj -> obj.get("entry.settleorg"))
                .filter(EmptyUtils::isNotEmpty)
                .collect(Collectors.toSet());
        // entry.settleorg is read with getLong, so the key uses the org id, in the same org_billNo
        // shape as the core bill side.
        Set<String> orgNoKeys = payBills.stream()
                .map(bill -> bill.getLong("entry.settleorg") + "_" + bill.getString("entry.e_corebillno"))
                .collect(Collectors.toSet());
        QFilter coreBillFilter = new QFilter("billno", "in", billNos).and(new QFilter("billentry.entrysettleorg.id", "in", orgIds));
        logger.info("AbstractFinApPrePayFreezeService fillCoreBillInfoByPayBill filter is :{}", coreBillFilter);
        DynamicObjectCollection coreBillColl = QueryServiceHelper.query(coreBillEntity, "id,billno,billentry.entrysettleorg.id", new QFilter[] { coreBillFilter });
        Set<Long> coreBillIds = new HashSet<>();
        for (DynamicObject coreBill : coreBillColl) {
            Long orgId = (Long) coreBill.get("billentry.entrysettleorg.id");
            Long id = (Long) coreBill.get("id");
            String billNo = coreBill.getString("billno");
            String key = orgId + "_" + billNo;
            // Same rule as for finap bills: the pair must have been referenced, and an id is added
            // at most once per call.
            if (!orgNoKeys.contains(key) || coreBillIds.contains(id)) {
                continue;
            }
            coreBillIds.add(id);
            CoreBilVo coreBilVo = new CoreBilVo()
                    .setSettleOrgId(orgId)
                    .setCoreBillId(id)
                    .setCoreBillNo(billNo)
                    .setCoreBillType(coreBillEntity);
            billNoIdList.add(coreBilVo);
        }
    }

    private void addCoreBillIdSet(String coreBillType, Set<Long> coreBillIds) {
        // Copies every id of the given type currently in billNoIdList into the caller's set,
        // including ids appended by earlier calls.
        Set<Long> coreBillIdSets = billNoIdList.stream()
                .filter(e -> e.getCoreBillType().equals(coreBillType))
                .map(CoreBilVo::getCoreBillId)
                .collect(Collectors.toSet());
        coreBillIds.addAll(coreBillIdSets);
    }

    /**
     * 通过单据号，补充单据id
     */
    protected void addCoreBillIdByNo(DynamicObjectCollection finApBill, Set<Long> purOrderBillIds, Set<Long> conBillIds,
                                     Set<Long> scpoBillIds, Set<Long> pmomBillIds) {

        // For each core bill type in turn, resolves the numbers into billNoIdList and then adds
        // the resolved ids of that type to the matching caller set. The caller's four sets are
        // changed in place, and ids they already held are kept.
        for (String coreBillType: coreBillTypes) {
            fillCoreBillInfo(finApBill, coreBillType);
            switch (coreBillType) {
                case "pm_purorderbill":
                    addCoreBillIdSet(coreBillType, purOrderBillIds);
                    break;
                case "conm_purcontract":
                    addCoreBillIdSet(coreBillType, conBillIds);
                    break;
                case "sctm_scpo":
                    addCoreBillIdSet(coreBillType, scpoBillIds);
                    break;
                case "pm_om_purorderbill":
                    addCoreBillIdSet(coreBillType, pmomBillIds);
                    break;
            }
        }
    }

    /**
     * 生成核心单据 key，用于匹配
     */
    protected Map<Long, Set<String>> getCoreBillMatchKey(Map<Long, List<CoreBillPayDimVo>> payDimCoreBillMap) {
        // Builds coreBillId -> "coreBillId_settleOrgId_supplierMasterId" keys from the grouped vos.
        // Example: core bill 100, org 10, supplier master 7 give "100_10_7". When one core bill
        // appears under several dimensions or orgs, each of its keys is kept.
        Map<Long, Set<String>> coreBillKeys = new HashMap<>(16);
        if (payDimCoreBillMap == null || payDimCoreBillMap.isEmpty()) {
            logger.info("[PrePayFreeze] 获取核心单据的id_org_asstact匹配key, payDimCoreBillMap is empty");
            return coreBillKeys;
        }
        for (Entry<Long, List<CoreBillPayDimVo>> dimEntry : payDimCoreBillMap.entrySet()) {
            List<CoreBillPayDimVo> coreBillPayDimVoList = dimEntry.getValue();
            coreBillPayDimVoList.forEach(coreBillPayDimVo -> {
                Long coreBillId = coreBillPayDimVo.getCoreBillId();
                String matchKey = coreBillId + "_" + coreBillPayDimVo.getSettleOrgId() + "_" + coreBillPayDimVo.getSupplierMasterId();
                coreBillKeys.computeIfAbsent(coreBillId, k -> new HashSet<>(16)).add(matchKey);
            });
        }
        return coreBillKeys;
    }

    /**
     * 生成核心单据 key，用于匹配
     */
    protected Map<Long, String> coreMatchKeys(Set<Long> coreBillIds, String coreBillEntity) {
        // Builds the same id_org_master key straight from the core bill entity. The first row per
        // bill id wins, so the org comes from whichever entry the DataSet returns first. An empty
        // set returns an empty map without querying, and a null set is not accepted.
        Map<Long, String> coreBillKeys = new HashMap<>(16);
        if (coreBillIds.size() == 0) {
            return coreBillKeys;
        }

        try (DataSet coreBillDataSet =
                     QueryServiceHelper.queryDataSet("purchange", coreBillEntity, "id, invoicesupplier, billentry.entrysettleorg",
                             new QFilter[] {new QFilter("id", "in", coreBillIds)}, null)) {
            for (Row row : coreBillDataSet) {
                Long billId = row.getLong("id");
                // The duplicate check comes before the supplier lookup, so bd_supplier is read at
                // most once for each bill here.
                if (coreBillKeys.get(billId) == null) {
                    Long asstactId = row.getLong("invoicesupplier");
                    Long masterId = supplierMasterIds.get(asstactId);
                    if (masterId == null) {
                        DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,masterid",
                                new QFilter[] {new QFilter("id", "=", asstactId)});
                        // A supplier that cannot be found leaves the bill without a key; later
                        // matching then treats that bill as unmatched.
                        if (supplier == null) {
                            continue;
                        }
                        masterId = supplier.getLong("masterid");
                        supplierMasterIds.put(supplier.getLong("id"), masterId);
                    }
                    coreBillKeys.put(billId, billId + "_" + row.getLong("billentry.entrysettleorg") + "_" + masterId);
                }
            }
        }
        return coreBillKeys;
    }

    /**
     * 生成核心单据 key，用于匹配
     */
    public Map<Long, String> getCoreBillMatchKey(Set<Long> purOrderBillIds, Set<Long> conBillIds,
                                                   Set<Long> scpoBillIds, Set<Long> pmomBillIds) {
        // Four-type version of coreMatchKeys used by the unfreeze branch, with the same key shape
        // and the same first-row-wins rule. All four sets must be non-null because size() is
        // called on each of them. The supplier lookup runs before the duplicate check, so every
        // entry row can cause a bd_supplier read on a cache miss.
        Map<Long, String> coreBillMapKey = new HashMap<>(16);
        if (purOrderBillIds.size() > 0) {
            try (DataSet hadPrePurDataSet = QueryServiceHelper.queryDataSet("finapfreeze", "pm_purorderbill", "id,invoicesupplier,billentry.entrysettleorg",
                    new QFilter[]{new QFilter("id", "in", purOrderBillIds)}, null)) {
                for (Row row : hadPrePurDataSet) {
                    Long billId = row.getLong("id");
                    Long supplierId = row.getLong("invoicesupplier");
                    Long masterId = supplierMasterIds.get(supplierId);
                    if (masterId == null) {
                        DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,masterid",
                                new QFilter[] {new QFilter("id", "=", supplierId)});
                        if (supplier == null) {
                            continue;
                        }
                        masterId = supplier.getLong("masterid");
                        supplierMasterIds.put(supplier.getLong("id"), masterId);
                    }

                    if (coreBillMapKey.get(billId) == null) {
                        coreBillMapKey.put(billId, billId + "_" + row.getLong("billentry.entrysettleorg") + "_" + masterId);
                    }
                }
            }
        }
        // Contracts use the same key fields; an id can only be keyed once within this map.
        if (conBillIds.size() > 0) {
            try (DataSet hadPrePurDataSet = QueryServiceHelper.queryDataSet("finapfreeze", "conm_purcontract",
                                                                            "id,invoicesupplier,billentry.entrysettleorg",
                    new QFilter[]{new QFilter("id", "in", conBillIds)}, null)) {
                for (Row row : hadPrePurDataSet) {
                    Long billId = row.getLong("id");
                    Long supplierId = row.getLong("invoicesupplier");
                    Long masterId = supplierMasterIds.get(supplierId);
                    if (masterId == null) {
                        DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,masterid",
                                new QFilter[] {new QFilter("id", "=", supplierId)});
                        if (supplier == null) {
                            continue;
                        }
                        masterId = supplier.getLong("masterid");
                        supplierMasterIds.put(supplier.getLong("id"), masterId);
                    }
                    if (coreBillMapKey.get(billId) == null) {
                        coreBillMapKey.put(billId, billId + "_" + row.getLong("billentry.entrysettleorg") + "_" + masterId);
                    }
                }
            }
        }
        // Same lookup for sctm_scpo bills.
        if (scpoBillIds.size() > 0) {
            try (DataSet hadPrePurDataSet = QueryServiceHelper.queryDataSet("finapfreeze", "sctm_scpo",
                                                                            "id,invoicesupplier,billentry.entrysettleorg",
                    new QFilter[]{new QFilter("id", "in", scpoBillIds)}, null)) {
                for (Row row : hadPrePurDataSet) {
                    Long billId = row.getLong("id");
                    Long supplierId = row.getLong("invoicesupplier");
                    Long masterId = supplierMasterIds.get(supplierId);
                    if (masterId == null) {
                        DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,masterid",
                                new QFilter[] {new QFilter("id", "=", supplierId)});
                        if (supplier == null) {
                            continue;
                        }
                        masterId = supplier.getLong("masterid");
                        supplierMasterIds.put(supplier.getLong("id"), masterId);
                    }
                    if (coreBillMapKey.get(billId) == null) {
                        coreBillMapKey.put(billId, billId + "_" + row.getLong("billentry.entrysettleorg") + "_" + masterId);
                    }
                }
            }
        }
        // Same lookup for pm_om_purorderbill bills.
        if (pmomBillIds.size() > 0) {
            try (DataSet hadPrePurDataSet = QueryServiceHelper.queryDataSet("finapfreeze", "pm_om_purorderbill", "id,invoicesupplier,billentry.entrysettleorg",
                    new QFilter[]{new QFilter("id", "in", pmomBillIds)}, null)) {
                for (Row row : hadPrePurDataSet) {
                    Long billId = row.getLong("id");
                    Long supplierId = row.getLong("invoicesupplier");
                    Long masterId = supplierMasterIds.get(supplierId);
                    if (masterId == null) {
                        DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,masterid",
                                new QFilter[] {new QFilter("id", "=", supplierId)});
                        if (supplier == null) {
                            continue;
                        }
                        masterId = supplier.getLong("masterid");
                        supplierMasterIds.put(supplier.getLong("id"), masterId);
                    }
                    if (coreBillMapKey.get(billId) == null) {
                        coreBillMapKey.put(billId, billId + "_" + row.getLong("billentry.entrysettleorg") + "_" + masterId);
                    }
                }
            }
        }
        return coreBillMapKey;
    }

    /**
     * 查询付款单
     */
    public Map<Long, BigDecimal> queryPrePayBillByCoreBillId(Set<Long> coreBillIds) {
        Map<Long, BigDecimal> hadPayPreAmt = new HashMap<>(16);
        QFilter payBillFilter = new QFilter("entry.e_corebillid", "in", coreBillIds);
        payBillFilter.and("billstatus", "in", new String[] {"D", "F", "I"});
        payBillFilter.and("entry.e_paymenttype.biztype", "=", "202");
        try (DataSet prePayBills = QueryServiceHelper.queryDataSet("finapfreezepay", "cas_paybill",
                                                                   "entry.e_corebillid,entry.e_payableamt,entry.e_refundamt",
                new QFilter[]{payBillFilter}, null)) {
            for (Row row : prePayBills) {
                Long coreBillId = row.getLong("entry.e_corebillid");
                BigDecimal currentPayAmt =
                        row.getBigDecimal("entry.e_payableamt").subtract(row.getBigDecimal("entry.e_refundamt"));
                BigDecimal coreBillSumPrePayAmt = hadPayPreAmt.get(coreBillId);
                if (coreBillSumPrePayAmt == null) {
                    hadPayPreAmt.put(coreBillId, currentPayAmt);
                } else {
                    hadPayPreAmt.put(coreBillId, coreBillSumPrePayAmt.add(currentPayAmt));
                }
            }
        }
        return hadPayPreAmt;
    }

    /**
     * 查询付款单
     */
    public Map<Long, BigDecimal> queryPrePaidBillByFilter(QFilter payBillFilter) {
        // Caller-supplied filter version. Entries with core bill id 0 are mapped to an id through
        // billNoIdList, so a fillCoreBillInfo method must have run beforehand for those entries to
        // count.
        Map<Long, BigDecimal> coreBillSumPrePayMap = new HashMap<>(16);
        DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill",
                                                                    "entry.settleorg, entry.e_corebillno,entry.e_corebillid, entry.e_corebilltype, entry.e_payableamt, entry.e_refundamt",
                                                                    new QFilter[]{payBillFilter});
        logger.info("payBills: {}", payBills);
        for (DynamicObject bill : payBills) {
            Long coreBillId = bill.getLong("entry.e_corebillid");
            String coreBillType = bill.getString("entry.e_corebilltype");
            String coreBillNo = bill.getString("entry.e_corebillno");
            Long settleOrg = bill.getLong("entry.settleorg");
            // Id 0 means the pay entry holds only a core bill number; the first CoreBilVo that
            // matches org, type and number supplies the id.
            if (coreBillId == 0) {
                List<Long> coreBillIds =
                        billNoIdList.stream().filter(e -> e.match(settleOrg, coreBillType, coreBillNo)).map(CoreBilVo::getCoreBillId).collect(Collectors.toList());
                logger.info("settleOrg：{},coreBillType：{}, coreBillNo: {}=> coreBillIds: {}", settleOrg, coreBillType,
                            coreBillNo, coreBillIds);
                coreBillId = (coreBillIds == null || coreBillIds.isEmpty()) ? 0L : coreBillIds.get(0);
            }
            // Entries of other core bill types, or ones still unresolved, are dropped, so the
            // result holds only the four supported types.
            if (coreBillId != 0
                    && ("pm_purorderbill".equals(coreBillType) || "conm_purcontract".equals(coreBillType) || "sctm_scpo".equals(coreBillType) || "pm_om_purorderbill".equals(coreBillType))) {
                BigDecimal curBillPreAmt = bill.getBigDecimal("entry.e_payableamt").subtract(bill.getBigDecimal("entry.e_refundamt"));
                coreBillSumPrePayMap.merge(coreBillId, curBillPreAmt, BigDecimal::add);
            }
        }
        return coreBillSumPrePayMap;
    }

    /**
     * <财务应付id, [付款计划id]>
     */
    protected abstract Map<Long, Set<Long>> getFinBillNeedFreezeEntry(Set<Long> ids, boolean freeze);

    /**
     * key: 单据标识_维度id, value: 维度成员字段（包含：维度成员字段名、维度成员主数据字段）
     */
    private Map<String, Map<String, LinkedHashSet<String>>> dimFieldsCache = new HashMap<>(16);

    /**
     * The result is cached per entity number and dimension id. The remote bd/sbd
     * RecPayDimensionService maps an entry key (such as planentity or a pay entry) to its ordered
     * member field names. Any failure is logged and turns into null. A null reply is stored in the
     * cache but reads as a miss, so the service is asked again next time.
     */
    protected Map<String, LinkedHashSet<String>> getDimFields(String entityNumber, Long dimensionId) {
        try {
            // 构建缓存key
            String cacheKey = entityNumber + "_" + dimensionId;
            Map<String, LinkedHashSet<String>> dimFields = dimFieldsCache.get(cacheKey);
            if (dimFields != null) {
                return dimFields;
            }
            // 通过服务调用获取维度成员字段
            dimFields = (Map<String, LinkedHashSet<String>>) DispatchServiceHelper
                    .invokeBizService("bd", "sbd", "RecPayDimensionService", "getRecPayDimensionFields",
                            new Object[] {entityNumber, dimensionId});
            logger.info("[PrePayFreeze] 获取维度成员字段成功: entityNumber={}, dimensionId={}, dimFields={}", entityNumber, dimensionId, dimFields);
            dimFieldsCache.put(cacheKey, dimFields);
            return dimFields;
        } catch (Exception e) {
            // 日志记录异常，但不阻断主流程
            logger.error("[PrePayFreeze] 获取维度成员字段失败: entityNumber={}, dimensionId={}", entityNumber, dimensionId, e);
            return null;
        }
    }

    /**
     * 获取某个分录的收付款维度字段列表
     * @param entityNumber 单据标识
     * @param dimensionId 收付款维度id
     * @param entryField 分录字段名
     * @param msg 异常提示信息
     * @return 收付款维度字段列表
     */
    protected LinkedHashSet<String> getEntryDimFields(String entityNumber, Long dimensionId, String entryField, String msg) {
        // Turns a missing field map, or a missing or empty field set for the entry, into a
        // KDBizException carrying the caller's message. Callers therefore always get a non-empty
        // ordered set, or an exception.
        Map<String, LinkedHashSet<String>> dimMapFields = getDimFields(entityNumber, dimensionId);
        if (dimMapFields == null) {
            throw new KDBizException(msg);
        }
        LinkedHashSet<String> entryFields = dimMapFields.get(entryField);
        if (entryFields == null || entryFields.isEmpty()) {
            throw new KDBizException(msg);
        }
        return entryFields;
    }

    /** 兼容维度类型：如果是基础资料类型，那么取主数据值
     * @param val 条件值
     */
    public DynamicObject getMasterObject(Object val) {
        // The value must be a DynamicObject. Callers check with instanceof first, because the cast
        // throws otherwise. When the object's type has a masterid property holding a
        // DynamicObject, that master record is returned, so dimension keys use the master's
        // primary key rather than the row's own copy. Otherwise the object itself is returned.
        DynamicObject valObj = (DynamicObject) val;
        // 处理基础资料
        if (valObj.getDataEntityType().getProperties().containsKey("masterid")) {
            Object masterObj = valObj.get("masterid");
            if (masterObj instanceof DynamicObject) {
                valObj = (DynamicObject) masterObj;
            }
        }
        return valObj;
    }

    /**
     * 批量查询财务应付单的[主体, 收付款维度id]
     * @param finApBillIds 财务应付单id
     * @return  <主体, <查询财务应付单id,收付款维度id>>
     */
    protected Map<Long, Map<Long, Long>> getFinApBillOrgAndPayDimId(Set<Long> finApBillIds) {
        // Groups finap bill id -> paydimension id under the bill's org. An empty input returns at
        // once without querying. A query failure is logged and whatever was collected before the
        // failure is returned.
        Map<Long, Map<Long, Long>> result = new HashMap<>(finApBillIds.size());
        if (finApBillIds.isEmpty()) {
            return result;
        }
        try (DataSet ds =
                     QueryServiceHelper.queryDataSet("finfreeze", "ap_finapbill", "id, org.id, paydimension.id",
                             new QFilter[] { new QFilter("id", "in", finApBillIds)}, null)) {
            for (Row row : ds) {
                Long orgId = row.getLong("org.id");
                // putIfAbsent followed by get means every row ends up in its org's inner map,
                // whether or not the org was seen before.
                result.putIfAbsent(orgId, new HashMap<>());
                result.get(orgId).put(row.getLong("id"), row.getLong("paydimension.id"));
            }
        } catch (Exception e) {
            logger.error("[PrePayFreeze] 批量查询财务应付单付款维度失败: finApBillIds={}", finApBillIds, e);
        }
        return result;
    }

    // 按核心单据id批量查询不允许超付的核心单据的付款维度信息：<核心单据类型, <付款维度id, 核心单据信息>>
    public Map<String, Map<Long, List<CoreBillPayDimVo>>> queryPrepayCoreBillPayDim(String coreBillType,
                                                                                    Set<Long> coreBillIds,
                                                                                    Map<Long, Map<Long, Set<Long>>> coreBillIdToPayBillId) {
        // Restricts the filter to the given ids and to bills that do not allow overpay, then
        // delegates. Null or empty ids return an empty map without a query.
        logger.info("[PrePayFreeze] 批量查询核心单据{}的付款维度 start: coreBillType={}, coreBillIds={}, coreBillIdToPayBillId={}", coreBillType, coreBillIds, coreBillIdToPayBillId);
        Map<String, Map<Long, List<CoreBillPayDimVo>>> result = new HashMap<>(16);
        if (coreBillIds == null || coreBillIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("id", "in", coreBillIds);
        filter.and("isallowoverpay", "=", Boolean.FALSE);
        return queryPrepayCoreBillPayDim(coreBillType, filter, coreBillIdToPayBillId);
    }

    // 按过滤条件批量查询核心单据的付款维度信息：<核心单据类型, <付款维度id, 核心单据信息>>
    public Map<String, Map<Long, List<CoreBillPayDimVo>>> queryPrepayCoreBillPayDim(String coreBillType,
                                                                                    QFilter filter,
                                                                                    Map<Long, Map<Long, Set<Long>>> coreBillIdToPayBillId) {
        // Produces core bill type -> payment dimension id -> vos, with no amounts filled yet. Each
        // row is deduplicated by coreBillId_orgId: a bill with many entries in one settle org
        // yields one vo, while a bill with entries in two orgs yields two vos. Rows whose supplier
        // cannot be loaded are dropped. Any exception is logged and the partial result is
        // returned.
        logger.info("[PrePayFreeze] 批量查询核心单据{}的付款维度 start: coreBillType={}, filter={}, coreBillIdToPayBillId={}", coreBillType, filter, coreBillIdToPayBillId);
        Map<String, Map<Long, List<CoreBillPayDimVo>>> result = new HashMap<>(16);
        if (filter == null) {
            return result;
        }
        Set<String> idOrgSet = new HashSet<>();
        try (DataSet ds =
                     QueryServiceHelper.queryDataSet("finfreeze", coreBillType,
                             "id, billno, paydimension.id, paydimension.name, invoicesupplier, billentry" + ".entrysettleorg",
                             new QFilter[] {filter}, null)) {
            for (Row row : ds) {
                Long asstactId = row.getLong("invoicesupplier");
                Long payDimId = row.getLong("paydimension.id");
                // A core bill without a payment dimension goes into bucket 0. Later, dimension
                // fields are looked up for id 0 as well.
                payDimId = payDimId == null ? noPayDimOrSettleByMaterial : payDimId; // 未定义收付款维度或按物料结算
                String payDimName = row.getString("paydimension.name");
                payDimNameMap.put(payDimId, payDimName);
                Long orgId = row.getLong("billentry.entrysettleorg");
                // The settle mode is looked up once per org and kept in settleModelMap, so it also
                // serves queryFinBillNeedFreezeEntry later.
                Integer settleModel = settleModelMap.get(orgId);
                if (settleModel == null) {
                    settleModel = ArApHelper.getApSettleParam(orgId);
                    settleModelMap.put(orgId, settleModel);
                }
                Long masterId = supplierMasterIds.get(asstactId);
                if (masterId == null) {
                    DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,masterid",
                            new QFilter[] {new QFilter("id", "=", asstactId)});
                    if (supplier == null) {
                        continue;
                    }
                    masterId = supplier.getLong("masterid");
                    supplierMasterIds.put(supplier.getLong("id"), masterId);
                }
                Long coreBillId = row.getLong("id");
                String uniqueKey = coreBillId + "_" + orgId;
                // The duplicate check comes after the supplier and settle lookups, so repeated
                // entry rows still cost map lookups but add no vo.
                if (idOrgSet.contains(uniqueKey)) {
                    continue;
                }
                idOrgSet.add(uniqueKey);
                CoreBilVo coreBilVo =
                        new CoreBillPayDimVo().setCoreBillId(coreBillId).setCoreBillNo(row.getString("billno"))
                                .setCoreBillType(coreBillType).setSettleOrgId(orgId);
                // The object built just above is a CoreBillPayDimVo, so the cast always holds and
                // the chained setters fill the dimension-specific fields.
                CoreBillPayDimVo coreBillPayDimVo =
                        ((CoreBillPayDimVo)coreBilVo).setPayDimensionId(payDimId).setSupplierMasterId(masterId)
                                .setSettleModel(settleModel);
                // Attaches the map of pay bills recorded for this core bill when the caller
                // supplied one; a bill with no entry passes null to putPayBillIdMap.
                if (coreBillIdToPayBillId != null && !coreBillIdToPayBillId.isEmpty()) {
                    coreBillPayDimVo.putPayBillIdMap(coreBillIdToPayBillId.get(coreBillId));
                }
                result.computeIfAbsent(coreBillType, k -> new HashMap<>())
                      .computeIfAbsent(payDimId, k -> new ArrayList<>()) // 按付款维度id分组
                      .add(coreBillPayDimVo); // 不填充金额字段
            }
        } catch (Exception e) {
            logger.error("[PrePayFreeze] 批量查核心单据{}的付款维度失败: filter={}", coreBillType, filter, e);
        }
        return result;
    }

    protected Map<Long, List<CoreBillPayDimVo>> queryHadPrePayByDimGroupBatch(
            Map<String, Map<Long, List<CoreBillPayDimVo>>> coreBillPayDimMap, Map<Long, Set<String>> hadPreBillMap) {
        // Default path: only core bills that do not allow overpay are summed.
        return queryHadPrePayByDimGroupBatch(coreBillPayDimMap, hadPreBillMap, false);
    }

    /**
     * For each core bill type and payment dimension, this method finds the core bill's pay entry
     * and its dimension member fields, and throws KDBizException if the mapping is missing. It
     * then sums the agreed prepay amounts into keys of the form "coreBillId#v1_v2_". Each vo of
     * the group receives an entry (agreed amount, 0) under every key recorded for its bill in
     * hadPreBillMap. Finally the vos are collected by dimension id across all types. hadPreBillMap
     * must be non-null, because it is both filled and read here.
     */
    protected Map<Long, List<CoreBillPayDimVo>> queryHadPrePayByDimGroupBatch(
            Map<String, Map<Long, List<CoreBillPayDimVo>>> coreBillPayDimMap, Map<Long, Set<String>> hadPreBillMap,
            boolean isOverPay) {
        Map<Long, List<CoreBillPayDimVo>> payDimCoreBillMap = new HashMap<>();
        logger.info("[PrePayFreeze] 按付款维度分批查询核心单据的预付金额 start。");
        for (Entry<String, Map<Long, List<CoreBillPayDimVo>>> entry : coreBillPayDimMap.entrySet()) {
            String coreBillType = entry.getKey();
            Map<Long, List<CoreBillPayDimVo>> coreBillMap = entry.getValue();
            for (Entry<Long, List<CoreBillPayDimVo>> coreBillEntry : coreBillMap.entrySet()) {
                Long payDimId = coreBillEntry.getKey();
                String coreBillPlanKey = getCorePayEntryKey(coreBillType);
                String msg = ResManager.loadKDString("核心单据付款计划缺失收付款维度[{0}]的维度成员字段映射，请检查！", "FinApAuditFreezeService_3", "fi-arapcommon", new Object[] {payDimNameMap.get(payDimId)});
                LinkedHashSet<String> coreEntryDimFields = getEntryDimFields(coreBillType, payDimId, coreBillPlanKey, msg);
                List<CoreBillPayDimVo> coreBillPayDimVoList = coreBillEntry.getValue();
                Set<Long> coreBillIds =
                        coreBillPayDimVoList.stream().map(CoreBilVo::getCoreBillId).collect(Collectors.toSet());
                Map<String, BigDecimal> coreDimPrePayMap = new HashMap<>();
                String dimensionName = payDimNameMap.get(payDimId);
                // With isOverPay the isallowoverpay condition is left out, so bills that allow
                // overpay are summed too; otherwise the id-set overload adds isallowoverpay false.
                if (isOverPay) {
                    QFilter filter = new QFilter("id", "in", coreBillIds);
                    filter.and(new QFilter(coreBillPlanKey + ".payamount", ">", BigDecimal.ZERO));
                    filter.and(new QFilter(coreBillPlanKey + ".isprepay", "=", Boolean.TRUE));
                    coreDimPrePayMap = queryHadPrePayByDimGroup(coreBillType, filter, coreBillPlanKey, dimensionName,
                            coreEntryDimFields, hadPreBillMap);
                } else {
                    coreDimPrePayMap = queryHadPrePayByDimGroup(coreBillType, coreBillIds, coreBillPlanKey,
                            dimensionName, coreEntryDimFields, hadPreBillMap);
                }
                logger.info("[PrePayFreeze] 按付款维度分批查询核心单据的预付金额。 payDimId={}, coreDimPrePayMap={}", payDimId, coreDimPrePayMap);
                // The lambda below needs an effectively final variable, so the reassigned map is
                // copied once.
                Map<String, BigDecimal> finalCoreDimPrePayMap = coreDimPrePayMap;
                coreBillPayDimVoList.forEach(coreBillPayDimVo -> {
                    Long coreBillId = coreBillPayDimVo.getCoreBillId();
                    Set<String> mapKeys = hadPreBillMap.get(coreBillId);
                    // Bills without any positive prepay row never got keys in hadPreBillMap, so
                    // their vos carry no amounts.
                    if (mapKeys == null || mapKeys.size() <= 0) {
                        return;
                    }
                    for (String mapKey : mapKeys) {
                        BigDecimal prePayAmount = finalCoreDimPrePayMap.get(mapKey);
                        // 对核心单据信息填充金额
                        coreBillPayDimVo.putDimAmountMap(mapKey, prePayAmount, BigDecimal.ZERO);
                    }
                });
                // Vos of different core bill types that share a dimension id end up in one list,
                // which later lookups by dimension id depend on.
                payDimCoreBillMap.computeIfAbsent(payDimId, k -> new ArrayList<>(16))
                        .addAll(coreBillPayDimVoList);
            }
        }
        return payDimCoreBillMap;
    }


    protected Map<Long, List<FinapPlanPayDimVo>> queryFinapPlanDimGroupBatch(
            Map<Long, List<CoreBillPayDimVo>> payDimCoreBillMap, Map<Long, Set<String>> payDimBillNoMap, Map<String, Long> conNumber2IdMap) {
        // For each payment dimension, this method queries approved (billstatus C) finap plan rows
        // that are not written off. It finds them by core bill id or by core bill number, then, if
        // the group holds purchase contracts, searches again by plancontract number. All results
        // are merged into one finap id -> plan vos map.
        logger.info("[PrePayFreeze] 按付款维度分批查询财务应付付款计划行数据 start。");
        Map<Long, List<FinapPlanPayDimVo>> ALLfinapPlanDimGroup = new HashMap<>(16);
        for (Entry<Long, List<CoreBillPayDimVo>> entry : payDimCoreBillMap.entrySet()) {
            Long payDimId = entry.getKey();
            String msg = ResManager.loadKDString("财务应付单付款计划行缺失收付款维度[{0}]的维度成员字段映射，请检查！", "FinApAuditFreezeService_1", "fi-arapcommon", new Object[] {payDimNameMap.get(payDimId)});
            // The field mapping is fetched before the empty-list check, so a missing mapping
            // throws even for a dimension that would have been skipped.
            LinkedHashSet<String> dimFieldNames = getEntryDimFields("ap_finapbill", payDimId, "planentity", msg);
            List<CoreBillPayDimVo> coreBillPayDimVoList = entry.getValue();
            if (coreBillPayDimVoList == null || coreBillPayDimVoList.size() == 0) {
                logger.info("[PrePayFreeze] 按付款维度分批查询财务应付付款计划行数据，coreBillPayDimVoList is empty. payDimId={}", payDimId);
                continue;
            }
            // Bill numbers catch plan rows that reference the core bill by number with no id; the
            // two conditions are ORed.
            Set<String> billNoSet = payDimBillNoMap.get(payDimId);
            Set<Long> coreBillIds = coreBillPayDimVoList.stream().map(CoreBilVo::getCoreBillId).collect(Collectors.toSet());
            logger.info("[PrePayFreeze] 根据核心单据信息查询财务应付单付款计划维度分组 start. payDimId={}, coreBillIds={}, billNoSet={}", payDimId,
                    coreBillIds, billNoSet);
            QFilter filter = new QFilter("planentity.plancorebillid", "in", coreBillIds).or(new QFilter("planentity.plancorebillno", "in", billNoSet));
            QFilter[] finapPlanFilter = new QFilter[] {
                filter, new QFilter("iswrittenoff", "=", Boolean.FALSE),
                new QFilter("hadwrittenoff", "=", Boolean.FALSE), new QFilter("billstatus", "=", "C") };
            Map<Long, List<FinapPlanPayDimVo>> finapPlanDimGroup =
                    queryFinapPlanDimGroup(finapPlanFilter, dimFieldNames, conNumber2IdMap, payDimId);
            logger.info("[PrePayFreeze] 根据核心单据信息查询财务应付单付款计划维度分组 end. payDimId={}, finapPlanDimGroup size={}", payDimId, finapPlanDimGroup.size());
            // The plan vos of a finap id are appended to those already returned by an earlier
            // query or dimension.
            finapPlanDimGroup.forEach((k, v) -> ALLfinapPlanDimGroup.computeIfAbsent(k, x -> new ArrayList<>(16)).addAll(v));
            // Only purchase contracts get the second lookup, because plan rows can point to a
            // contract only through plancontract (a number).
            Set<String> contractNumbers = coreBillPayDimVoList.stream()
                    .filter(coreBillPayDimVo -> "conm_purcontract".equals(coreBillPayDimVo.getCoreBillType()))
                    .map(CoreBilVo::getCoreBillNo).collect(Collectors.toSet());
            if (null == contractNumbers || contractNumbers.size() <= 0) {
                continue;
            }
            logger.info("[PrePayFreeze] 根据采购合同信息查询财务应付单付款计划维度分组 start. payDimId={}, contractNumbers={}", payDimId, contractNumbers);
            filter = new QFilter("planentity.plancontract", "in", contractNumbers);
            finapPlanFilter =
                    new QFilter[] { filter, new QFilter("iswrittenoff", "=", Boolean.FALSE),
                            new QFilter("hadwrittenoff", "=", Boolean.FALSE),
                            new QFilter("billstatus", "=", "C") };
            // Same status and write-off conditions as the first query, applied to the
            // contract-number filter.
            finapPlanDimGroup = queryFinapPlanDimGroup(finapPlanFilter, dimFieldNames, conNumber2IdMap, payDimId);
            logger.info("[PrePayFreeze] 根据采购合同信息查询财务应付单付款计划维度分组 end. payDimId={}, finapPlanDimGroup size={}", payDimId, finapPlanDimGroup.size());
            finapPlanDimGroup.forEach((k, v) -> ALLfinapPlanDimGroup.computeIfAbsent(k, x -> new ArrayList<>(16)).addAll(v));
        }
        logger.info("[PrePayFreeze] 根据核心单据信息查询财务应付单付款计划维度分组 end，ALLfinapPlanDimGroup size is {}", ALLfinapPlanDimGroup.size());
        return ALLfinapPlanDimGroup;
    }

    private void fillCoreBillDimPrePayAmt(FinapPlanPayDimVo finapPlanPayDimVo, Long planCoreBillId,
                                          Map<Long, List<CoreBillPayDimVo>> payDimCoreBillMap) {
        // Copies the core bill's prepay amounts onto the plan vo. The plan's dimension key for
        // this core bill, "coreBillId#values_", must equal a key in the core bill vo's
        // dimAmountMap. Example: the plan key is "100#5_" and core bill 100 holds {"100#5_": {500:
        // 0}}, so putPlanDimAmtMap(100, 500, 0) is called. When any step finds nothing, the method
        // logs and returns, and the plan vo keeps no amount for this core bill.
        Long finapId = finapPlanPayDimVo.getFinapId();
        long payDimId = finapPlanPayDimVo.getPayDimId();
        Long planId = finapPlanPayDimVo.getPlanId();
        String dimVlue = finapPlanPayDimVo.getPlanDimMap().get(planCoreBillId);
        if (StringUtils.isEmpty(dimVlue)) {
            logger.info(
                    "[PrePayFreeze] 财务应付付款计划按核心单据的分组维度值为空，财务应付单ID：{}，计划ID：{}，核心单据ID：{}，分组维度{}的值为空",
                    finapId, planId, planCoreBillId, payDimId);
            return;
        }
        // The core bill vos are taken from the same payment dimension as the plan row; core bills
        // grouped under another dimension are not considered.
        List<CoreBillPayDimVo> coreBillPayDimVoList = payDimCoreBillMap.get(payDimId);
        if (coreBillPayDimVoList == null || coreBillPayDimVoList.size() == 0) {
            logger.info("[PrePayFreeze] 付款维度下的核心单据信息为空，财务应付单ID：{}，付款维度ID：{}。",
                        finapId, payDimId);
            return;
        }
        // 存在 核心单据id相同、收款组织id相同、收款供应商id相同的情况
        List<CoreBillPayDimVo> matchedCoreBills = coreBillPayDimVoList.stream()
                        .filter(coreBillPayDimVo -> coreBillPayDimVo.getCoreBillId().equals(planCoreBillId))
                        .collect(Collectors.toList());
        if (matchedCoreBills == null || matchedCoreBills.size() == 0) {
            logger.info("[PrePayFreeze] 付款维度下的核心单据信息为空，财务应付单ID：{}，付款维度ID：{}，核心单据ID：{}。",
                        finapId, payDimId, planCoreBillId);
            return;
        }
        // Several vos can share an id when the same core bill was grouped under more than one
        // settle org; only the first is used and the rest are just logged.
        if (matchedCoreBills.size() > 1) {
            logger.info("[PrePayFreeze] 匹配到多条核心单据，财务应付单ID：{}，付款维度ID:{}，核心单据ID：{}，核心单据信息：{}。", finapId, payDimId, planCoreBillId, matchedCoreBills);
        }
        Map<String, Map<BigDecimal, BigDecimal>> dimAmountMap = matchedCoreBills.get(0).getDimAmountMap();
        if (dimAmountMap == null || dimAmountMap.size() == 0) {
            logger.info("[PrePayFreeze] 核心单据的维度金额为空，财务应付单ID：{}，付款维度ID:{}，核心单据ID：{}。", finapId, payDimId, planCoreBillId);
            return;
        }
        // 按计划行的维度值取核心单据在该维度上的金额
        Map<BigDecimal, BigDecimal> dimAmount = dimAmountMap.get(dimVlue);
        if (dimAmount == null || dimAmount.size() == 0) {
            logger.info("[PrePayFreeze] 核心单据的维度金额为空，财务应付单ID：{}，付款维度ID:{}，核心单据ID：{}",
                        finapId, payDimId, planCoreBillId);
            return;
        }
        // Every agreed/paid pair under the key is added, in the map's iteration order.
        dimAmount.entrySet().forEach(entry -> {
            BigDecimal prePayAmount = entry.getKey();
            BigDecimal paidPrePayAmount = entry.getValue();
            finapPlanPayDimVo.putPlanDimAmtMap(planCoreBillId, prePayAmount, paidPrePayAmount);
        });
    }

    /**
     * 按收付款维度匹配财务应付单付款计划行与核心单据，获取需要冻结/解冻的财务应付单计划行。
     *
     * @param ALLfinapPlanDimGroup <财务应付单id, <付款计划行维度信息>>
     * @param payDimCoreBillMap <收付款维度id, <核心单据信息>>
     * @param freeze 冻结/解冻
     * @return <财务应付单id, <计划行id>>
     */
    public Map<Long, Set<Long>> queryFinBillNeedFreezeEntryByPayDimension(
            Map<Long, List<FinapPlanPayDimVo>> ALLfinapPlanDimGroup,
            Map<Long, List<CoreBillPayDimVo>> payDimCoreBillMap, boolean freeze) {
        // Normal path, without the overpay-change mode.
        return queryFinBillNeedFreezeEntryByPayDimension(ALLfinapPlanDimGroup, payDimCoreBillMap, freeze, false);
    }

    public Map<Long, Set<Long>> queryFinBillNeedFreezeEntryByPayDimension(
            Map<Long, List<FinapPlanPayDimVo>> ALLfinapPlanDimGroup,
            Map<Long, List<CoreBillPayDimVo>> payDimCoreBillMap, boolean freeze, boolean isOverPayChange) {
        // Selects plan rows for the freeze call by matching each plan vo with its core bill, or
        // its contract, on id, org and supplier master. Matched vos get their dimension prepay
        // amounts filled, and then isFreeze() decides. In overpay-change mode, and when freezing,
        // rows where it returns true are selected. When unfreezing, rows where it returns false
        // are selected. An empty plan map returns an empty result before any key is built.
        Map<Long, Set<Long>> finBlllIdToEntryIdsByPayDimension = new HashMap<>(16);
        if (ALLfinapPlanDimGroup == null || ALLfinapPlanDimGroup.size() == 0) {
            logger.info("[PrePayFreeze] 按付款维度查询需要冻结的应付单计划行分录，ALLfinapPlanDimGroup is empty.");
            return finBlllIdToEntryIdsByPayDimension;
        }
        Map<Long, Set<String>> coreBillKeys = getCoreBillMatchKey(payDimCoreBillMap);

        for (Entry<Long, List<FinapPlanPayDimVo>> entry : ALLfinapPlanDimGroup.entrySet()) {
            Long finapId = entry.getKey();
            List<FinapPlanPayDimVo> finapPlanPayDimVoList = entry.getValue();
            logger.info("[PrePayFreeze] 遍历财务应付单计划行，并完善分组维度上预付金额+已付预付款金额 start. finapId={}, finapPlanPayDimVoList.size={}", finapId, finapPlanPayDimVoList.size());

            for (FinapPlanPayDimVo finapPlanPayDimVo : finapPlanPayDimVoList) {
                Long planCoreBillId = finapPlanPayDimVo.getPlanCoreBillId();
                Long planContractId = finapPlanPayDimVo.getPlanContractId();
                Long orgId = finapPlanPayDimVo.getOrgId();
                Long asstactId = finapPlanPayDimVo.getSupplierMasterId();
                // Example: plan core bill 100, org 10, supplier master 7 give "100_10_7", which
                // must equal a key built for core bill 100 from its entry settle org and invoice
                // supplier.
                String matchCoreKey = planCoreBillId + "_" + orgId + "_" + asstactId;
                Set<String> coreMatchKey = coreBillKeys.get(planCoreBillId);
                String matchContractKey = planContractId + "_" + orgId + "_" + asstactId;
                Set<String> contractMatchKey = coreBillKeys.get(planContractId);
                // A match on either the core bill or the contract is enough; rows that match
                // neither are only logged and are never frozen or unfrozen here.
                if ((coreMatchKey != null && coreMatchKey.contains(matchCoreKey))
                        || (contractMatchKey != null && contractMatchKey.contains(matchContractKey))) {
                    fillCoreBillDimPrePayAmt(finapPlanPayDimVo, planCoreBillId, payDimCoreBillMap);
                    // The amounts of the linked contract are added on top of the core bill's, so
                    // isFreeze() sees both.
                    if (planContractId != 0) {
                        fillCoreBillDimPrePayAmt(finapPlanPayDimVo, planContractId, payDimCoreBillMap);
                    }
                    // Overpay-change mode ignores the freeze flag and always collects the rows
                    // that isFreeze() reports as needing a freeze.
                    if (isOverPayChange) {
                        if (finapPlanPayDimVo.isFreeze()) {
                            finBlllIdToEntryIdsByPayDimension.computeIfAbsent(finapId, k -> new HashSet<>(16))
                                    .add(finapPlanPayDimVo.getPlanId());
                        }
                    } else {
                        if (freeze) {
                            if (finapPlanPayDimVo.isFreeze()) {
                                finBlllIdToEntryIdsByPayDimension.computeIfAbsent(finapId, k -> new HashSet<>(16))
                                        .add(finapPlanPayDimVo.getPlanId());
                            }
                        } else {
                            // When unfreezing, rows are collected only once isFreeze() no longer
                            // asks for a freeze.
                            if (!finapPlanPayDimVo.isFreeze()) {
                                finBlllIdToEntryIdsByPayDimension.computeIfAbsent(finapId, k -> new HashSet<>(16))
                                        .add(finapPlanPayDimVo.getPlanId());
                            }
                        }
                    }
                }else {
                    logger.info("[PrePayFreeze] 财务应付{}，与核心单据{}匹配维度为：{}，匹配失败；与合同{}匹配维度为：{}，匹配失败，不处理。",finapId, planCoreBillId, coreMatchKey, planContractId, contractMatchKey);
                }
            }
            logger.info("[PrePayFreeze] 遍历财务应付单计划行，并完善分组维度上预付金额+已付预付款金额 end. finapId={}", finapId);
        }
        return finBlllIdToEntryIdsByPayDimension;
    }

    /**
     * 按核心单据id查询不允许超付的核心单据付款计划上的约定预付金额，并按收付款维度分组累加。
     * key 为 核心单据id#维度值，value 为预付金额合计。
     */
    protected Map<String, BigDecimal> queryHadPrePayByDimGroup(String coreBillType, Set<Long> coreBillIds,
                                                               String payEntryKey, String dimensionName,
                                                               LinkedHashSet<String> dimFieldNames,
                                                               Map<Long, Set<String>> hadPreBillMap) {
        // Adds the no-overpay, prepay and positive-amount conditions on the given pay entry and
        // delegates. Null or empty ids return an empty map without querying.
        Map<String, BigDecimal> result = new HashMap<>(16);
        if (coreBillIds == null || coreBillIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("id", "in", coreBillIds);
        filter.and("isallowoverpay", "=", Boolean.FALSE);
        filter.and(new QFilter(payEntryKey + ".payamount", ">", BigDecimal.ZERO));
        filter.and(new QFilter(payEntryKey + ".isprepay", "=", Boolean.TRUE));
        return queryHadPrePayByDimGroup(coreBillType, filter, payEntryKey, dimensionName, dimFieldNames, hadPreBillMap);
    }

    /**
     * 按过滤条件查询核心单据付款计划上的约定预付金额，并按收付款维度分组累加。
     * key 为 核心单据id#维度值，value 为预付金额合计；有预付的核心单据记录到 hadPreBillMap。
     */
    protected Map<String, BigDecimal> queryHadPrePayByDimGroup(String coreBillType,
                                                               QFilter filter,
                                                               String payEntryKey,
                                                               String dimensionName,
                                                               LinkedHashSet<String> dimFieldNames,
                                                               Map<Long, Set<String>> hadPreBillMap) {
        // Sums agreed prepay amounts per "billId#v1_v2_" key and records every key produced for a
        // bill in hadPreBillMap when it is non-null. Full bills are loaded so the pay entry
        // collection can be walked. The filter selects bills, not rows, so non-prepay and
        // non-positive rows are checked again in the loop. Example: bill 100, dimension values 5
        // and 8, rows 300 and 200 give "100#5_8_" -> 500. Any failure becomes a KDBizException
        // with a localized message.
        Map<String, BigDecimal> result = new HashMap<>(16);
        if (filter == null) {
            return result;
        }
        try {
            String payAmtField = payEntryKey + ".payamount";
            String isprepay = payEntryKey + ".isprepay";
            StringBuilder selector = new StringBuilder("id,").append(payAmtField).append(",").append(isprepay);
            for (String f : dimFieldNames) {
                selector.append(",").append(f);
            }
            DynamicObject[] bills = BusinessDataServiceHelper.load(coreBillType, selector.toString(), new QFilter[] {filter});
            // One builder is reused for every entry, so it must be cleared before each key.
            StringBuilder sb = new StringBuilder(150);
            for (DynamicObject bill : bills) {
                Long billId = bill.getLong("id");
                DynamicObjectCollection entries = bill.getDynamicObjectCollection(payEntryKey);
                for (DynamicObject entry : entries) {
                    BigDecimal amt = entry.getBigDecimal("payamount");
                    boolean isPrePay = entry.getBoolean("isprepay");
                    if (!isPrePay) {
                        continue;
                    }
                    if (amt == null || amt.compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }

                    // 构建维度key（复用StringBuilder）
                    sb.setLength(0);
                    // 遍历维度字段
                    for (String fullName : dimFieldNames) {
                        // The dimension names come as "entry.field". Only the part after the first
                        // dot is read from the entry object, so every configured name must contain
                        // a dot; a name without one throws, and the catch turns that into the
                        // KDBizException.
                        String f = fullName.split("\\.")[1];
                        Object val = entry.get(f);

                        // 兼容维度类型：如果是基础资料类型，那么取主数据值
                        if (val instanceof DynamicObject) {
                            DynamicObject valObj = getMasterObject(val);
                            val = valObj.getPkValue();
                        }

                        // A null value becomes "0" and every value ends with "_", giving the same
                        // shape as buildDimKeyFromRow so that keys from core bills, pay bills and
                        // plan rows can be compared.
                        sb.append(val == null ? "0" : val.toString()).append("_");
                    }
                    String mapKey = buildCoreBillDimKey(billId, sb.toString());
                    // 按维度key累加
                    result.merge(mapKey, amt, BigDecimal::add);

                    // 记录核心单据预付过的单据
                    if (hadPreBillMap != null) {
                        // The same key can be added many times for one bill; the set keeps it
                        // once.
                        hadPreBillMap.computeIfAbsent(billId, k -> new HashSet<>()).add(mapKey);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            // The message names the dimension and core bill type. The original exception is logged
            // only, not chained into the KDBizException.
            String msg = ResManager.loadKDString("按收付款维度[{0}]查询核心单据[{1}]的预付款异常，请检查！", "FinApAuditFreezeService_4", "fi-arapcommon",
                    new Object[] {dimensionName, coreBillType});
            logger.error("[PrePayFreeze] 按维度分组查询约定预付失败: coreBillType={}, dimensionId={}, filter = {}", coreBillType, dimensionName, filter, e);
            throw new KDBizException(msg);
        }
    }

    /**
     * 构建核心单据维度的唯一key，用于匹配
     * 格式：核心单据id#值1_值2_...
     */
    private String buildCoreBillDimKey(Long coreBillId, String dimValueKey) {
        // The single key format shared by core bill prepay, paid prepay and plan row keys.
        // Example: id 100 with values "5_8_" gives "100#5_8_". Changing it on one side alone would
        // break every amount lookup.
        return coreBillId + "#" + dimValueKey;
    }

    /**
     * 按收付款维度分组查询付款单已付预付金额（应付金额 - 退款金额），key 为 核心单据id#维度值
     */
    protected Map<String, BigDecimal> queryPrePayBillByDimGroup(QFilter payBillFilter,
                                                                LinkedHashSet<String> dimFieldNames) {
        // Sums payable minus refund per "coreBillId#values_" over pay bill entries chosen by the
        // caller's filter, with the dimension fields added to the selection. A null filter returns
        // empty. Unlike the core bill side, query errors are only logged and the partial result is
        // returned.
        Map<String, BigDecimal> result = new HashMap<>(16);
        if (payBillFilter == null) {
            logger.error("[PrePayFreeze] 付款单过滤条件为空： payBillFilter={}", payBillFilter);
            return result;
        }

        try {
            StringBuilder selector = new StringBuilder("entry.e_corebillid,entry.e_payableamt,entry.e_refundamt");
            for (String f : dimFieldNames) {
                selector.append(",").append(f);
            }
            try (DataSet ds = QueryServiceHelper.queryDataSet("finapfreezepay", "cas_paybill", selector.toString(),
                    new QFilter[] {payBillFilter}, null)) {
                for (Row row : ds) {
                    Long coreBillId = row.getLong("entry.e_corebillid");
                    BigDecimal payAmt =
                            row.getBigDecimal("entry.e_payableamt").subtract(row.getBigDecimal("entry.e_refundamt"));
                    // DataSet rows are flat, so the full "entry.field" names are used directly,
                    // whereas the core bill side reads the short names from loaded entry objects.
                    String dimValueKey = buildDimKeyFromRow(row, dimFieldNames);
                    // Entries that reference the core bill only by number have id 0, and their
                    // amounts collect under "0#..." keys.
                    result.merge(buildCoreBillDimKey(coreBillId, dimValueKey), payAmt, BigDecimal::add);
                }
            }
        } catch (Exception e) {
            logger.error("[PrePayFreeze] 按维度分组查询已付预付失败:", e);
        }
        logger.info("[PrePayFreeze] queryPrePayBillByDimGroup: result={}", result);
        return result;
    }

    /**
     * 从单据行数据中构建维度key
     *
     * @param row 单据行数据
     * @param fieldNames 维度字段名列表
     * @return 维度key
     */
    protected String buildDimKeyFromRow(Row row, LinkedHashSet<String> fieldNames) {
        // Joins the values of the given fields in set order, each followed by "_". A null or empty
        // field set gives "", so the full key becomes "id#". A field that cannot be read is logged
        // and counts as null, which writes "0".
        if (fieldNames == null || fieldNames.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(150);
        for (String fieldName : fieldNames) {
            Object val = null;
            try {
                val = row.get(fieldName);
            } catch (Exception e) {
                logger.error("[PrePayFreeze] 获取字段值失败: fieldName={}", fieldName, e);
            }

            // 兼容维度类型：如果是基础资料类型，那么取主数据值
            if (val instanceof DynamicObject) {
                DynamicObject valObj = getMasterObject(val);
                val = valObj.getPkValue();
            }

            sb.append(val == null ? "0" : val.toString()).append("_");
        }
        logger.info("[PrePayFreeze] buildDimKeyFromRow: fieldNames={}, dimKey={}", fieldNames, sb.toString());
        return sb.toString();
    }

    protected Map<String, Long> getConNumber2IdMapFromFinap(long finapId) {
        // Maps contract number -> contract id from the finap bill's detail entries. The query
        // returns one row per entry, so a number that repeats keeps the id of the last row read.
        Map<String, Long> conNumber2IdMap = new HashMap<>(16);
        try (DataSet finDetailDataSet = QueryServiceHelper.queryDataSet("finfreeze", "ap_finapbill",
                                                                        "id,detailentry.e_conbillnumber,detailentry.e_conbillid",
                new QFilter[]{new QFilter("id", "=", finapId)}, null)) {
            for (Row row : finDetailDataSet) {
                String conBillNumber = row.getString("detailentry.e_conbillnumber");
                Long conBillId = row.getLong("detailentry.e_conbillid");
                conNumber2IdMap.put(conBillNumber, conBillId);
            }
        }
        return conNumber2IdMap;
    }

    /**
     * 以收付款维度分组查询应付单计划的维度，key: finapId, val: List
     * @param dimFieldNames 收付款维度
     * @param payDimId 收付款维度id
     */
    protected Map<Long, List<FinapPlanPayDimVo>> queryFinapPlanDimGroup(QFilter[] finapBillFilter,
                                                              LinkedHashSet<String> dimFieldNames, Map<String, Long> conNumber2IdMap, Long payDimId) {
        // Builds finap id -> plan vos for one payment dimension. Each plan row gets the supplier
        // master id, a core bill id (resolved from the number when missing), and its dimension key
        // for that core bill. When the row names a contract, the contract id is resolved and a
        // second key is added for it. Rows whose supplier cannot be loaded are skipped. Errors are
        // logged and rethrown.
        Map<Long, List<FinapPlanPayDimVo>> result = new HashMap<>(16);
        if (finapBillFilter == null) {
            return result;
        }
        try {
            StringBuilder selector = new StringBuilder(100).append("id, billno, org.id, asstact.id, planentity.id, planentity.plancorebillid, "
                            + "planentity.plancorebillno, planentity.plancontract, planentity.plancorebilltype");
            for (String f : dimFieldNames) {
                selector.append(",").append(f);
            }
            // Lazily filled per finap bill, so detail entries are queried at most once per bill
            // within this call when the caller passes no contract map.
            Map<Long, Map<String, Long>> finapConNumber2IdMap = new HashMap<>(16);
            try (DataSet ds = QueryServiceHelper.queryDataSet("finapfreeze", "ap_finapbill",
                                                              selector.toString(), finapBillFilter, null)) {
                for (Row row : ds) {
                    Long finapBillId = row.getLong("id");
                    String billNo = row.getString("billno");
                    Long planId = row.getLong("planentity.id");
                    Long orgId = row.getLong("org.id");
                    Long asstactId = row.getLong("asstact.id");
                    Long masterId = supplierMasterIds.get(asstactId);
                    if (masterId == null) {
                        DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,masterid",
                                new QFilter[] {new QFilter("id", "=", asstactId)});
                        if (supplier == null) {
                            logger.info("supplier is null : master id is {}", masterId);
                            continue;
                        }
                        masterId = supplier.getLong("masterid");
                        supplierMasterIds.put(supplier.getLong("id"), masterId);
                    }
                    Long planCoreBillId = row.getLong("planentity.plancorebillid");
                    String planCoreBillType = row.getString("planentity.plancorebilltype");
                    String planCoreBillNo = row.getString("planentity.plancorebillno");
                    // Id 0 means the plan row references its core bill only by number;
                    // billNoIdList supplies the first matching id, or 0 when none matches.
                    if (planCoreBillId == 0) {
                        List<Long> coreBillIdList =
                                billNoIdList.stream().filter(e -> e.match(orgId, planCoreBillType, planCoreBillNo)).map(CoreBilVo::getCoreBillId).collect(Collectors.toList());
                        logger.info("orgId：{},planCoreBillType：{}, planCoreBillNo: {}=> coreBillIdList: {}", orgId,
                                    planCoreBillType, planCoreBillNo, coreBillIdList);
                        planCoreBillId = (coreBillIdList == null || coreBillIdList.isEmpty()) ? 0L : coreBillIdList.get(0);
                    }
                    FinapPlanPayDimVo finapPlanVo = new FinapPlanPayDimVo().setFinapId(finapBillId).setBillno(billNo).setPayDimId(payDimId).setPlanId(planId).setOrgId(orgId)
                            .setSupplierMasterId(masterId).setPlanCoreBilltype(planCoreBillType).setPlanCoreBillId(planCoreBillId);
                    String dimValueKey = buildDimKeyFromRow(row, dimFieldNames);
                    // Keys the dimension value by the plan's core bill id so
                    // fillCoreBillDimPrePayAmt can look it up with the same id.
                    finapPlanVo.putPlanDimMap(planCoreBillId, buildCoreBillDimKey(planCoreBillId, dimValueKey));
                    // The vo is added before contract handling, so plan rows whose contract cannot
                    // be resolved still appear without a contract id.
                    result.computeIfAbsent(finapBillId, k -> new ArrayList<>(16)).add(finapPlanVo);
                    String connNumber = row.getString("planentity.plancontract");
                    if (StringUtils.isEmpty(connNumber)) {
                        continue;
                    }
                    finapPlanVo.setPlanContract(connNumber);
                    List<Long> coreBillIdList = billNoIdList.stream().filter(e -> e.match(orgId, "conm_purcontract", connNumber)).map(CoreBilVo::getCoreBillId).collect(Collectors.toList());
                    Long contractId = (coreBillIdList == null || coreBillIdList.isEmpty()) ? 0L : coreBillIdList.get(0);
                    if (contractId == 0) {
                        // Without a caller map, the contract id comes from the finap bill's own
                        // detail entries, read once per finap bill.
                        if (conNumber2IdMap == null) {
                            logger.info("调用方没传入合同号/合同ID映射关系，尝试从财务应付明细上找");
                            if (finapConNumber2IdMap.get(finapBillId) == null) {
                                finapConNumber2IdMap.put(finapBillId, getConNumber2IdMapFromFinap(finapBillId));
                            }
                            contractId = finapConNumber2IdMap.get(finapBillId).get(connNumber);
                        } else {
                            contractId = conNumber2IdMap.get(connNumber);
                        }
                        // An unresolved contract stops contract handling for this row only; the vo
                        // added above stays.
                        if (contractId == null || contractId == 0) {
                            logger.info("finapBillId：{}, plancontract:{} ", finapBillId, connNumber);
                            continue;
                        }
                        finapPlanVo.setPlanContractId(contractId);
                        // A second dimension key under the contract id lets the contract's prepay
                        // amounts be matched as well.
                        finapPlanVo.putPlanDimMap(contractId, buildCoreBillDimKey(contractId, dimValueKey));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("[PrePayFreeze] 查询财务应付单付款计划维度分组", e);
            throw e;
        }
        logger.info("[PrePayFreeze] queryFinapPlanDimGroup: result={}", result);
        return result;
    }

    /**
     * 得到不同核心单据的付款分录关键字
     * @param coreBillType 核心单据类型
     * @return 付款分录关键字
     */
    protected String getCorePayEntryKey(String coreBillType) {
        // Any type other than the two named, which includes pm_purorderbill and
        // pm_om_purorderbill, uses purbillentry_pay.
        switch (coreBillType) {
            case "conm_purcontract": {
                return "payentry";
            }
            case "sctm_scpo": {
                return "billentry_pay";
            }
            default: {
                return "purbillentry_pay";
            }
        }
    }

    /**
     * 判断核心单据关联分录对应的财务应付单是否需要冻结
     */
    private boolean isPlanEntryNeedFreeze(Map<Long, Set<Long>> splitDimensionMap, Row planDataRow, Set<Long> coreBillIds) {
        // Returns true when the plan row's core bill, resolved from its number when the id is 0,
        // is in coreBillIds. When the plan row has no core bill at all, it falls back to its split
        // dimension: true if any core bill id collected from detail entries with the same split
        // dimension id is in coreBillIds. Example: a plan row with split 3 and no core bill,
        // detail entries with split 3 referencing 100, and coreBillIds {100} give true.
        Long orgId = planDataRow.getLong("org.id");
        Long planCoreBillId = planDataRow.getLong("planentity.plancorebillid");
        String coreBillNo = planDataRow.getString("planentity.plancorebillno");
        Long splitDimensionId = planDataRow.getLong("planentity.p_splitdimensionid");
        String coreBillType = planDataRow.getString("planentity.plancorebilltype");

        if (planCoreBillId == 0) {
            List<Long> coreBillIdList =
                    billNoIdList.stream().filter(e -> e.match(orgId, coreBillType, coreBillNo)).map(CoreBilVo::getCoreBillId).collect(Collectors.toList());
            logger.info("orgId：{},coreBillType：{}, coreBillNo: {}=> coreBillIds: {}", orgId, coreBillType, coreBillNo,
                        coreBillIds);
            planCoreBillId = (coreBillIdList == null || coreBillIdList.isEmpty()) ? 0L : coreBillIdList.get(0);
        }
        if (planCoreBillId != 0 && coreBillIds.contains(planCoreBillId)) {
            return true;
        } else if (planCoreBillId == 0 && splitDimensionMap.get(splitDimensionId) != null) {
            return coreBillIds.stream().anyMatch(splitDimensionMap.get(splitDimensionId)::contains);
        }
        return false;
    }

    /**
     * 通过财务应付单及对应的核心单据，查询需要冻结/解冻的财务应付单id和对应的计划行id。
     * 按物料结算的财务应付单整单处理；解冻时，存在在途预付的按物料结算单据不解冻。
     *
     * @param finIdToNeedFreezeCoreBillIds <财务应付单id,核心单据id>
     * @return <财务应付单id, <计划行id>>
     */
    public Map<Long, Set<Long>> queryFinBillNeedFreezeEntry(Map<Long, Set<Long>> finIdToNeedFreezeCoreBillIds,
                                                            boolean freeze) {
        // Turns finap id -> core bill ids into finap id -> plan row ids, looking only at approved
        // bills. For bills whose org settles by material (mode 1), the row set is replaced by an
        // empty set, meaning the whole bill. When unfreezing, whole-bill candidates are removed if
        // another core bill they reference still has prepay in transit. An empty input returns at
        // once.
        Map<Long, Set<Long>> finBlllIdToPlanEntryIds = new HashMap<>(16);
        if (finIdToNeedFreezeCoreBillIds.size() == 0) {
            return finBlllIdToPlanEntryIds;
        }
        logger.info("needfreebillid_corebillids: {}", finIdToNeedFreezeCoreBillIds.toString());

        // 1.查询应付单计划行
        Set<Long> finApBillIds = finIdToNeedFreezeCoreBillIds.keySet();
        Map<Long, Long> finOrgMap = new HashMap<>(16);
        Set<Long> curCoreBillIds = new HashSet<>(16);

        // Both DataSets return one row per entry and are limited to status C; bills in other
        // statuses produce no rows and no finOrgMap entry.
        try (DataSet finDataSet = QueryServiceHelper.queryDataSet("finfreeze", "ap_finapbill",
                        "id,asstacttype,asstact.id,billno,org.id,planentity.id,planentity.plancorebillid,planentity.plancorebillno,planentity.plancorebilltype,planentity.seq,planentity.planpricetax,planentity.plansettledamt,planentity.p_splitdimensionid",
                        new QFilter[] {new QFilter("id", "in", finApBillIds), new QFilter("billstatus", "=", "C")},
                        null);
                DataSet finDetailDataSet = QueryServiceHelper.queryDataSet("finfreeze", "ap_finapbill",
                        "id,org.id,detailentry.corebilltype,detailentry.corebillid,detailentry.corebillno,detailentry.e_splitdimensionid",
                        new QFilter[] {new QFilter("id", "in", finApBillIds), new QFilter("billstatus", "=", "C")},
                        null)) {
            logger.info("finDetailDataSet: {}", finDetailDataSet);
            Map<Long, Set<Long>> splitDimensionMap = new HashMap<>();
            // Builds split dimension id -> core bill ids from the detail entries. Unresolved ids
            // are stored as 0, and entries sharing a split dimension are pooled together.
            for (Row row : finDetailDataSet) {
                Long splitDimensionId = row.getLong("detailentry.e_splitdimensionid");
                Long entryCoreBillId = row.getLong("detailentry.corebillid");
                String coreBillNo = row.getString("detailentry.corebillno");
                String coreBillType = row.getString("detailentry.corebilltype");
                Long orgId = row.getLong("org.id");
                if (entryCoreBillId == 0) {
                    List<Long> coreBillIds = billNoIdList.stream().filter(e -> e.match(orgId, coreBillType, coreBillNo)).map(CoreBilVo::getCoreBillId).collect(Collectors.toList());
                    logger.info("orgId：{},coreBillType：{}, coreBillNo: {}=> coreBillIds: {}",
                                orgId,
                                coreBillType, coreBillNo, coreBillIds);
                    entryCoreBillId = (coreBillIds == null || coreBillIds.isEmpty()) ? 0L : coreBillIds.get(0);
                }
                splitDimensionMap.computeIfAbsent(splitDimensionId, k -> new HashSet<>()).add(entryCoreBillId);
            }

            logger.info("finDataSet: {}", finDataSet);
            for (Row row : finDataSet) {
                Long billId = row.getLong("id");
                Long orgId = row.getLong("org.id");
                BigDecimal planpricetax = row.getBigDecimal("planentity.planpricetax");
                BigDecimal plansettledamt = row.getBigDecimal("planentity.plansettledamt");
                // The org is recorded before any skip, so the whole-bill pass can still find it
                // for bills none of whose plan rows qualify.
                finOrgMap.put(billId, orgId);
                // Negative plan amounts are always skipped. When freezing, fully settled rows are
                // skipped too. Example: planpricetax 1000 with plansettledamt 1000 is skipped on
                // freeze but kept on unfreeze.
                if (planpricetax.compareTo(BigDecimal.ZERO) < 0 || (freeze && (plansettledamt.compareTo(planpricetax) == 0))) {
                    continue;
                }
                Set<Long> coreBillIds = finIdToNeedFreezeCoreBillIds.get(billId);
                if (coreBillIds == null) {
                    continue;
                }
                // Collects every core bill already handled in this call, so the unfreeze branch
                // does not check them again.
                curCoreBillIds.addAll(coreBillIds);
                if (isPlanEntryNeedFreeze(splitDimensionMap, row, coreBillIds)) {
                    finBlllIdToPlanEntryIds.computeIfAbsent(billId, k -> new HashSet<>(16)).add(row.getLong("planentity.id"));
                }
            }
        }
        // 按物料结算的直接冻结全表
        Set<Long> materialSettleBillIds = new HashSet<>(16);
        // Bills whose org settles by material keep their entry but lose their row ids, which
        // switches them to whole-bill handling.
        Iterator<Map.Entry<Long, Set<Long>>> iterator = finBlllIdToPlanEntryIds.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Set<Long>> entrySet = iterator.next();
            Long billId = entrySet.getKey();
            Long orgId = finOrgMap.get(billId);
            Integer settleModle = settleModelMap.get(orgId);
            if (settleModle == null) {
                settleModle = ArApHelper.getApSettleParam(orgId);
                settleModelMap.put(orgId, settleModle);
            }
            if (settleModle == 1) {
                materialSettleBillIds.add(billId);
                entrySet.getValue().clear();
            }
        }
        // 所有按物料结算的财务应付单都整单处理
        for (Long id : finApBillIds) {
            Long orgId = finOrgMap.get(id);
            if (orgId == null) {
                continue;
            }
            Integer settleModle = settleModelMap.get(orgId);
            if (settleModle == null) {
                settleModle = ArApHelper.getApSettleParam(orgId);
                settleModelMap.put(orgId, settleModle);
            }
            if (settleModle == 1) {
                materialSettleBillIds.add(id);
                finBlllIdToPlanEntryIds.put(id, new HashSet<>(2));
            }
        }

        logger.info("finBlllIdToPlanEntryIds: {}", finBlllIdToPlanEntryIds);
        // Only the unfreeze of whole bills settled by material needs this check: such a bill is
        // held back while any other core bill it references still has agreed prepay that has not
        // been fully paid.
        if (!freeze && materialSettleBillIds.size() > 0) {
            Set<Long> purOrderBillIds = new HashSet<>(16);
            Set<Long> conBillIds = new HashSet<>(16);
            Set<Long> scpoBillIds = new HashSet<>(16);
            Set<Long> pmomBillIds = new HashSet<>(16);
            Set<Long> otherCoreBillIds = new HashSet<>(16);
            // Reads detail entries so the other core bills each material bill references, and any
            // linked contract, can be collected.
            DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill",
                                                                          "id,org.id,asstact.id,detailentry.corebillid,detailentry.corebillno,detailentry"
                                                                                  + ".e_conbillid,detailentry.e_pricetaxtotal,detailentry.corebilltype",
                    new QFilter[] {new QFilter("id", "in", materialSettleBillIds)});
            logger.info("finApBills: {}", finApBills);
            for (DynamicObject bill : finApBills) {
                String coreBillType = bill.getString("detailentry.corebilltype");
                Long coreBillId = bill.getLong("detailentry.corebillid");
                Long conBillId = bill.getLong("detailentry.e_conbillid");
                // Detail rows with no core bill id, or with a negative price-tax total, contribute
                // no core bill here. Rows referenced only by number are picked up later through
                // billNoIdList.
                if (coreBillId == 0) {
                    continue;
                }
                BigDecimal pricetaxtotal = bill.getBigDecimal("detailentry.e_pricetaxtotal");
                if (pricetaxtotal.compareTo(BigDecimal.ZERO) < 0) {
                    continue;
                }
                // For a purchase order, both the order and its linked contract are checked, each
                // only if this call did not already handle it.
                if ("pm_purorderbill".equals(coreBillType)) {
                    if (!curCoreBillIds.contains(coreBillId)) {
                        purOrderBillIds.add(coreBillId);
                        otherCoreBillIds.add(coreBillId);
                    }
                    if (conBillId != 0L && !curCoreBillIds.contains(conBillId)) {
                        conBillIds.add(conBillId);
                        otherCoreBillIds.add(conBillId);
                    }
                } else {
                    if (curCoreBillIds.contains(coreBillId)) {
                        continue;
                    }
                    otherCoreBillIds.add(coreBillId);
                    if ("conm_purcontract".equals(coreBillType)) {
                        conBillIds.add(coreBillId);
                    } else if ("sctm_scpo".equals(coreBillType)) {
                        scpoBillIds.add(coreBillId);
                    } else if ("pm_om_purorderbill".equals(coreBillType)) {
                        pmomBillIds.add(coreBillId);
                    }
                }
            }
            // The shared list is rebuilt from these finap bills only, so bill number lookups below
            // see just this set and entries from earlier calls are dropped.
            billNoIdList.clear();
            for (String coreBillType: this.coreBillTypes) {
                fillCoreBillInfo(finApBills, coreBillType);
            }
            // 排除本次已处理的核心单据
            billNoIdList.stream().filter(v -> !curCoreBillIds.contains(v.getCoreBillId())).forEach(v -> {
                Long coreBillId = v.getCoreBillId();
                switch (v.getCoreBillType()) {
                    case "pm_purorderbill":
                        purOrderBillIds.add(coreBillId);
                        break;
                    case "conm_purcontract":
                        conBillIds.add(coreBillId);
                        break;
                    case "sctm_scpo":
                        scpoBillIds.add(coreBillId);
                        break;
                    case "pm_om_purorderbill":
                        pmomBillIds.add(coreBillId);
                        break;
                }
                otherCoreBillIds.add(coreBillId);
            });

            // 2.获取核心单据的约定预付金额，存在在途预付的财务应付单不解冻
            Set<Long> hadPreInTransitBillIds = new HashSet<>(16);
            // Map<核心单据id, 约定预付金额>
            Map<Long, BigDecimal> corePremAmtMap =
                    queryHadPrePayInTranSit(purOrderBillIds, conBillIds, scpoBillIds, pmomBillIds, freeze);
            logger.info("corePremAmtMap: {}", corePremAmtMap);
            // 生成核心单据+供应商Id集合
            Map<Long, String> coreBillMatchKeys = getCoreBillMatchKey(purOrderBillIds, conBillIds, scpoBillIds, pmomBillIds);
            // 3. 遍历核心单据对应的付款单，获取核心单据已付的预付款
            // <核心单据id, 已付款金额>
            Map<Long, BigDecimal> prePayBillAmtMap = queryPrePayBillByCoreBillId(otherCoreBillIds);
            logger.info("prePayBillAmtMap: {}", prePayBillAmtMap);

            // Decides per detail row whether its finap bill has prepay in transit; one such row is
            // enough to hold the whole bill back.
            for (DynamicObject bill : finApBills) {
                Long id = bill.getLong("id");
                if (hadPreInTransitBillIds.contains(id)) {
                    continue;
                }
                Long orgId = bill.getLong("org.id");
                String coreBillType = bill.getString("detailentry.corebilltype");
                Long coreBillId = bill.getLong("detailentry.corebillid");
                String coreBillNo = bill.getString("detailentry.corebillno");
                // Rows carrying only a core bill number are resolved through the rebuilt
                // billNoIdList; unresolved rows are ignored.
                if (coreBillId == 0) {
                    List<Long> coreBillIds =
                            billNoIdList.stream().filter(e -> e.match(orgId, coreBillType, coreBillNo)).map(CoreBilVo::getCoreBillId).collect(Collectors.toList());
                    logger.info("orgId：{},coreBillType：{}, coreBillNo: {}=> coreBillIds: {}", orgId, coreBillType,
                                coreBillNo, coreBillIds);
                    coreBillId = (coreBillIds == null || coreBillIds.isEmpty()) ? 0L : coreBillIds.get(0);
                }
                if (coreBillId == 0) {
                    continue;
                }
                Long conBillId = bill.getLong("detailentry.e_conbillid");
                Long asstactId = bill.getLong("asstact.id");
                Long masterId = supplierMasterIds.get(asstactId);
                if (masterId == null) {
                    DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,masterid", new QFilter[] {new QFilter("id", "=", asstactId)});
                    if (supplier == null) {
                        continue;
                    }
                    masterId = supplier.getLong("masterid");
                    supplierMasterIds.put(supplier.getLong("id"), masterId);
                }
                String matchKey = coreBillId + "_" + orgId + "_" + masterId;
                // A core bill with no key, or one whose key names another org or supplier master,
                // does not count for this finap bill.
                if (!matchKey.equals(coreBillMatchKeys.get(coreBillId))) {
                    continue;
                }
                BigDecimal coreBillPreAmt = corePremAmtMap.get(coreBillId);
                BigDecimal conBillPreAmt = corePremAmtMap.get(conBillId);
                // Neither the core bill nor its linked contract has agreed prepay on a no-overpay
                // bill, so this row puts no prepay in transit.
                if (coreBillPreAmt == null && conBillPreAmt == null) {
                    continue;
                }
                // 核心单据累计已付预付款大于等于约定预付金额，无在途预付
                BigDecimal corePreHadPayAmt = prePayBillAmtMap.get(coreBillId);
                // Paid prepay at or above the agreed amount means the core bill is fully prepaid.
                // Example: agreed 500 and paid 500 skip the row.
                if (corePreHadPayAmt != null && coreBillPreAmt != null && corePreHadPayAmt.compareTo(coreBillPreAmt) >= 0) {
                    continue;
                }
                // 采购订单还需判断关联合同的预付是否已付足
                if ("pm_purorderbill".equals(coreBillType)) {
                    // An order with no contract and not fully prepaid is in transit. With a
                    // contract, the row is in transit unless the contract also has agreed prepay
                    // that is fully paid. Example: contract agreed 300 and paid 300 clear the row.
                    if (conBillId == 0L) {
                        hadPreInTransitBillIds.add(id);
                    } else {
                        BigDecimal conSumPreAmt = prePayBillAmtMap.get(conBillId);
                        if (conBillPreAmt == null || conSumPreAmt == null || conSumPreAmt.compareTo(conBillPreAmt) < 0) {
                            hadPreInTransitBillIds.add(id);
                        }
                    }
                } else {
                    // Contracts, sctm_scpo and pm_om_purorderbill bills that are not fully prepaid
                    // always hold the finap bill back.
                    hadPreInTransitBillIds.add(id);
                }
            }
            logger.info("hadPreInTransitBillIds: {}", hadPreInTransitBillIds);
            // 存在在途预付的单据不解冻
            for (Long billId : hadPreInTransitBillIds) {
                // Removing the bill means it is not part of the unfreeze at all.
                finBlllIdToPlanEntryIds.remove(billId);
            }

        }
        return finBlllIdToPlanEntryIds;
    }

    /**
     * 根据单据状态过滤出需要冻结的的数据
     * @param finBillIdToPlanEntryIds <财务应付单id, <计划行id>>，计划行为空表示整单
     * @param freeze：true：冻结/false： 解冻
     * @return 可冻结/解冻的 <财务应付单id, <计划行id>>
     */
    public Map<Long, Set<Long>> filterCanFreezeData(Map<Long, Set<Long>> finBillIdToPlanEntryIds, boolean freeze) {
        // Splits the input into whole-bill ids (empty sets) and plan row ids, then reads the
        // current header and row freeze states and the latest ap_freezelog record per bill or row.
        // When freezing, only items not yet frozen are kept. When unfreezing, only frozen items
        // whose latest log is businessop allfreeze with optype auto are kept. A whole bill with no
        // log at all also passes, but a plan row without a log does not.
        Map<Long, Set<Long>> canFreezeBill = new HashMap<>(16);
        if (finBillIdToPlanEntryIds.size() == 0) {
            return canFreezeBill;
        }
        logger.info("freebillid_freebillentryids" + finBillIdToPlanEntryIds.toString());
        Set<Long> billIds = new HashSet<>(16);
        Set<Long> billEntryIds = new HashSet<>(16);

        Set<String> billIdStrs = new HashSet<>(16);
        Set<String> billEntryIdStrs = new HashSet<>(16);

        for (Entry<Long, Set<Long>> entrySet : finBillIdToPlanEntryIds.entrySet()) {
            Set<Long> entryIds = entrySet.getValue();
            if (entryIds.size() == 0) {
                Long billId = entrySet.getKey();
                billIds.add(billId);
                billIdStrs.add(String.valueOf(billId));
            } else {
                billEntryIds.addAll(entryIds);
                billEntryIdStrs.addAll(entryIds.stream().map(String::valueOf).collect(Collectors.toSet()));
            }
        }
        Map<Long, Boolean> billFreezeStatus = new HashMap<>(16);
        Map<Long, Boolean> entryFreezeStatus = new HashMap<>(16);

        // Any freezestate other than "unfreeze" counts as frozen. The query runs even when billIds
        // is empty.
        DynamicObjectCollection materialSettleBill = QueryServiceHelper.query("ap_finapbill", "id,freezestate",
                new QFilter[] {new QFilter("id", "in", billIds)});
        for (DynamicObject bill : materialSettleBill) {
            if ("unfreeze".equals(bill.getString("freezestate"))) {
                billFreezeStatus.put(bill.getLong("id"), false);
            } else {
                billFreezeStatus.put(bill.getLong("id"), true);
            }
        }

        DynamicObjectCollection planSettleBill = QueryServiceHelper.query("ap_finapbill",
                "id,planentity.id,planentity.e_freezestate",
                new QFilter[] {new QFilter("planentity.id", "in", billEntryIds)});
        // Rows are checked on their own e_freezestate, separately from the header state.
        for (DynamicObject bill : planSettleBill) {
            if ("unfreeze".equals(bill.getString("planentity.e_freezestate"))) {
                entryFreezeStatus.put(bill.getLong("planentity.id"), false);
            } else {
                entryFreezeStatus.put(bill.getLong("planentity.id"), true);
            }
        }

        Map<Long, Tuple<String, String>> billLastFreezeLogs = new HashMap<>(16);
        Map<Long, Tuple<String, String>> entryLastFreezeLogs = new HashMap<>(16);

        // Ordered by id and then newest first, so the first log seen per bill is its latest. The
        // tuple stores (businessop, optype).
        DynamicObjectCollection materialSettleBillFreezeLogs = QueryServiceHelper.query("ap_freezelog", "billid,optype"
                + ",businessop", new QFilter[] {new QFilter("billid", "in", billIdStrs)}, "billid,optime desc");
        for (DynamicObject log : materialSettleBillFreezeLogs) {
            Long billId = Long.valueOf(log.getString("billid"));
            if (billLastFreezeLogs.get(billId) == null) {
                String opType = log.getString("optype");
                String businessOp = log.getString("businessop");
                billLastFreezeLogs.put(billId, Tuple.create(businessOp, opType));
            }
        }
        DynamicObjectCollection planSettleBillFreezeLogs = QueryServiceHelper.query("ap_freezelog",
                "billid,billentryid,optype,businessop",
                new QFilter[] {new QFilter("billentryid", "in", billEntryIdStrs)}, "billentryid,optime desc");
        for (DynamicObject log : planSettleBillFreezeLogs) {
            Long billEntryId = Long.valueOf(log.getString("billentryid"));
            if (entryLastFreezeLogs.get(billEntryId) == null) {
                String opType = log.getString("optype");
                String businessOp = log.getString("businessop");
                entryLastFreezeLogs.put(billEntryId, Tuple.create(businessOp, opType));
            }
        }

        if (freeze) {
            for (Entry<Long, Set<Long>> entrySet : finBillIdToPlanEntryIds.entrySet()) {
                Long billId = entrySet.getKey();
                Set<Long> entryIds = entrySet.getValue();
                Set<Long> canFreezeEntryIds = new HashSet<>(16);
                // A whole bill that is already frozen is dropped; only unfrozen bills go on to be
                // frozen.
                if (entryIds.size() == 0) {
                    Boolean freezeState = billFreezeStatus.get(billId);
                    if (freezeState) {
                        continue;
                    }
                    canFreezeBill.put(billId, new HashSet<>(2));
                } else {
                    for (Long entryId : entryIds) {
                        Boolean entryFreezeState = entryFreezeStatus.get(entryId);
                        if (entryFreezeState) {
                            continue;
                        }
                        canFreezeEntryIds.add(entryId);
                    }
                    // A bill whose rows are all frozen already is dropped completely.
                    if (canFreezeEntryIds.size() != 0) {
                        canFreezeBill.put(billId, canFreezeEntryIds);
                    }
                }
            }
        } else {
            for (Entry<Long, Set<Long>> entrySet : finBillIdToPlanEntryIds.entrySet()) {
                Long billId = entrySet.getKey();
                Set<Long> entryIds = entrySet.getValue();
                Set<Long> canFreezeEntryIds = new HashSet<>(16);
                if (entryIds.size() == 0) {
                    Boolean freezeState = billFreezeStatus.get(billId);
                    if (!freezeState) {
                        continue;
                    }
                    Tuple<String, String> freezeLogTuple = billLastFreezeLogs.get(billId);
                    if (freezeLogTuple != null) {
                        // A manual freeze, or a row-level one, leaves the latest log different
                        // from allfreeze/auto, and the bill stays frozen.
                        if (!("allfreeze".equals(freezeLogTuple.item1) && "auto".equals(freezeLogTuple.item2))) {
                            // 不是整单自动冻结，不能自动解冻
                            continue;
                        }
                    }
                    canFreezeBill.put(billId, new HashSet<>(2));
                } else {
                    for (Long entryId : entryIds) {
                        Boolean entryFreezeState = entryFreezeStatus.get(entryId);
                        if (!entryFreezeState) {
                            continue;
                        }
                        Tuple<String, String> freezeLogTuple = entryLastFreezeLogs.get(entryId);
                        // Row-level unfreeze requires an allfreeze/auto latest log; rows with no
                        // log are kept frozen.
                        if (freezeLogTuple != null) {
                            if ("allfreeze".equals(freezeLogTuple.item1) && "auto".equals(freezeLogTuple.item2)) {
                                canFreezeEntryIds.add(entryId);
                            }
                        }
                    }

                    if (canFreezeEntryIds.size() != 0) {
                        canFreezeBill.put(billId, canFreezeEntryIds);
                    }
                }
            }
        }
        return canFreezeBill;
    }

    public List<FreezeParam> buildFreezeParams(Map<Long, Set<Long>> canFreezeBills, boolean freeze) {
        // Produces one FreezeParam per bill with opType auto and a localized reason that depends
        // on the direction. A non-empty id set makes it an entry-level request for those rows; an
        // empty set leaves entryFreeze unset, which covers the whole bill. An empty map returns an
        // empty list.
        List<FreezeParam> params = new ArrayList<>(16);
        if (canFreezeBills.size() == 0) {
            return params;
        }
        logger.info("canfreezebills" + canFreezeBills.toString());
        String freezeReason = freeze
                ? ResManager.loadKDString("采购业务存在在途预付，自动冻结。",
                "AbstractFinApPrePayFreezeService_0", "fi-arapcommon", new Object[0])
                : ResManager.loadKDString("采购业务按履约支付为“否”且已全部预付，或采购业务按履约支付为“是”，自动解冻。",
                "AbstractFinApPrePayFreezeService_1", "fi-arapcommon", new Object[0]);
        for (Entry<Long, Set<Long>> entrySet : canFreezeBills.entrySet()) {
            Long finApBillId = entrySet.getKey();
            Set<Long> entryIds = entrySet.getValue();
            FreezeParam param = new FreezeParam();
            param.setBillId(finApBillId);
            param.setFreezeReason(freezeReason);
            param.setOpType("auto");
            if (entryIds.size() != 0) {
                param.setEntryFreeze(true);
                param.setEntryIds(entryIds);
            }
            params.add(param);
        }
        return params;

    }

}
