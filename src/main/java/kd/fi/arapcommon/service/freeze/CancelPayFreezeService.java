/*
 * When a prepayment is cancelled, this service recomputes how much has already been paid against
 * each core bill in each receipt/payment dimension and writes that into the CoreBillPayDimVo
 * objects. It then reports every core bill id, grouped by core bill type, as a freeze target.
 * queryPrePaidBillByDimGroup uses payDimNameMap, getEntryDimFields and queryPrePayBillByDimGroup,
 * all inherited from ConfirmPayFreezeService. Its real output is the paid amounts stored into each
 * VO's dimAmountMap; the map it returns only lists core bill numbers per dimension.
 */
package kd.fi.arapcommon.service.freeze;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.service.freeze.vo.CoreBilVo;
import kd.fi.arapcommon.service.freeze.vo.CoreBillPayDimVo;

/**
 * 取消预付款
 */
public class CancelPayFreezeService extends ConfirmPayFreezeService {

    protected static final Log logger = LogFactory.getLog(CancelPayFreezeService.class);

    @Deprecated
    @Override
    public Map<String, Set<Long>> getFreezeCoreBillIds(Set<Long> ids, boolean freeze) {
        return null;
    }

    @Deprecated
    public Map<String, Set<Long>> getCanNotOverPayCoreBillIds(Map<String, Set<Long>> coreBillType2Ids) {
        Map<String, Set<Long>> hadPrePayCoreBillMap = new HashMap<>(16);

        return hadPrePayCoreBillMap;
    }

    /**
     * 加载已付预付款【维度分组】
     */
    @Override
    protected Map<Long, Set<String>> queryPrePaidBillByDimGroup(Map<Long, List<CoreBillPayDimVo>> payDimCoreBillMap) {
        // The result maps each dimension id to the numbers of its core bills. Paid amounts are not
        // returned here; they are written into the VOs that were passed in.
        Map<Long, Set<String>> payDimBillNoMap = new HashMap<>(16);
        logger.info("[PrePayFreeze] 加载已付预付款【维度分组】。");
        for (Map.Entry<Long, List<CoreBillPayDimVo>> entry : payDimCoreBillMap.entrySet()) {
            Long payDimId = entry.getKey();
            List<CoreBillPayDimVo> coreBillPayDimVoList = entry.getValue();
            Set<Long> coreBillIds = coreBillPayDimVoList.stream().map(CoreBilVo::getCoreBillId).collect(Collectors.toSet());
            // These are the payment bill entries of the current operation, and the filter excludes
            // them below. Without that exclusion, the amount being cancelled would be counted as
            // already paid.
            Set<Long> payEntryIds = coreBillPayDimVoList.stream()
                    .map(CoreBillPayDimVo::getPayBillEntryIds).flatMap(Collection::stream).collect(Collectors.toSet());

            // Error text naming the dimension, handed to getEntryDimFields for the case where the
            // cas_paybill entry has no field mapping for this dimension.
            final String msg = ResManager.loadKDString("付款处理单分录缺失收付款维度[{0}]的维度成员字段映射，请检查！",
                    "FinApAuditFreezeService_0", "fi-arapcommon", new Object[]{payDimNameMap.get(payDimId)});
            LinkedHashSet<String> payEntryFields = getEntryDimFields("cas_paybill",payDimId, "entry", msg);
            logger.info("[PrePayFreeze] 查询历史的付款单，核心单据的已付款金额（按维度分组）start. payDimId={}, coreBillIds={}", payDimId, coreBillIds);
            // Counts payment bills whose entries point at these core bills, have status D, F or I,
            // are not among the current entries and have payment type biztype 202.
            QFilter payBillFilter = new QFilter("entry.e_corebillid", "in", coreBillIds);
            payBillFilter.and("billstatus", "in", new String[]{"D", "F", "I"});
            payBillFilter.and("entry.id", "not in", payEntryIds);
            payBillFilter.and("entry.e_paymenttype.biztype", "=", "202");
            // The map key is the dimension value string, the same key used in each VO's
            // dimAmountMap, so the two can be joined below.
            Map<String, BigDecimal> coreDimPaidAmtMap = queryPrePayBillByDimGroup(payBillFilter, payEntryFields);
            logger.info("[PrePayFreeze] 查询历史的付款单，核心单据的已付款金额（按维度分组）end. payDimId={}, coreDimPaidAmtMap={}", payDimId, coreDimPaidAmtMap);

            coreBillPayDimVoList.forEach(coreBillPayDimVo -> {
                Map<String, Map<BigDecimal, BigDecimal>> dimAmountMap = coreBillPayDimVo.getDimAmountMap();
                for (Map.Entry<String, Map<BigDecimal, BigDecimal>> dimEntry : dimAmountMap.entrySet()) {
                    String dimValue = dimEntry.getKey();
                    Map<BigDecimal, BigDecimal> amountMap = dimEntry.getValue();
                    // Null or empty amount maps are skipped. The bill number is still recorded for
                    // them below.
                    if (null != amountMap && amountMap.size() > 0){
                        BigDecimal paidAmt = coreDimPaidAmtMap.get(dimValue);
                        // Only the first key is updated. Its value is replaced by the historical
                        // paid amount. For example, {1000→x} with 400 found for this dimension
                        // value becomes {1000→400}; with nothing found it becomes {1000→0}.
                        BigDecimal prePayAmount = amountMap.keySet().iterator().next(); // 预付款金额
                        amountMap.put(prePayAmount, paidAmt != null ? paidAmt : BigDecimal.ZERO);
                    }
                }
                payDimBillNoMap.computeIfAbsent(payDimId, k -> new HashSet<>(16)).add(coreBillPayDimVo.getCoreBillNo());
            });
            logger.info("[PrePayFreeze] 更新CoreBillPayDimVo对象中的已付预付金额字段 end.");
        }
        return payDimBillNoMap;
    }

    /**
     * 按核心单据类型汇总需要冻结的核心单据id
     * @param coreBillPayListMap 核心单据类型对应的收付款维度信息
     * @param freeze 是否冻结
     * @return 核心单据类型对应的核心单据id
     */
    @Override
    protected Map<String, Set<Long>> getFreezeCoreBillIds(Map<String, List<CoreBillPayDimVo>> coreBillPayListMap, boolean freeze) {
        // The freeze flag does not affect the result: every core bill in the input is returned.
        Map<String, Set<Long>> prePayPreBillMap = new HashMap<>(16);
        if (coreBillPayListMap.isEmpty()) {
            logger.info("[PrePayFreeze] 按整单查询核心单据的预付金额, coreBillPayListMap is empty");
            return prePayPreBillMap;
        }

        for (Map.Entry<String, List<CoreBillPayDimVo>> entry : coreBillPayListMap.entrySet()) {
            String coreBillType = entry.getKey();
            List<CoreBillPayDimVo> coreBillPayDimVoList = entry.getValue();
            // Null or empty lists are skipped. Ids are collected into a set, so a core bill
            // appearing in several VOs is listed once per type.
            if (null != coreBillPayDimVoList && coreBillPayDimVoList.size() > 0) {
                Set<Long> coreBillIds = coreBillPayDimVoList.stream().map(CoreBilVo::getCoreBillId).collect(Collectors.toSet());
                prePayPreBillMap.computeIfAbsent(coreBillType, k -> new HashSet<>(16)).addAll(coreBillIds);
            }
        }

        return prePayPreBillMap;
    }
}
