/*
 * When a purchase contract's over-payment flag changes, this finds which contracts and downstream
 * purchase orders should drive freezing or unfreezing of payables. findNeedFreezeBill collects
 * match keys for both contracts and their orders. When freezing, it compares each bill's prepay
 * amount with the prepayment already pushed for it; when unfreezing, it picks the orders that
 * allow over-payment. The chosen ids go to getNeedFreezeApBillInfo. getDownConmBillIds supplies
 * the contract-to-order links for both paths. queryAdditoinalBillByPayDimension swaps the core
 * bills in the pay-dimension map from contracts to their orders.
 */
package kd.fi.arapcommon.service.freeze;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.freeze.vo.CoreBilVo;
import kd.fi.arapcommon.service.freeze.vo.CoreBillPayDimVo;

/**
 * 采购合同【是否允许超付款】变更时，查找采购合同及其下游采购订单需要冻结的单据。
 */
public class ConmBillIsOverPayChangeFreeze extends PurOrderBillIsOverPayChangeFreeze {

    protected static final Log logger = LogFactory.getLog(ConmBillIsOverPayChangeFreeze.class);

    @Override
    protected Map<Long, Set<Long>> findNeedFreezeBill(Set<Long> ids, boolean freeze) {
        Set<Long> needFreezePurBillIds = new HashSet<>(16);

        // Match keys are keyed by bill id. Order keys are merged in so the final payable lookup
        // can match either contracts or orders.
        Map<Long, String> coreBillKeys = coreMatchKeys(ids, getCoreBillEntity());

        Map<Long, Boolean> purIsAllowOverPay = new HashMap<>(16);
        // No number map is needed here; purIsAllowOverPay is filled as a side effect for the
        // unfreeze branch.
        Map<Long, Set<Long>> conmId2PurIds = getDownConmBillIds(ids, null, purIsAllowOverPay);
        Set<Long> purBillIds = conmId2PurIds.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());

        if(purBillIds.size() > 0){
            Map<Long, String> purMatchKeys = coreMatchKeys(purBillIds, "pm_purorderbill");
            coreBillKeys.putAll(purMatchKeys);
        }

        if (freeze) {
            Set<Long> purAndConmBillIds = new HashSet<>(16);
            purAndConmBillIds.addAll(ids);
            purAndConmBillIds.addAll(purBillIds);
            // Prepay amounts are read separately for contracts and orders. The pushed prepayment
            // totals are loaded once for both kinds of id.
            Map<Long, BigDecimal> conmPrePayAmtMap = getBillPrePayAmt(ids, getCoreBillEntity());
            Map<Long, BigDecimal> purPrePayAmtMap = getBillPrePayAmt(purBillIds, "pm_purorderbill");

            Map<Long, BigDecimal> sumPrePayBills = loadPayedPreBillAmt(purAndConmBillIds);
            for (Long id : ids) {
                // 由合同下推的预付申请单
                BigDecimal conmPushPreAmt = sumPrePayBills.get(id);
                Set<Long> conmDownPurBillIds = conmId2PurIds.get(id);
                // 情况1：合同下推的预付申请单不存在
                if (conmPushPreAmt == null) {
                    // 1.1 无下游采购订单
                    if (conmDownPurBillIds == null) {
                        needFreezePurBillIds.add(id);
                        continue;
                    }
                    // 1.2 有下游采购订单
                    boolean havePushPrePurBill = false;
                    // An order counts only if it has both a prepay amount and pushed prepayment.
                    // It is frozen when pushed is below prepay: prepay 1000 with 600 pushed is
                    // frozen, while 1000 with 1000 pushed is not.
                    for (Long purBillId : conmDownPurBillIds) {
                        BigDecimal purPreAmt = purPrePayAmtMap.get(purBillId);

                        if (purPreAmt != null) {
                            BigDecimal purPushPreAmt = sumPrePayBills.get(purBillId);
                            if (purPushPreAmt != null) {
                                havePushPrePurBill = true;
                                // 下游采购订单下推的预付申请单存在但是尚未付款完成
                                if (purPushPreAmt.compareTo(purPreAmt) < 0) {
                                    needFreezePurBillIds.add(purBillId);
                                }
                            }
                        }
                    }
                    // If none of the contract's orders has pushed prepayment, all of its orders
                    // are frozen.
                    if (!havePushPrePurBill) {
                        needFreezePurBillIds.addAll(conmDownPurBillIds);
                    }

                    continue;
                }
                // 情况2： 合同下推的预付申请单存在，未付款完成
                BigDecimal conmPreAmt = conmPrePayAmtMap.get(id);
                // The contract and all its orders are frozen when the prepay amount exceeds what
                // was pushed, e.g. 1000 against 800. A missing prepay amount or a fully pushed
                // amount adds nothing for this contract.
                if (conmPreAmt != null && conmPreAmt.compareTo(conmPushPreAmt) > 0) {
                    needFreezePurBillIds.add(id);
                    if (conmDownPurBillIds != null) {
                        needFreezePurBillIds.addAll(conmDownPurBillIds);
                    }


                }
            }
        } else {
            for (Long id : ids) {
                // 合同无下游采购订单时取合同本身，否则取允许超付款的采购订单
                Set<Long> conmDownPurBillIds = conmId2PurIds.get(id);
                if (conmDownPurBillIds == null) {
                    needFreezePurBillIds.add(id);
                    continue;
                }

                for (Long purBillId : purBillIds) {
                    // An order missing from purIsAllowOverPay is treated as allowing over-payment.
                    boolean isAllowOverPay = purIsAllowOverPay.getOrDefault(purBillId, true);
                    if (isAllowOverPay) {
                        needFreezePurBillIds.add(purBillId);
                    }
                }
            }
        }

        // Contract and order ids share one set, so getNeedFreezeApBillInfo resolves them through
        // the merged coreBillKeys.
        return getNeedFreezeApBillInfo(needFreezePurBillIds, freeze, coreBillKeys);
    }

    @Override
    protected String getCoreBillEntity() {
        return "conm_purcontract";
    }

    /**
     * 查询采购合同下游的采购订单
     * @param connBillIds 采购合同id
     * @param conNumber2IdMap 可为空，收集合同编号到合同id的映射
     * @param purIsAllowOverPay 可为空，收集采购订单是否允许超付款
     * @return 采购合同id对应的采购订单id
     */
    private Map<Long, Set<Long>> getDownConmBillIds(
            Set<Long> connBillIds, Map<String, Long> conNumber2IdMap, Map<Long, Boolean> purIsAllowOverPay) {
        Map<Long, Set<Long>> conmId2PurIdMap = new HashMap<>(16);
        // Rows come from purchase order entries that reference a contract. Several entries of one
        // order yield repeated rows, which the sets collapse. Try-with-resources closes the
        // DataSet.
        try (DataSet purBills = QueryServiceHelper
                .queryDataSet("purchange", "pm_purorderbill",
                        "id, billentry.conbillid, billentry.conbillnumber, isallowoverpay",
                        new QFilter[]{new QFilter("billentry.conbillid", "in", connBillIds)}, null)) {
            for (Row row : purBills) {
                Long conmBillId = row.getLong("billentry.conbillid");
                String conmBillNumber = row.getString("billentry.conbillnumber");
                Long purBillId = row.getLong("id");
                // Both collector maps are optional. When two rows carry the same contract number,
                // the later row wins.
                if (null != conNumber2IdMap) {
                    conNumber2IdMap.put(conmBillNumber, conmBillId);
                }
                if (null != purIsAllowOverPay) {
                    purIsAllowOverPay.put(purBillId, row.getBoolean("isallowoverpay"));
                }
                conmId2PurIdMap.computeIfAbsent(conmBillId, k -> new HashSet<>(16)).add(purBillId);
            }
        }
        return conmId2PurIdMap;
    }

    /**
     * 查询采购合同下游的采购订单对应的付款维度，替换付款核心单据对应的字段信息
     * @param coreBillPayDimMap 核心单据查询付款维度。（按整单查询）
     * @param freeze 是否冻结
     * @return 合同编号到合同id的映射
     */
    @Override
    protected Map<String, Long> queryAdditoinalBillByPayDimension(Map<String, Map<Long, List<CoreBillPayDimVo>>> coreBillPayDimMap, boolean freeze) {
        Map<String, Long> conNumber2IdMap = new HashMap<>(16);
        // Only entries for the contract entity are read. If there are none, the empty number map
        // is returned and coreBillPayDimMap is left unchanged.
        Map<Long, List<CoreBillPayDimVo>> coreBillPayDimVoMap = coreBillPayDimMap.get(getCoreBillEntity());
        if (null == coreBillPayDimVoMap || coreBillPayDimVoMap.size() == 0) {
            logger.info("[PrePayFreeze] 查询采购合同下游的采购订单, coreBillPayDimVoMap is empty");
            return conNumber2IdMap;
        }
        Set<Long> ids = coreBillPayDimVoMap.values().stream()
                .flatMap(Collection::stream)
                .map(CoreBilVo::getCoreBillId)
                .collect(Collectors.toSet());

        Map<Long, Set<Long>> conmId2PurIds = getDownConmBillIds(ids, conNumber2IdMap, null);
        Set<Long> purBillIds = conmId2PurIds.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        logger.info(" 查询采购合同下游的采购订单 ids: {}, purBillIds: {}, freeze:{}", ids, purBillIds, freeze);
        if (null != purBillIds && purBillIds.size() > 0) {
            // Pay dimensions are queried again with the purchase orders as core bills.
            Map<String, Map<Long, List<CoreBillPayDimVo>>> purBillPayDimMap = super.queryPrepayCoreBillPayDim("pm_purorderbill", purBillIds, null);
            logger.info(" 查询采购订单对应的付款维度 end。 purBillPayDimMap : {}", purBillPayDimMap);
            // 核心单据发生变化：采购合同 --> 采购订单
            coreBillPayDimMap.clear();
            coreBillPayDimMap.putAll(purBillPayDimMap);
        }


        // The contract number-to-id map lets callers trace order results back to the contracts.
        return conNumber2IdMap;
    }
}
