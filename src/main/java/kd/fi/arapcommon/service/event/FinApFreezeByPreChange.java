/*
 * Handles a business event whose JSON source lists changed purchase orders, purchase contracts or
 * outsourcing orders, and freezes or unfreezes the payable bills downstream of them based on their
 * prepayments. handleEvent keeps only those three entity numbers and passes each parameter map to
 * splitBillByPayDim. That method asks ConfirmPayFreezeService to group the core bills by payment
 * dimension. Bills with a dimension and plan-line settlement are frozen or unfrozen per plan line
 * through that service. The other bills use whole-bill handling, where a core bill's prepay total
 * is compared with what its payment bills have settled. Within each path, freezing always runs
 * before unfreezing.
 */
package kd.fi.arapcommon.service.event;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.freeze.AbstractFinApPrePayFreezeService;
import kd.fi.arapcommon.service.freeze.ConfirmPayFreezeService;
import kd.fi.arapcommon.service.freeze.ConmBillPrePayChangeFreeze;
import kd.fi.arapcommon.service.freeze.PurorderBillPrePayChangeFreeze;
import kd.fi.arapcommon.service.freeze.SctmBillPrePayChangeFreeze;
import kd.fi.arapcommon.service.freeze.vo.CoreBillPayDimVo;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 服务端：采购订单 或 采购合同 或 委外单， 触发的预付凭证，金额发生 新增||变更 -> 引起的应付单凭证冻结解冻
 * 
 */
public class FinApFreezeByPreChange implements IEventServicePlugin {
    private static final Log logger = LogFactory.getLog(FinApFreezeByPreChange.class);

    @Override
    public Object handleEvent(KDBizEvent e) {

        // 事件参数
        String source = e.getSource();
        String eventNumber = e.getEventNumber();
        logger.info("采购变更预付：事件编码==>{}，事件参数==>{}", eventNumber, source);
        // Each element of the JSON array is one map carrying an entityno and a billids value;
        // billids is itself a JSON string of longs, parsed later by splitBillByPayDim and the
        // freezeBy methods.
        List<Map<String, Object>> params = SerializationUtils.fromJsonStringToList(e.getSource(), Map.class);

        // A null parse ends the event with no action; handleEvent returns null on every path.
        if (params == null) {
            logger.info("params is null");
            return null;
        }

        for (Map<String, Object> param : params) {

            String entityNo = (String) param.get("entityno");

            // Only these three core bill entity numbers are handled; any other entry is skipped
            // silently, and the same three strings drive dispatch further down.
            if (!"pm_purorderbill".equals(entityNo) && !"conm_purcontract".equals(entityNo)
                && !"sctm_scpo".equals(entityNo)) {
                continue;
            }

            splitBillByPayDim(entityNo, param);

        }

        return null;
    }

    /**
     * Sums, per outsourcing order, the payamount of payment rows flagged isprepay; unflagged rows
     * add zero. An order whose rows are all non-prepay still gets an entry of zero and is
     * therefore unfrozen later. Example: rows of 100 prepay, 50 not prepay and 30 prepay give 130.
     */
    private void freezeBySctmChange(Map<String, Object> param) {
        // key是核心单据，value是触发事件的预付成本金额
        Map<Long, BigDecimal> coreBillPrePayAmt = new HashMap<>(16);
        List<Long> sctmBillIds = SerializationUtils.fromJsonStringToList((String)param.get("billids"), Long.class);
        QFilter filter = new QFilter("id", "in", sctmBillIds);
        // The query yields one row per payment entry row, so the same id repeats and the map below
        // accumulates across those rows.
        try (DataSet conDataSet = QueryServiceHelper.queryDataSet("finapfreeze", "sctm_scpo", "id,billentry_pay.payamount,billentry_pay.isprepay", new QFilter[] {filter}, null)) {
            for (Row row : conDataSet) {
                Long conBillId = row.getLong("id");
                // 分录上存在多个付款比例行，需要过滤是否预付，然后累加
                BigDecimal sumConmPerAmt = coreBillPrePayAmt.get(conBillId);
                BigDecimal curPreAmt = row.getBoolean("billentry_pay.isprepay") ? row.getBigDecimal("billentry_pay.payamount") : BigDecimal.ZERO;
                if (sumConmPerAmt == null) {
                    coreBillPrePayAmt.put(conBillId, curPreAmt);
                } else {
                    coreBillPrePayAmt.put(conBillId, sumConmPerAmt.add(curPreAmt));
                }
            }
        }
        // 查看关联付款单已结算预付
        Map<Long, BigDecimal> coreBillSumPrePayMap = loadPayedPreBillAmt(sctmBillIds);

        // 委外
        finApBillFreeze("sctm_scpo", coreBillPrePayAmt, coreBillSumPrePayMap);

    }

    /**
     * Same accumulation as freezeBySctmChange, but over the purchase contract's payentry rows, and
     * the totals are judged under conm_purcontract.
     */
    private void freezeByConmChange(Map<String, Object> param) {
        // key是核心单据，value是触发事件的预付成本金额
        Map<Long, BigDecimal> coreBillPrePayAmt = new HashMap<>(16);
        List<Long> conBillIds = SerializationUtils.fromJsonStringToList((String)param.get("billids"), Long.class);
        QFilter filter = new QFilter("id", "in", conBillIds);
        try (DataSet conDataSet = QueryServiceHelper.queryDataSet("finapfreeze", "conm_purcontract", "id,payentry.payamount,payentry.isprepay", new QFilter[] {filter}, null)) {
            for (Row row : conDataSet) {
                Long conBillId = row.getLong("id");
                // 分录上存在多个付款比例行，需要过滤是否预付，然后累加
                BigDecimal sumConmPerAmt = coreBillPrePayAmt.get(conBillId);
                BigDecimal curPreAmt = row.getBoolean("payentry.isprepay") ? row.getBigDecimal("payentry.payamount") : BigDecimal.ZERO;
                if (sumConmPerAmt == null) {
                    coreBillPrePayAmt.put(conBillId, curPreAmt);
                } else {
                    coreBillPrePayAmt.put(conBillId, sumConmPerAmt.add(curPreAmt));
                }
            }
        }
        // 查看关联付款单已结算预付
        Map<Long, BigDecimal> coreBillSumPrePayMap = loadPayedPreBillAmt(conBillIds);

        // 合同
        finApBillFreeze("conm_purcontract", coreBillPrePayAmt, coreBillSumPrePayMap);

    }

    /**
     * 采购引起的凭证冻结/解冻
     */
    private void freezeByPurChange(Map<String, Object> param) {
        // key是核心单据，value是触发事件的预付成本金额
        Map<Long, BigDecimal> coreBillPrePayAmt = new HashMap<>(16);

        // Same pattern again, reading the purchase order's purbillentry_pay rows and judging under
        // pm_purorderbill.
        List<Long> purOrderBillIds = SerializationUtils.fromJsonStringToList((String)param.get("billids"), Long.class);
        QFilter filter = new QFilter("id", "in", purOrderBillIds);
        try (DataSet purDataSet = QueryServiceHelper.queryDataSet("finapfreeze", "pm_purorderbill", "id,purbillentry_pay.payamount,purbillentry_pay.isprepay", new QFilter[] {filter}, null)) {
            for (Row row : purDataSet) {
                Long purBillId = row.getLong("id");
                // 分录上存在多个付款比例行，需要过滤是否预付，然后累加
                BigDecimal sumPurPerAmt = coreBillPrePayAmt.get(purBillId);
                BigDecimal curPreAmt = row.getBoolean("purbillentry_pay.isprepay") ? row.getBigDecimal("purbillentry_pay.payamount") : BigDecimal.ZERO;
                if (sumPurPerAmt == null) {
                    coreBillPrePayAmt.put(purBillId, curPreAmt);
                } else {
                    coreBillPrePayAmt.put(purBillId, sumPurPerAmt.add(curPreAmt));
                }
            }
        }

        // 查看关联付款单已结算预付
        Map<Long, BigDecimal> coreBillSumPrePayMap = loadPayedPreBillAmt(purOrderBillIds);

        // 采购
        finApBillFreeze("pm_purorderbill", coreBillPrePayAmt, coreBillSumPrePayMap);
    }

    /**
     * 采购/委外/合同 引起应付单冻结
     */
    private void finApBillFreeze(String billEntity, Map<Long, BigDecimal> coreBillPrePayAmt, Map<Long, BigDecimal> coreBillSumPrePayMap) {
        // Every core bill in coreBillPrePayAmt lands in exactly one of these sets. A null or zero
        // prepay total means unfreeze. A prepay total with no settled amount means freeze.
        // Otherwise the bill is frozen while the settled amount is below the prepay total, and
        // unfrozen once it reaches it.
        Set<Long> freezeCoreBillIds = new HashSet<>(16);
        Set<Long> unFreezeCoreBillIds = new HashSet<>(16);

        for (Map.Entry<Long, BigDecimal> entrySet : coreBillPrePayAmt.entrySet()) {
            Long coreBillId = entrySet.getKey();
            BigDecimal coreBillPre = entrySet.getValue();
            // 计算引起的冻结/解冻
            if (coreBillPre == null || coreBillPre.compareTo(BigDecimal.ZERO) == 0) {
                // 计算成本后，如果采购预付金额为0，直接解冻即可
                unFreezeCoreBillIds.add(coreBillId);
            } else {
                // 如果采购/委外订单/合同行存在预付款金额，计算该单据下游冻结/解冻
                // 已经结算过的预付金额，也就是当前coreBillId，已经结算过的款项
                BigDecimal coreSumPrePayAmt = coreBillSumPrePayMap.get(coreBillId);
                if (coreSumPrePayAmt == null) {
                    // 尚无已结算的预付金额，需要冻结
                    freezeCoreBillIds.add(coreBillId);
                } else {
                    // Example: prepay 130 with 100 settled freezes the payables; with exactly 130
                    // settled, the equal case counts as covered and they are unfrozen.
                    if (coreSumPrePayAmt.compareTo(coreBillPre) < 0) {
                        // 已经结算的预付金额，小于采购预付金额，该单据的应付需要冻结
                        freezeCoreBillIds.add(coreBillId);
                    } else {
                        // 当前核心业务单据需要解冻
                        unFreezeCoreBillIds.add(coreBillId);
                    }
                }
            }
        }
        // Any entity other than purchase order or contract gets the outsourcing implementation, so
        // billEntity alone chooses which freeze service acts on the collected ids.
        AbstractFinApPrePayFreezeService service = null;
        if ("pm_purorderbill".equals(billEntity)) {
            service = new PurorderBillPrePayChangeFreeze();
        }
        else if ("conm_purcontract".equals(billEntity)) {
            service = new ConmBillPrePayChangeFreeze();
        }
        else {
            service = new SctmBillPrePayChangeFreeze();
        }
        // An empty set skips the call; the boolean selects freeze (true) or unfreeze (false), and
        // freezing is issued before unfreezing.
        if (freezeCoreBillIds.size() > 0) {
            // 冻结应付单
            service.freeze(freezeCoreBillIds, true);
        }
        if (unFreezeCoreBillIds.size() > 0) {
            // 解冻应付单
            service.freeze(unFreezeCoreBillIds, false);
        }
    }

    /**
     * 加载已结算的预付款单据总金额
     * 
     */
    private Map<Long, BigDecimal> loadPayedPreBillAmt(List<Long> coreBillIds) {
        // Core bills with no matching payment entry stay absent from the map, and finApBillFreeze
        // reads that absence as nothing settled.
        Map<Long, BigDecimal> coreBillSumPrePayMap = new HashMap<>(16);
        QFilter payBillFilter = new QFilter("entry.e_corebillid", "in", coreBillIds);
        payBillFilter.and("billstatus", "in", new String[] {"D", "F", "I"});
        try (DataSet prePayBills = QueryServiceHelper.queryDataSet("finapfreezepay", "cas_paybill", "id,entry.e_corebillid,entry.e_payableamt,entry.e_refundamt",
            new QFilter[] {payBillFilter}, null)) {
            for (Row row : prePayBills) {
                Long coreBillId = row.getLong("entry.e_corebillid");
                // Each entry contributes its payable amount minus its refund, so refunds lower the
                // total and it can go negative. Example: entries of 80 with a refund of 10, plus 50
                // with no refund, sum to 120 for that core bill.
                BigDecimal currentPayAmt = row.getBigDecimal("entry.e_payableamt").subtract(row.getBigDecimal("entry.e_refundamt"));
                BigDecimal coreBillSumPrePayAmt = coreBillSumPrePayMap.get(coreBillId);
                if (coreBillSumPrePayAmt != null) {
                    coreBillSumPrePayMap.put(coreBillId, coreBillSumPrePayAmt.add(currentPayAmt));
                } else {
                    coreBillSumPrePayMap.put(coreBillId, currentPayAmt);
                }
            }
        }
        return coreBillSumPrePayMap;
    }
    
    
    /**
     * A single instance held per plugin object serves the dimension lookup, the plan-line lookup
     * and the plan-line freeze in splitBillByPayDim.
     */
    private ConfirmPayFreezeService cpFreezeService = new ConfirmPayFreezeService();
    /**
     * 根据单据类型，按照付款维度进行拆分，对单据先按照付款维度，按付款明细（计划行）进行冻结/解冻
     * @param billEntity
     * @param param
     */
    protected void splitBillByPayDim(String billEntity, Map<String, Object> param) {
        logger.info(" 根据单据类型入参，按照付款维度进行拆分 start ");
        // An empty entity number or an empty or null parameter map ends the split before any query
        // is made.
        if (StringUtils.isEmpty(billEntity) || param == null || param.size() == 0) {
            logger.info(" 入参异常，直接返回：单据类型{}，入参{}", billEntity, param);
            return;
        }
        List<Long> billIds = SerializationUtils.fromJsonStringToList((String)param.get("billids"), Long.class);
        if (null == billIds || billIds.size() == 0) {
            logger.info(" ids为空，直接返回");
            return;
        }
        // Converting the ids to a set drops duplicate ids before the dimension query.
        Set<Long> billIdSet = billIds.stream().collect(Collectors.toSet());
        // The result is keyed by core bill type, then by payment dimension id, with the
        // CoreBillPayDimVo entries found for that dimension.
        Map<String, Map<Long, List<CoreBillPayDimVo>>> coreBillPayDimMap = cpFreezeService.queryPrepayCoreBillPayDim(billEntity, billIdSet, null);
        logger.info(" 拆分核心单据：结算组织按按物料行结算 或者（按计划行结算且不存在付款维度），则这部分核心单据，按照以前的逻辑（整单）进行冻结/解冻；否则按照维度进行冻结/解冻； coreBillPayDimMap: {}", coreBillPayDimMap);

        Set<Long> coreBillIds = new HashSet<>(16);// 该部分核心单据，不按维度，按照以前的逻辑进行冻结/解冻
        Map<String, Map<Long, List<CoreBillPayDimVo>>> restCoreBillPayDimMap = new HashMap<>(16);// 按照维度，进行细粒度的冻结/解冻核心单据
        for (Map.Entry<String, Map<Long, List<CoreBillPayDimVo>>> entry : coreBillPayDimMap.entrySet()) {
            String coreBillType = entry.getKey();
            Map<Long, List<CoreBillPayDimVo>> coreBillPayDimVoMap = entry.getValue();

            for (Map.Entry<Long, List<CoreBillPayDimVo>> dimEntry : coreBillPayDimVoMap.entrySet()) {
                Long payDimensionId = dimEntry.getKey();
                List<CoreBillPayDimVo> coreBillPayDimVoList = dimEntry.getValue();

                // The sentinel key noPayDimOrSettleByMaterial groups bills without a payment
                // dimension or settled by material, and all of them go to whole-bill handling.
                // Under a real dimension, entries with settle model 1 also go whole-bill, while
                // the rest are kept per type and dimension for plan-line control. One bill can
                // therefore land in both collections if its entries differ.
                if (AbstractFinApPrePayFreezeService.noPayDimOrSettleByMaterial.equals(payDimensionId)) {
                    // 不按维度，整单冻结/解冻
                    coreBillIds.addAll(coreBillPayDimVoList.stream().map(e -> e.getCoreBillId()).collect(Collectors.toSet()));
                } else {
                    // 结算模式为1的单据，整单冻结/解冻
                    coreBillIds.addAll(coreBillPayDimVoList.stream().filter(e -> e.getSettleModel() == 1).map(e -> e.getCoreBillId()).collect(Collectors.toSet()));

                    // 按照维度，细颗粒冻结、解冻
                    List<CoreBillPayDimVo> planSettleCoreBills = coreBillPayDimVoList.stream().filter(e -> e.getSettleModel() != 1).collect(Collectors.toList());
                    // 生成的核心单据，按维度按计划行，进行细颗粒度冻结、解冻
                    restCoreBillPayDimMap.computeIfAbsent(coreBillType, k -> new HashMap<>(16)).computeIfAbsent(payDimensionId, k -> new ArrayList<>(16)).addAll(planSettleCoreBills);
                }
            }
        }
        logger.info(" 按维度进行控制财务应付计划行是否冻结/解冻 start");
        // 按维度计算，财务应付单总的可用于冻结的计划行，进行结果冻结
        if (!restCoreBillPayDimMap.isEmpty()) {
            // The same dimension map is queried twice, with true for plan lines to freeze and then
            // false for lines to unfreeze. Each result maps a financial bill id to entry ids and
            // is applied only when non-empty, freezing first.
            logger.info("按维度进行控制财务应付计划行是否冻结：存在付款维度且按计划行结算的单据: {}", restCoreBillPayDimMap.toString());
            // true: 冻结行
            Map<Long, Set<Long>> finBlllIdToEntryIdsByPayDimension = cpFreezeService.queryFinBillNeedFreezeEntryByPayDimension(restCoreBillPayDimMap, true);
            if (!finBlllIdToEntryIdsByPayDimension.isEmpty()) {
                logger.info("按维度进行控制财务应付计划行是否冻结：冻结的单据&计划行: {} ", finBlllIdToEntryIdsByPayDimension.toString());
                cpFreezeService.freeze(finBlllIdToEntryIdsByPayDimension, true);
            }
            // false: 解冻行
            finBlllIdToEntryIdsByPayDimension = cpFreezeService.queryFinBillNeedFreezeEntryByPayDimension(restCoreBillPayDimMap, false);
            if (!finBlllIdToEntryIdsByPayDimension.isEmpty()) {
                logger.info("按维度进行控制财务应付计划行是否解冻：解冻的单据&计划行: {} ", finBlllIdToEntryIdsByPayDimension.toString());
                cpFreezeService.freeze(finBlllIdToEntryIdsByPayDimension, false);
            }
        }
        logger.info(" 按维度进行控制财务应付计划行是否冻结/解冻end");

        logger.info(" 按整单进行控制财务应付计划行是否冻结 start");
        // The whole-bill path runs if at least one bill was collected, and the freezeBy methods
        // judge only the collected ids. For example, with ids 1 and 2 and only 1 collected here,
        // only 1 is evaluated whole-bill.
        if (!coreBillIds.isEmpty()) {
            logger.info("按整单进行控制财务应付计划行是否冻结：存在按整单结算的核心单据: {}", coreBillIds.toString());
            param = new HashMap<>(param);
            param.put("billids", SerializationUtils.toJsonString(coreBillIds));
            // Dispatch uses the same three entity numbers accepted in handleEvent, so no other
            // value reaches this point.
            if ("pm_purorderbill".equals(billEntity)) {
                freezeByPurChange(param);
            }
            else if ("conm_purcontract".equals(billEntity)) {
                freezeByConmChange(param);
            }
            else if ("sctm_scpo".equals(billEntity)) {
                freezeBySctmChange(param);
            }
        }

    }
    

}
