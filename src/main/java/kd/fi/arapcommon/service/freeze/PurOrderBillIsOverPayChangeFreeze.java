/*
 * Decides which payable bills (ap_finapbill), and which of their plan entries, should be frozen or
 * unfrozen, based on the prepayment of purchase orders and of the purchase contracts above them.
 * getFinBillNeedFreezeEntry is the entry point and splits the given orders between whole-bill
 * control and per-payment-dimension control. On the whole-bill path, findNeedFreezeBill compares
 * prepay amounts from order and contract pay entries with paid amounts from cas_paybill.
 * getNeedFreezeApBillInfo then maps the chosen orders to matching audited payable bills. On the
 * dimension path, prepay and paid amounts are gathered per dimension for orders and contracts,
 * then passed to the superclass. The settleModelMap and supplierMasterIds caches are filled lazily
 * and reused across calls.
 */
package kd.fi.arapcommon.service.freeze;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.freeze.vo.CoreBilVo;
import kd.fi.arapcommon.service.freeze.vo.CoreBillPayDimVo;
import kd.fi.arapcommon.service.freeze.vo.FinapPlanPayDimVo;

/**
 * Prepay freeze rules for purchase orders (pm_purorderbill), which also use the prepayment of the
 * orders' upstream conm_purcontract bills.
 */
public class PurOrderBillIsOverPayChangeFreeze extends AbstractFinApPrePayFreezeService {
    protected static final Log logger = LogFactory.getLog(PurOrderBillIsOverPayChangeFreeze.class);


    /**
     * Whole-bill rule. It returns a map from payable bill id to the order ids that caused that
     * bill to be selected; an empty map means nothing is to change.
     */
    @Override
    protected Map<Long, Set<Long>> findNeedFreezeBill(Set<Long> ids, boolean freeze) {
        Set<Long> needFreezePurBillIds = new HashSet<>(16); // 需要解冻/冻结的采购订单id
        // The match keys must be read before filtering, because getNeedFreezeApBillInfo only
        // accepts payable rows whose key equals the one recorded here.
        Map<Long, String> coreMatchKeys = coreMatchKeys(ids, getCoreBillEntity());
        // The null argument means no contract-number map is collected on this path.
        Map<Long, Set<Long>> purId2ConmIds = getUpConmBillIds(ids, null);
        // All distinct contract ids across every order, so the contracts can be loaded in one
        // batch.
        Set<Long> conmBillIds = purId2ConmIds.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        if (freeze) { // 冻结逻辑
            // Orders and contracts are merged into one set so that a single cas_paybill query
            // returns paid sums for both kinds of bill.
            Set<Long> purAndConmBillIds = new HashSet<>(16);// 上下游单据id集合
            purAndConmBillIds.addAll(ids);
            purAndConmBillIds.addAll(conmBillIds);
            // Orders with no pay entries get no key and are skipped below; orders whose pay
            // entries are all non-prepay map to zero.
            Map<Long, BigDecimal> purPrePayAmtMap = getBillPrePayAmt(ids, getCoreBillEntity()); // 查询采购订单的预付金额
            Map<Long, BigDecimal> conmPrePayAmtMap = getBillPrePayAmt(conmBillIds, "conm_purcontract"); // 查询采购订单上游单据的预付金额

            // A bill with at least one prepay-type pay bill always gets a key, even if no row had
            // a counted status, so a present zero differs from an absent entry.
            Map<Long, BigDecimal> sumPrePayBills = loadPayedPreBillAmt(purAndConmBillIds);

            for (Long id : ids) {
                BigDecimal purPayAmt = purPrePayAmtMap.get(id); // 采购订单预付金额
                // An order with no prepay amount at all is never frozen by this rule.
                if (purPayAmt == null) {
                    continue;
                }
                BigDecimal purSumPreAmt = sumPrePayBills.get(id); // 采购订单历史的已付款金额
                // An order with no prepay-type pay bill of its own falls back to its contracts'
                // history.
                if (purSumPreAmt == null) {
                    Set<Long> upConmBillIds = purId2ConmIds.get(id); // 采购订单上游单据id集合
                    // An order with no upstream contract and no pay bill is frozen outright.
                    if (upConmBillIds == null) {
                        needFreezePurBillIds.add(id);
                        continue;
                    }
                    BigDecimal conmHadPayPreAmt = BigDecimal.ZERO; // 采购订单上游单据历史已付款金额
                    BigDecimal conmSumPreAmt = BigDecimal.ZERO; // 采购订单上游单据预付金额
                    boolean upConmHadPushPrePayBill = false; // 采购订单的上游单据是否存在已生成的预付单
                    // Sums prepay and paid amounts over all contracts of the order. For example,
                    // with contracts A (prepay 500, paid 300) and B (prepay 200, no pay bill),
                    // prepay is 700 and paid is 300, so the order freezes.
                    for (Long conmId : upConmBillIds) {
                        // A contract missing from the prepay map counts as zero prepay rather than
                        // being skipped.
                        BigDecimal conmPreAmt = conmPrePayAmtMap.getOrDefault(conmId, BigDecimal.ZERO); // 上游单据的预付金额
                        conmSumPreAmt = conmSumPreAmt.add(conmPreAmt);
                        BigDecimal conmPushedPreAmt = sumPrePayBills.get(conmId); // 上游单据历史已付款金额
                        if (conmPushedPreAmt != null) {
                            upConmHadPushPrePayBill = true;
                            conmHadPayPreAmt = conmHadPayPreAmt.add(conmPushedPreAmt);
                        }
                    }
                    // The paid-versus-prepay test is applied only when at least one contract has a
                    // pay bill; otherwise the order freezes.
                    if (upConmHadPushPrePayBill) { // 采购订单的上游单据存在已生成的预付单
                        if (conmHadPayPreAmt.compareTo(conmSumPreAmt) < 0) { // 上游单据历史已付款项金额小于预付金额
                            needFreezePurBillIds.add(id);
                        }
                        continue;
                    } else {
                        needFreezePurBillIds.add(id);
                        continue;
                    }
                } else {
                    // The order's own pay bills decide. For example, with prepay 1000 and paid 600
                    // it freezes; with paid 1000 or more it does not.
                    if (purSumPreAmt.compareTo(purPayAmt) < 0) { // 采购订单历史的已付款项金额小于预付金额
                        needFreezePurBillIds.add(id);
                    }
                }
            }
        } else {
            // Unfreeze rule: an order is released when it has no contract, or when all of its
            // contracts allow overpayment.
            Map<Long, Boolean> conmIsAllowOveryPay = new HashMap<>(16); // 上游单据是否允许超付的设置
            // Reads the isallowoverpay flag for every contract found above in a single query.
            DataSet conmBills = QueryServiceHelper.queryDataSet("purorderchange", "conm_purcontract", "id,isallowoverpay", new QFilter[]{new QFilter("id", "in", conmBillIds)}, null);
            try {
                for (Row row : conmBills) {
                    conmIsAllowOveryPay.put(row.getLong("id"), row.getBoolean("isallowoverpay"));
                }
            } finally {
                if (conmBills != null) {
                    conmBills.close();
                }
            }
            for (Long id : ids) {
                Set<Long> upConmBillIds = purId2ConmIds.get(id);
                if (upConmBillIds == null) {
                    needFreezePurBillIds.add(id);
                    continue;
                }
                boolean allUpConmAllowOver = true; // 上游单据是否全部 允许超付
                for (Long conmId : upConmBillIds) {
                    // A contract that the query did not return defaults to allowing overpayment.
                    // One contract returning false keeps the order frozen.
                    allUpConmAllowOver = allUpConmAllowOver && conmIsAllowOveryPay.getOrDefault(conmId, Boolean.TRUE);
                }
                if (allUpConmAllowOver) {
                    needFreezePurBillIds.add(id);
                }
            }
        }

        // The same lookup serves both directions. The freeze flag only changes the
        // unsettled-amount check inside it.
        return getNeedFreezeApBillInfo(needFreezePurBillIds, freeze, coreMatchKeys);
    }

    /**
     * 获取单据预付金额
     *
     * @param ids
     * @param coreBillEntity
     * @return
     */
    protected Map<Long, BigDecimal> getBillPrePayAmt(Set<Long> ids, String coreBillEntity) {
        // The method returns the sum of payamount over pay entries flagged isprepay, keyed by bill
        // id. For example, entries 100 (prepay), 50 (not prepay) and 30 (prepay) give 130.
        Map<Long, BigDecimal> coreBillPrePayAmt = new HashMap<>(16);

        QFilter filter = new QFilter("id", "in", ids);
        // The name of the pay entry depends on the entity, so the same method serves orders and
        // contracts.
        String corePayEntryKey = super.getCorePayEntryKey(coreBillEntity);
        String selectors = "id," + corePayEntryKey + ".payamount payamount,"
                + corePayEntryKey + ".isprepay isprepay";

        DataSet purDataSet = QueryServiceHelper.queryDataSet("finapfreeze", coreBillEntity, selectors, new QFilter[]{filter}, null);
        try {
            for (Row row : purDataSet) {
                Long purBillId = row.getLong("id");
                BigDecimal sumPurPerAmt = coreBillPrePayAmt.get(purBillId);
                // Non-prepay entries still add zero, so the bill gets a key even if none of its
                // entries is a prepayment.
                BigDecimal curPreAmt = row.getBoolean("isprepay") ? row.getBigDecimal("payamount") : BigDecimal.ZERO;
                if (sumPurPerAmt == null) {
                    coreBillPrePayAmt.put(purBillId, curPreAmt);
                } else {
                    coreBillPrePayAmt.put(purBillId, sumPurPerAmt.add(curPreAmt));
                }
            }
        } finally {
            if (purDataSet != null) {
                purDataSet.close();
            }
        }

        return coreBillPrePayAmt;
    }

    /**
     * The method maps each selected order id to the ids of the audited, not written-off payable
     * bills whose detail rows reference it and match its key.
     */
    protected Map<Long, Set<Long>> getNeedFreezeApBillInfo(Set<Long> purBillIds, boolean freeze,
                                                           Map<Long, String> coreBillKeys) {
        Map<Long, Set<Long>> finApFreezeInfo = new HashMap<>(16);
        // If there are no keys or no orders, no query is run and an empty map is returned.
        if (coreBillKeys.size() == 0 || purBillIds.size() == 0) {
            return finApFreezeInfo;
        }

        // Only bills with status C that are neither written off nor marked as having been written
        // off are read, one row per detail entry.
        DataSet finApBills = QueryServiceHelper.queryDataSet("apfreeze", "ap_finapbill", "id,org.id," +
                        "asstact.id,detailentry.corebillid,detailentry.e_conbillid," +
                        "detailentry.e_expensebillids_tag,detailentry.e_pricetaxtotal,detailentry.unsettleamt",
                new QFilter[]{new QFilter("detailentry.corebillid", "in", purBillIds),
                        new QFilter("iswrittenoff", "=", Boolean.FALSE),
                        new QFilter("hadwrittenoff", "=", Boolean.FALSE),
                        new QFilter("billstatus", "=", "C")}, null);
        try {
            for (Row row : finApBills) {
                BigDecimal pricetaxtotal = row.getBigDecimal("detailentry.e_pricetaxtotal");
                // Rows with a negative price-tax total never freeze or unfreeze their bill.
                if (pricetaxtotal.compareTo(BigDecimal.ZERO) < 0) { // 跳过负数金额的记录
                    continue;
                }
                String expenseBillIds = row.getString("detailentry.e_expensebillids_tag");
                // Rows carrying any expense-bill ids tag are left out.
                if (expenseBillIds != null && !"".equals(expenseBillIds)) { // 费用应付单和费用发票不支持按单冻结
                    continue;
                }
                // 应付组织 应付单-供应商
                Long orgId = row.getLong("org.id");
                BigDecimal unSettleAmt = row.getBigDecimal("detailentry.unsettleamt");
                // The settle parameter is looked up once per organisation and cached in
                // settleModelMap for later rows and calls.
                Integer settleModel = settleModelMap.get(orgId);
                if (settleModel == null) {
                    settleModel = ArApHelper.getApSettleParam(orgId);
                    settleModelMap.put(orgId, settleModel);
                }
                // Only when freezing, a bill under settle parameter 1 whose row has nothing left
                // unsettled is not frozen. Unfreezing ignores this check.
                if (freeze && 1 == settleModel && unSettleAmt.compareTo(BigDecimal.ZERO) <= 0) {
                    // 结算参数为1且未结算金额<=0
                    continue;
                }

                Long finApBillId = row.getLong("id");
                Long coreBillId = row.getLong("detailentry.corebillid");
                Long asstactId = row.getLong("asstact.id");
                // The supplier master id is cached per supplier id. Rows whose supplier cannot be
                // loaded are skipped.
                Long masterId = supplierMasterIds.get(asstactId);
                if (masterId == null) {
                    DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,masterid", new QFilter[]{new QFilter("id", "=", asstactId)});
                    if (supplier == null) {
                        continue; // 供应商不存在
                    }
                    masterId = supplier.getLong("masterid");
                    supplierMasterIds.put(supplier.getLong("id"), masterId);
                }

                // Key format is order id, org id and supplier master id joined by underscores, for
                // example 10, 5 and 7 give "10_5_7". It must match the key built for the order.
                String matchKey = coreBillId + "_" + orgId + "_" + masterId;
                // Payable rows of the order under another organisation or supplier master are
                // excluded.
                if (matchKey.equals(coreBillKeys.get(coreBillId))) {
                    finApFreezeInfo.computeIfAbsent(finApBillId, k -> new HashSet<>(16)).add(coreBillId);
                }
            }
        } finally {
            if (finApBills != null) {
                finApBills.close();
            }
        }

        return finApFreezeInfo;
    }


    /**
     * 查询生成的预付款单
     *
     * @param coreBillIds 核心单据ids
     * @return coreBillSumPrePayMap 核心单据已生成的预付单的累计预付款金额
     */
    protected Map<Long, BigDecimal> loadPayedPreBillAmt(Set<Long> coreBillIds) {
        // The method returns, per core bill id, the total of payable minus refund amounts on
        // prepay-type pay bill entries.
        Map<Long, BigDecimal> coreBillSumPrePayMap = new HashMap<>(16);
        QFilter payBillFilter = new QFilter("entry.e_corebillid", "in", coreBillIds);
        // Only pay bills with payment business type 202 are counted.
        payBillFilter.and("paymenttype.biztype", "=", "202");

        DataSet prePayBills = QueryServiceHelper.queryDataSet("finapfreezepay", "cas_paybill", "id,entry.e_corebillid," + "entry.e_payableamt,entry.e_refundamt,billstatus", new QFilter[]{payBillFilter}, null);
        try {
            for (Row row : prePayBills) {
                Long coreBillId = row.getLong("entry.e_corebillid");
                String billStatus = row.getString("billstatus");
                BigDecimal currentPayAmt = BigDecimal.ZERO;
                // Rows in other statuses add zero but still create the key. For example, one row
                // in status D with payable 300 and refund 50, plus one in status A, give 250.
                if ("D".equals(billStatus) || "F".equals(billStatus) || "I".equals(billStatus)) {
                    // 仅统计状态为D、F、I的付款单金额
                    currentPayAmt = row.getBigDecimal("entry.e_payableamt")
                            .subtract(row.getBigDecimal("entry.e_refundamt"));
                }
                // A pay bill with several entries for the same core bill adds each of them.
                coreBillSumPrePayMap.merge(coreBillId, currentPayAmt, BigDecimal::add);
            }
        } finally {
            if (prePayBills != null) {
                prePayBills.close();
            }
        }
        return coreBillSumPrePayMap;
    }

    /**
     * Subclasses can override this to apply the same rules to another core entity.
     */
    protected String getCoreBillEntity() {
        return "pm_purorderbill";
    }

    /**
     * The method maps each order id to the distinct contract ids named on its entries. If a map is
     * passed, it also records each contract number against its id.
     */
    private Map<Long, Set<Long>> getUpConmBillIds(Set<Long> purBillIds, Map<String, Long> conNumber2IdMap) {
        Map<Long, Set<Long>> purId2ConmIdMap = new HashMap<>(16);
        DataSet purBills = QueryServiceHelper.queryDataSet("purchange", getCoreBillEntity(),
                "id, billentry.conbillid, billentry.conbillnumber",
                new QFilter[]{new QFilter("id", "in", purBillIds)},
                null);
        try {
            for (Row row : purBills) {
                Long conmBillId = row.getLong("billentry.conbillid");
                // Entries without a contract carry id 0 and are ignored. An order whose entries
                // have none gets no key in the result.
                if (conmBillId == 0L) {
                    continue;
                }
                String conmBillNumber = row.getString("billentry.conbillnumber");
                Long purBillId = row.getLong("id");
                if (null != conNumber2IdMap) {
                    conNumber2IdMap.put(conmBillNumber, conmBillId);
                }
                purId2ConmIdMap.computeIfAbsent(purBillId, k -> new HashSet<>(16)).add(conmBillId);
            }
        } finally {
            if (purBills != null) {
                purBills.close();
            }
        }
        return purId2ConmIdMap;
    }


    /**
     * Entry point for plan-entry freezing. It returns payable bill id to the plan entry ids to
     * freeze or unfreeze, merged from the dimension path and the whole-bill path.
     */
    @Override
    protected Map<Long, Set<Long>> getFinBillNeedFreezeEntry(Set<Long> ids, boolean freeze) {
        Map<Long, Set<Long>> finBlllIdToEntryIds = new HashMap<>(16);
        if (null == ids || ids.size() == 0) {
            logger.info(" ids为空，直接返回");
            return finBlllIdToEntryIds;
        }
        //查询核心单据对应的付款维度
        Map<String, Map<Long, List<CoreBillPayDimVo>>> coreBillPayDimMap = new HashMap<>();
        // Freezing passes the id set, while unfreezing passes an id filter to another overload of
        // the same superclass query.
        if (freeze) {
            coreBillPayDimMap = super.queryPrepayCoreBillPayDim(getCoreBillEntity(), ids, null);
        } else {
            QFilter filter = new QFilter("id", "in", ids);
            coreBillPayDimMap = super.queryPrepayCoreBillPayDim(getCoreBillEntity(), filter, null);
        }
        //按整单进行控制：如果结算组织按按物料行结算 或者（按计划行结算且不存在付款维度）
        logger.info(" 拆分核心单据：结算组织按按物料行结算 或者（按计划行结算且不存在付款维度），则这部分核心单据，按照以前的逻辑（整单）进行冻结/解冻；否则按照维度进行冻结/解冻； coreBillPayDimMap: {}", coreBillPayDimMap);
        Set<Long> coreBillIds = new HashSet<>(16);
        Map<String, Map<Long, List<CoreBillPayDimVo>>> restCoreBillPayDimMap = new HashMap<>(16);
        // The outer key is the core bill type. The inner key is the payment dimension id, mapped
        // to the bills grouped under it.
        for (Map.Entry<String, Map<Long, List<CoreBillPayDimVo>>> entry : coreBillPayDimMap.entrySet()) {
            String coreBillType = entry.getKey();
            //付款维度ID: 单据列表
            Map<Long, List<CoreBillPayDimVo>> coreBillPayDimVoMap = entry.getValue();
            for (Map.Entry<Long, List<CoreBillPayDimVo>> dimEntry : coreBillPayDimVoMap.entrySet()) {
                Long payDimensionId = dimEntry.getKey();
                List<CoreBillPayDimVo> coreBillPayDimVoList = dimEntry.getValue();
                // 不存在付款维度或结算组织按物料行结算，一律按照整单进行控制
                if (noPayDimOrSettleByMaterial.equals(payDimensionId)) {
                    coreBillIds.addAll(coreBillPayDimVoList.stream().map(e -> e.getCoreBillId()).collect(Collectors.toSet()));
                    continue;
                }
                // 按物料行结算,一律按照整单进行控制
                coreBillIds.addAll(coreBillPayDimVoList.stream().filter(e -> e.getSettleModel() == 1).map(e -> e.getCoreBillId()).collect(Collectors.toSet()));
                // 按计划行结算，按照付款维度进行控制
                List<CoreBillPayDimVo> planSettleCoreBills = coreBillPayDimVoList.stream().filter(e -> e.getSettleModel() != 1).collect(Collectors.toList());
                if (planSettleCoreBills.size() > 0) {
                    restCoreBillPayDimMap.computeIfAbsent(coreBillType, k -> new HashMap<>(16)).computeIfAbsent(payDimensionId, k -> new ArrayList<>(16)).addAll(planSettleCoreBills);
                }
            }
        }
        //按计划行进行控制
        logger.info(" 按维度进行控制财务应付计划行是否冻结 start");
        // The dimension path runs first. Because of putAll order, a payable bill id returned by
        // both paths keeps the whole-bill entry set.
        if (!restCoreBillPayDimMap.isEmpty()) {
            logger.info("按维度进行控制财务应付计划行是否冻结：存在付款维度且按计划行结算的单据: {}", restCoreBillPayDimMap);
            Map<Long, Set<Long>> finBlllIdToEntryIdsByPayDimension = queryFinBillNeedFreezeEntryByPayDimension(restCoreBillPayDimMap, freeze);
            finBlllIdToEntryIds.putAll(finBlllIdToEntryIdsByPayDimension);
            logger.info("按维度进行控制财务应付计划行是否冻结：冻结的单据&计划行: {} ", finBlllIdToEntryIdsByPayDimension);
        }
        logger.info(" 按维度进行控制财务应付计划行是否冻结 end");
        logger.info(" 按整单进行控制财务应付计划行是否冻结 start");
        //按整单
        if (!coreBillIds.isEmpty()) {
            logger.info("按整单进行控制财务应付计划行是否冻结：存在按整单结算的核心单据: {}", coreBillIds);
            // The bill-level result from findNeedFreezeBill is expanded into plan entry ids by the
            // superclass.
            Map<Long, Set<Long>> finApFreezeInfo = findNeedFreezeBill(coreBillIds, freeze);
            Map<Long, Set<Long>> finBlllIdToEntryIdsByCoreBill = queryFinBillNeedFreezeEntry(finApFreezeInfo, freeze);
            finBlllIdToEntryIds.putAll(finBlllIdToEntryIdsByCoreBill);
            logger.info("按整单进行控制财务应付计划行是否冻结：冻结的单据&计划行: {} ", finBlllIdToEntryIdsByCoreBill);
        }
        return finBlllIdToEntryIds;
    }

    /**
     * This method replaces the contents of the passed map with the contracts' payment dimensions
     * and returns contract number to contract id. If no order has a contract, the map is left as
     * it is.
     */
    protected Map<String, Long> queryAdditoinalBillByPayDimension(Map<String, Map<Long, List<CoreBillPayDimVo>>> coreBillPayDimMap, boolean freeze) {
        Map<String, Long> conNumber2IdMap = new HashMap<>(16);
        Map<Long, List<CoreBillPayDimVo>> coreBillPayDimVoMap = coreBillPayDimMap.get(getCoreBillEntity());
        if (coreBillPayDimVoMap == null || coreBillPayDimVoMap.size() == 0) {
            logger.info("[PrePayFreeze] 查询采购订单上游的采购合同, coreBillPayDimVoMap is empty");
            return conNumber2IdMap;
        }
        // Every order id in any dimension of the order entity, taken from the VOs.
        Set<Long> ids = coreBillPayDimVoMap.values().stream().flatMap(Collection::stream).map(CoreBilVo::getCoreBillId).collect(Collectors.toSet());
        Map<Long, Set<Long>> purId2ConmIds = getUpConmBillIds(ids, conNumber2IdMap);
        Set<Long> conmBillIds = purId2ConmIds.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        logger.info(" 查询采购订单上游的采购合同 ids: {}, conmBillIds: {}, freeze:{}", ids, conmBillIds, freeze);

        if (conmBillIds != null && conmBillIds.size() > 0) {
            Map<String, Map<Long, List<CoreBillPayDimVo>>> connBillPayDimMap = super.queryPrepayCoreBillPayDim("conm_purcontract", conmBillIds, null);
            logger.info(" 查询合同单据对应的付款维度 end。 connBillPayDimMap : {}", connBillPayDimMap);
            // Clearing and refilling in place is what lets the caller's next query read contract
            // dimensions from the same map object.
            coreBillPayDimMap.clear();
            coreBillPayDimMap.putAll(connBillPayDimMap);
        }
        return conNumber2IdMap;
    }

    /**
     * Per-dimension rule. The order matters: order amounts are read first, then the map is
     * switched to contracts and read again, and the two results are merged by dimension id.
     */
    protected Map<Long, Set<Long>> queryFinBillNeedFreezeEntryByPayDimension(Map<String, Map<Long, List<CoreBillPayDimVo>>> coreBillPayDimMap, boolean freeze) {
        Map<Long, Set<Long>> finBlllIdToEntryIdsByPayDimension = new HashMap<>(16);
        if (coreBillPayDimMap.isEmpty()) {
            logger.info("[PrePayFreeze] 按付款维度分批查询核心单据的预付金额, coreBillPayDimMap is empty");
            return finBlllIdToEntryIdsByPayDimension;
        } else {
            logger.info("[PrePayFreeze] 按付款维度分批查询核心单据的预付金额 start。 coreBillPayDimMap : {}", coreBillPayDimMap);
        }

        // Filled by the batch queries. Its keys are the bills that have prepayment, and an empty
        // map ends the method early.
        Map<Long,Set<String>> hadPreBillMap = new HashMap<>();
        //按付款维度分批查询核心单据的预付金额
        Map<Long,List<CoreBillPayDimVo>> payDimCoreBillMap = new HashMap<>();
        // Unfreezing uses the overload with an extra true flag. The contract pass below always
        // uses the two-argument form.
        if (freeze){
            payDimCoreBillMap = queryHadPrePayByDimGroupBatch(coreBillPayDimMap, hadPreBillMap);
        }else{
            payDimCoreBillMap = queryHadPrePayByDimGroupBatch(coreBillPayDimMap, hadPreBillMap, true);
        }
        logger.info("[PrePayFreeze] 按付款维度分批查询核心单据的预付金额 end。 payDimCoreBillMap : {}", payDimCoreBillMap);

        logger.info("[PrePayFreeze] 按付款维度分批查询其它单据的预付金额 start。 ");
        //预付核心单据增加其他单据  增加 付款维度、对应的付款维度 hadPrePayAmt 合并
        Map<String, Long> conNumber2IdMap = queryAdditoinalBillByPayDimension(coreBillPayDimMap, freeze);
        Map<Long,List<CoreBillPayDimVo>> otherPayDimCoreBillMap = queryHadPrePayByDimGroupBatch(coreBillPayDimMap,hadPreBillMap);
        if (otherPayDimCoreBillMap != null && otherPayDimCoreBillMap.size() > 0) {
            logger.info("[PrePayFreeze] 按付款维度分批查询其它单据的预付金额 end。 otherPayDimCoreBillMap : {}", otherPayDimCoreBillMap);
            for (Map.Entry<Long, List<CoreBillPayDimVo>> entry : otherPayDimCoreBillMap.entrySet()) {
                // The order list for a dimension is extended in place with that dimension's
                // contract entries.
                payDimCoreBillMap.merge(entry.getKey(), entry.getValue(), (v1, v2) -> {
                    v1.addAll(v2);
                    return v1;
                });
            }
        }
        Set<Long> hadPreBillIds = hadPreBillMap.keySet();
        if (hadPreBillIds.size() == 0) {
            logger.info("[PrePayFreeze]按付款维度分批查询核心单据的预付金额 end。 hadPreBillIds size is 0");
            return finBlllIdToEntryIdsByPayDimension;
        }

        logger.info("[PrePayFreeze] 按付款维度分批查询核心单据的预付金额 end。 payDimCoreBillMap : {}", payDimCoreBillMap);

        //付款维度对应的核心单据编号
        Map<Long, Set<String>> payDimBillNoMap = queryPrePaidBillByDimGroup(payDimCoreBillMap);

        logger.info("[PrePayFreeze] 按付款维度分批查询财务应付付款计划行数据 start。");
        // The contract number map lets plan rows that point at contracts be tied back to contract
        // ids.
        Map<Long, List<FinapPlanPayDimVo>> ALLfinapPlanDimGroup = queryFinapPlanDimGroupBatch(payDimCoreBillMap, payDimBillNoMap, conNumber2IdMap);
        return super.queryFinBillNeedFreezeEntryByPayDimension(ALLfinapPlanDimGroup, payDimCoreBillMap, freeze,true);


    }

    /**
     * For each payment dimension, the method loads paid prepayment grouped by dimension value,
     * stores it in each VO's amount map, and returns dimension id to the core bill numbers seen.
     */
    protected  Map<Long, Set<String>>  queryPrePaidBillByDimGroup(Map<Long, List<CoreBillPayDimVo>> payDimCoreBillMap) {
        Map<Long,Set<String>> payDimBillNoMap = new HashMap<>(16);
        logger.info("[PrePayFreeze] 加载已付预付款【维度分组】。payDimCoreBillMap={}", payDimCoreBillMap);
        for (Map.Entry<Long, List<CoreBillPayDimVo>> entry : payDimCoreBillMap.entrySet()) {
            Long payDimId = entry.getKey();
            List<CoreBillPayDimVo> coreBillPayDimVoList = entry.getValue();
            Set<Long> coreBillIds = coreBillPayDimVoList.stream().map(CoreBilVo::getCoreBillId).collect(Collectors.toSet());
            // The message is used when cas_paybill entries lack a field mapping for this
            // dimension, and names it through payDimNameMap.
            String msg = ResManager.loadKDString("付款处理单分录缺失收付款维度[{0}]的维度成员字段映射，请检查！", "FinApAuditFreezeService_0", "fi-arapcommon", new Object[]{payDimNameMap.get(payDimId)});

            LinkedHashSet<String> payEntryFields = getEntryDimFields("cas_paybill", payDimId, "entry", msg);
            logger.info("[PrePayFreeze] 查询历史的付款单，核心单据的已付款金额（按维度分组）start. payDimId={}, coreBillIds={}", payDimId, coreBillIds);

            QFilter payBillFilter = new QFilter("entry.e_corebillid", "in", coreBillIds);
            payBillFilter.and("billstatus", "in", new String[]{"D", "F", "I"});
            payBillFilter.and("entry.e_paymenttype.biztype", "=", "202");

            Map<String,BigDecimal> coreDimPaidAmtMap = queryPrePayBillByDimGroup(payBillFilter, payEntryFields);
            logger.info("[PrePayFreeze] 查询历史的付款单，核心单据的已付款金额（按维度分组）end. payDimId={}, coreDimPaidAmtMap={}", payDimId, coreDimPaidAmtMap);

            // Each VO holds, per dimension value, a map from prepay amount to paid amount. Only
            // the value is replaced here.
            coreBillPayDimVoList.forEach(coreBillPayDimVo -> {
                Map<String, Map<BigDecimal, BigDecimal>> dimAmountMap = coreBillPayDimVo.getDimAmountMap();
                for (Map.Entry<String, Map<BigDecimal, BigDecimal>> dimEntry : dimAmountMap.entrySet()) {
                    String dimValue = dimEntry.getKey();
                    Map<BigDecimal, BigDecimal> amountMap = dimEntry.getValue();
                    if (amountMap != null && amountMap.size() > 0) {
                        BigDecimal paidAmt = coreDimPaidAmtMap.get(dimValue);
                        BigDecimal prePayAmount = amountMap.keySet().iterator().next();
                        // A dimension value with no paid record is set to zero. For example,
                        // prepay 800 with nothing paid becomes 800 mapped to 0.
                        amountMap.put(prePayAmount, paidAmt != null ? paidAmt : BigDecimal.ZERO);
                    }
                }
                // Bill numbers are collected even for VOs whose amount maps are all empty.
                payDimBillNoMap.computeIfAbsent(payDimId, k -> new HashSet<>(16)).add(coreBillPayDimVo.getCoreBillNo());
            });

            logger.info("[PrePayFreeze] 更新CoreBillPayDimVo对象中的已付预付金额字段 end.");
        }
        return payDimBillNoMap;
    }

}
