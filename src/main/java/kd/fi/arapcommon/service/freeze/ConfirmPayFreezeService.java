/*
 * Works out which AP financial bills, and which of their plan lines, should be frozen or unfrozen
 * when payment processing bills are confirmed, based on whether the prepayment on the linked
 * purchase orders, purchase contracts, subcontract orders or outsourcing orders has been fully
 * paid. getFinBillNeedFreezeEntry reads the pay bill entries and resolves each entry's core bill.
 * It then sends each core bill down one of two paths: a per-payment-dimension path
 * (queryFinBillNeedFreezeEntryByPayDimension, then queryPrePaidBillByDimGroup, then the parent) or
 * a whole-bill path (getFreezeCoreBillIds, then findNeedFreezeBillIdByCoreBill, then
 * queryFinBillNeedFreezeEntry). Inherited instance state is shared across these calls:
 * billNoIdList, supplierMasterIds and settleModelMap.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 确认付款数据更新
 */
public class ConfirmPayFreezeService extends AbstractFinApPrePayFreezeService {

    /**
     * Shared logger; the info calls record the inputs and intermediate maps of each freeze
     * decision so a result can be traced afterwards.
     */
    protected static final Log logger = LogFactory.getLog(ConfirmPayFreezeService.class);

    /**
     * Kept only to satisfy the parent signature; it always returns null, and this service produces
     * its freeze result through getFinBillNeedFreezeEntry.
     */
    @Override
    @Deprecated
    protected Map<Long, Set<Long>> findNeedFreezeBill (Set<Long> ids, boolean freeze) {
        return null;
    }

    /**
     * Returns one row per pay bill entry whose payment type has business type 202. Each row
     * carries the header id, entry id, settlement org and the core bill number, id and type that
     * the entry refers to.
     */
    protected DynamicObjectCollection getPayBills (Set<Long> ids) {
        //预付款业务类型的付款处理单
        return QueryServiceHelper.query("cas_paybill",
            "id, entry.id, entry.settleorg, entry.e_corebillno, entry.e_corebillid, entry.e_corebilltype",
            new QFilter[] {new QFilter("id", "in", ids), new QFilter("entry.e_paymenttype.biztype", "=", "202")});
    }

    /**
     * 按付款维度或整单判定需冻结/解冻的财务应付单及计划行
     * @param ids 付款处理单id
     * @return 财务应付单id -> 分录id集合
     */
    @Override
    protected Map<Long, Set<Long>> getFinBillNeedFreezeEntry (Set<Long> ids, boolean freeze) {
        // Result map, filled first by the dimension path and then by the whole-bill path; because
        // both use putAll, a fin AP bill id produced by both paths keeps the entry set from the
        // whole-bill path.
        Map<Long, Set<Long>> finBlllIdToEntryIds = new HashMap<>(16);
        logger.info(" 查询所有付款处理上存在预付款的核心单据ID ids: {}, freeze:{}", ids, freeze);
        //存在预付款的核心单据 <单据类型,核心单据ID>
        Map<String, Set<Long>> hadPrePayCoreBillMap = new HashMap<>(16);
        // key 核心单据id   value 付款单id—单据分录id
        Map<Long, Map<Long, Set<Long>>> coreBillIdToPayBillId = new HashMap<>(16);
        //预付款业务类型的付款处理单
        DynamicObjectCollection payBills = getPayBills(ids);
        logger.info("payBills: {}", payBills);
        // billNoIdList is instance state shared with the fill calls; clearing it first keeps
        // entries left from an earlier invocation out of the bill-number lookup below.
        billNoIdList.clear();
        // One fill pass per entry of coreBillTypes, each over the same pay bill rows.
        for(String coreBillType: coreBillTypes) {
            //补充单据id信息
            fillCoreBillInfoByPayBill(payBills, coreBillType);
        }
        // Each row is one pay bill entry, so a pay bill with several entries is visited several
        // times and its entry ids accumulate under the same core bill.
        for (DynamicObject bill : payBills) {
            Long coreBillId = bill.getLong("entry.e_corebillid");
            String coreBillType = bill.getString("entry.e_corebilltype");
            String coreBillNo = bill.getString("entry.e_corebillno");
            // entry.settleorg 结算组织，需要按结算组织来匹配进行单据筛选
            Long settleOrg = bill.getLong("entry.settleorg");
            //核心单据id为0，按核心单据类型和单号匹配
            if (coreBillId == 0) {
                // When the entry stores no core bill id, it is recovered from billNoIdList by
                // settlement org, type and bill number. If several match, the first wins: matches
                // [501, 502] give 501, and no match leaves 0.
                List<Long> coreBillIds = billNoIdList.stream()
                        .filter(e -> e.match(settleOrg, coreBillType, coreBillNo))
                        .map(CoreBilVo::getCoreBillId)
                        .collect(Collectors.toList());
                logger.info("settleOrg：{},coreBillType：{}, coreBillNo: {}=> coreBillIds: {}", settleOrg, coreBillType, coreBillNo, coreBillIds);
                coreBillId = coreBillIds != null && ! coreBillIds.isEmpty() ? coreBillIds.get(0) : Long.valueOf(0L);
            }
            // Entries still without a core bill id after the lookup cannot be tied to a prepayment
            // and are left out of both maps.
            if (coreBillId == 0) {
                continue;
            }
            //只有采购订单，采购合同，委外订单，外协订单支持预付款应付单维度付款
            if ("pm_purorderbill".equals(coreBillType)  || "conm_purcontract".equals(coreBillType)
                    || "sctm_scpo".equals(coreBillType)
                    || "pm_om_purorderbill".equals(coreBillType)) {
                // Only these four types enter hadPrePayCoreBillMap, which alone decides which
                // types are queried below; entries of other types are still recorded in
                // coreBillIdToPayBillId.
                hadPrePayCoreBillMap.computeIfAbsent(coreBillType, k -> new HashSet<>(16)).add(coreBillId);
            }
            // Builds core bill id -> pay bill id -> entry ids. For example, entries 11 and 12 of
            // pay bill 7 pointing at core bill 501 give {501: {7: {11, 12}}}. The sets absorb
            // duplicate rows.
            coreBillIdToPayBillId.computeIfAbsent(coreBillId, k -> new HashMap<>(16))
                    .computeIfAbsent(bill.getLong("id"), k -> new HashSet<>(16)).add(bill.getLong("entry.id"));
        }

        logger.info(" 查询所有核心单据对应的付款维度信息 hadPrePayCoreBillMap: {}", hadPrePayCoreBillMap);
        // With no qualifying core bill there is nothing to freeze or unfreeze, so the empty result
        // returns before any further query.
        if (hadPrePayCoreBillMap.isEmpty()) {
            return finBlllIdToEntryIds;
        }
        //<单据类型,<付款维度ID,核心单据信息>>
        Map<String, Map<Long, List<CoreBillPayDimVo>>> coreBillPayDimMap = new HashMap<>(16);
        for(Map.Entry<String, Set<Long>> entry: hadPrePayCoreBillMap.entrySet()){
            String coreBillType = entry.getKey();
            Set<Long> coreBillIds = entry.getValue();
            // The per-type results are merged into one map with putAll; an outer key returned for
            // two types would keep only the later value.
            coreBillPayDimMap.putAll(super.queryPrepayCoreBillPayDim(coreBillType, coreBillIds, coreBillIdToPayBillId));
        }
        logger.info(" 拆分核心单据：结算组织按按物料行结算 或者（按计划行结算且不存在付款维度），则这部分核心单据，按照以前的逻辑（整单）进行冻结/解冻；否则按照维度进行冻结/解冻； coreBillPayDimMap: {}", coreBillPayDimMap);
        Map<String, List<CoreBillPayDimVo>> coreBillPayListMap= new HashMap<>(16);
        Map<String, Map<Long, List<CoreBillPayDimVo>>> restCoreBillPayDimMap= new HashMap<>(16);
        for (Map.Entry<String, Map<Long, List<CoreBillPayDimVo>>> entry : coreBillPayDimMap.entrySet()) {
            String coreBillType = entry.getKey();
            Map<Long, List<CoreBillPayDimVo>> coreBillPayDimVoMap = entry.getValue();
            for (Map.Entry<Long, List<CoreBillPayDimVo>> dimEntry : coreBillPayDimVoMap.entrySet()) {
                Long payDimensionId = dimEntry.getKey();
                List<CoreBillPayDimVo> coreBillPayDimVoList = dimEntry.getValue();
                //无付款维度或按物料分录结算，按整单处理
                if (noPayDimOrSettleByMaterial.equals(payDimensionId)){
                    if (coreBillPayDimVoList != null && ! coreBillPayDimVoList.isEmpty()) {
                        coreBillPayListMap.computeIfAbsent(coreBillType, k -> new ArrayList<>(16)).addAll(coreBillPayDimVoList);
                    }
                }else {
                    //按物料分录结算的单据，按整单处理
                    List<CoreBillPayDimVo> materialSettleCoreBills = coreBillPayDimVoList.stream().filter(e -> e.getSettleModel() == 1).collect(Collectors.toList());
                    if (materialSettleCoreBills != null && ! materialSettleCoreBills.isEmpty()) {
                        coreBillPayListMap.computeIfAbsent(coreBillType, k -> new ArrayList<>(16)).addAll(materialSettleCoreBills);
                    }
                    //按计划行结算的单据，将这部分单据按付款维度分组， 付款维度—核心单据信息
                    List<CoreBillPayDimVo> planSettleCoreBills = coreBillPayDimVoList.stream().filter(e -> e.getSettleModel() != 1).collect(Collectors.toList());
                    if (planSettleCoreBills != null && ! planSettleCoreBills.isEmpty()) {
                        restCoreBillPayDimMap.computeIfAbsent(coreBillType, k -> new HashMap<>(16)).computeIfAbsent(payDimensionId, k -> new ArrayList<>(16)).addAll(planSettleCoreBills);
                    }
                }
            }
        }
        logger.info(" 按维度进行控制财务应付计划行是否冻结 start");
        // The per-dimension path runs first, so for the same fin AP bill id its entries are
        // replaced by the whole-bill path's result below.
        if (restCoreBillPayDimMap.size() > 0) {
            logger.info("按维度进行控制财务应付计划行是否冻结：存在付款维度且按计划行结算的单据: {}", restCoreBillPayDimMap.toString());
            Map<Long, Set<Long>> finBlllIdToEntryIdsByPayDimension = queryFinBillNeedFreezeEntryByPayDimension(restCoreBillPayDimMap, freeze);
            finBlllIdToEntryIds.putAll(finBlllIdToEntryIdsByPayDimension);
            logger.info("按维度进行控制财务应付计划行是否冻结：冻结的单据&计划行: {} ",  finBlllIdToEntryIdsByPayDimension.toString());
        }
        logger.info(" 按维度进行控制财务应付计划行是否冻结 end");
        logger.info(" 按整单进行控制财务应付计划行是否冻结 start");
        //计算核心单据的付款结果，不区分业务单据分录
        if (coreBillPayListMap.size() > 0){
            logger.info("按整单进行控制财务应付计划行是否冻结：存在按整单结算的核心单据: {}", coreBillPayListMap.toString());
            //获取已完成预付款的核心单据id  <单据类型,核心单据ID>
            Map<String, Set<Long>> hadFinishPrePayPreBillMap = getFreezeCoreBillIds(coreBillPayListMap, freeze);
            //需冻结的财务应付单  财务应付id-核心单据id
            Map<Long, Set<Long>> finApFreezeInfo = findNeedFreezeBillIdByCoreBill(hadFinishPrePayPreBillMap, freeze);
            //账单中冻结分录
            Map<Long,Set<Long>> finBlllIdToEntryIdsByCoreBill = queryFinBillNeedFreezeEntry(finApFreezeInfo, freeze);
            finBlllIdToEntryIds.putAll(finBlllIdToEntryIdsByCoreBill);
            logger.info("按整单进行控制财务应付计划行是否冻结：冻结的单据&计划行: {} ",  finBlllIdToEntryIdsByCoreBill.toString());
        }
        return finBlllIdToEntryIds;
    }

    /**
     * For each dimension, sums the prepayment already paid per dimension value, using the selected
     * pay entries plus earlier pay bills. It writes that sum into every CoreBillPayDimVo's amount
     * map and returns dimension id -> core bill numbers. The VOs are changed in place, so later
     * readers of the same objects see the paid amounts.
     */
    protected Map<Long, Set<String>> queryPrePaidBillByDimGroup(Map<Long, List<CoreBillPayDimVo>> payDimCoreBillMap) {
        // key 付款维度id  value 核心单据编号集合
        Map<Long, Set<String>> payDimBillNoMap = new HashMap<>(16);
        logger.info("[PrePayFreeze] 加载已付预付款【维度分组】。payDimBillNoMap ={}", payDimBillNoMap);
        for (Map.Entry<Long, List<CoreBillPayDimVo>> entry : payDimCoreBillMap.entrySet()) {
            Long payDimId = entry.getKey();
            List<CoreBillPayDimVo> coreBillPayDimVoList = entry.getValue();
            // coreBillIds and payEntryIds limit both amount queries below to the bills and entries
            // of this dimension group.
            Set<Long> coreBillIds = coreBillPayDimVoList.stream().map(CoreBilVo::getCoreBillId).collect(Collectors.toSet());
            Set<Long> payEntryIds = coreBillPayDimVoList.stream()
                    .map(CoreBillPayDimVo::getPayBillEntryIds)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
            logger.info("[PrePayFreeze] 查询当前勾选的付款单，核心单据的已付预付款（按维度分组）start. payDimId={}, coreBillIds={}", payDimId, coreBillIds);
            // Message text for a pay bill entry lacking a member field mapping for this dimension;
            // its argument is the dimension name taken from payDimNameMap.
            String msg = ResManager.loadKDString("付款处理单分录缺失收付款维度[{0}]的维度成员字段映射，请检查！", "FinApAuditFreezeService_0",
                    "fi-arapcommon", payDimNameMap.get(payDimId));
            // The entry fields returned here are the grouping columns, so the amounts below are
            // keyed by the dimension value they produce.
            LinkedHashSet<String> payEntryFields = getEntryDimFields("cas_paybill", payDimId, "entry", msg);
            // 查询当前勾选的付款单，核心单据的已付预付款
            QFilter payBillFilter = new QFilter("entry.id", "in", payEntryIds);
            payBillFilter.and("entry.e_paymenttype.biztype", "=", "202").and("entry.e_corebillid", "in", coreBillIds);
            //核心单据已付预付款金额 维度值--预付款金额
            Map<String, BigDecimal> coreDimPaidAmtMap = queryPrePayBillByDimGroup(payBillFilter, payEntryFields);
            logger.info("[PrePayFreeze] 查询当前勾选的付款单，核心单据的已付预付款（按维度分组） end. payDimId={}, coreDimPaidAmtMap={}", payDimId, coreDimPaidAmtMap);

            // 查询历史的付款单，核心单据的已付款金额
            logger.info("[PrePayFreeze] 查询历史的付款单，核心单据的已付款金额（按维度分组）start. payDimId={}, coreBillIds={}", payDimId, coreBillIds);
            // History amounts: other entries of these core bills on pay bills in status D, F or I;
            // excluding payEntryIds keeps the current entries from being counted twice.
            payBillFilter = new QFilter("entry.e_corebillid", "in", coreBillIds);
            payBillFilter.and("billstatus", "in", new String[]{"D", "F", "I"});
            payBillFilter.and("entry.id", "not in", payEntryIds);
            Map<String, BigDecimal> coreDimHistPaidAmtMap = queryPrePayBillByDimGroup(payBillFilter, payEntryFields);
            logger.info("[PrePayFreeze] 查询历史的付款单，核心单据的已付款金额（按维度分组）end. payDimId={}, coreDimHistPaidAmtMap={}", payDimId, coreDimHistPaidAmtMap);
            if (coreDimHistPaidAmtMap != null && coreDimHistPaidAmtMap.size() > 0) {
                // Adds history to current per dimension value, so current 300 plus history 200 for
                // the same value gives 500; values found only in history become new keys.
                coreDimHistPaidAmtMap.forEach((key, value) -> coreDimPaidAmtMap.merge(key, value, BigDecimal::add));
            }
            //更新CoreBillPayDimVo对象中的已付预付金额字段
            logger.info("[PrePayFreeze] 更新CoreBillPayDimVo对象中的已付预付金额字段 start. payDimId={}, coreDimPaidAmtMap={}", payDimId, coreDimPaidAmtMap);
            coreBillPayDimVoList.forEach(coreBillPayDimVo -> {
                Map<String, Map<BigDecimal, BigDecimal>> dimAmountMap = coreBillPayDimVo.getDimAmountMap();
                for (Map.Entry<String, Map<BigDecimal, BigDecimal>> dimEntry : dimAmountMap.entrySet()) {
                    String dimValue = dimEntry.getKey();
                    Map<BigDecimal, BigDecimal> amountMap = dimEntry.getValue();
                    // Dimension values without an amount pair are left unchanged.
                    if (amountMap == null || amountMap.size() <= 0) {
                        continue;
                    }
                    //预付款金额 -> 已付预付款金额
                    BigDecimal paidAmt = coreDimPaidAmtMap.get(dimValue);
                    // The amount map's key is the prepayment amount and its value the paid amount.
                    // Only the first key is read and its value replaced, so {1000: 0} with 500
                    // paid becomes {1000: 500}. A value with no paid record is set to zero.
                    BigDecimal prePayAmount = amountMap.keySet().iterator().next();
                    amountMap.put(prePayAmount, paidAmt != null ? paidAmt:BigDecimal.ZERO);
                }
                // Every VO's bill number is recorded under its dimension, whether or not any
                // amount was updated.
                payDimBillNoMap.computeIfAbsent(payDimId, k -> new HashSet<>(16)).add(coreBillPayDimVo.getCoreBillNo());
            });
            logger.info("[PrePayFreeze] 更新CoreBillPayDimVo对象中的已付预付金额字段 end.");
        }
        return payDimBillNoMap;
    }


    /**
     * Per-dimension decision: finds the core bills that carry prepayment per dimension, fills in
     * their paid amounts and loads the fin AP plan lines grouped by dimension. The final freeze or
     * unfreeze choice is left to the parent implementation. Returns fin AP bill id -> plan entry
     * ids, or an empty map when there is nothing to check.
     */
    public Map<Long, Set<Long>> queryFinBillNeedFreezeEntryByPayDimension(Map<String, Map<Long, List<CoreBillPayDimVo>>> coreBillPayDimMap, boolean freeze){
        // 账单中冻结分录 key 财务应付单ID   value 财务应付单分录id set集合
        Map<Long, Set<Long>> finBlllIdToEntryIdsByPayDimension = new HashMap<>(16);
        if (coreBillPayDimMap.isEmpty()) {
            logger.info("[PrePayFreeze] 按付款维度分批查询核心单据的预付金额, coreBillPayDimMap is empty");
            return finBlllIdToEntryIdsByPayDimension;
        }
        //已存在预付款的核心单据 key 核心单据id  value 核心单据编号
        Map<Long, Set<String>> hadPreBillMap = new HashMap<>();
        // KEY 付款维度id  VALUE核心单据对象
        Map<Long, List<CoreBillPayDimVo>> payDimCoreBillMap = queryHadPrePayByDimGroupBatch(coreBillPayDimMap, hadPreBillMap);
        Set<Long> hadPreBillIds = hadPreBillMap.keySet();
        if (hadPreBillIds.size() == 0) {
            logger.info("[PrePayFreeze]按付款维度分批查询核心单据的预付金额 end。 hadPreBillIds size is 0");
            return finBlllIdToEntryIdsByPayDimension;
        }
        logger.info("[PrePayFreeze] 按付款维度分批查询核心单据的预付金额 end。 payDimCoreBillMap : {}", payDimCoreBillMap);
        //查询各维度已付预付款金额 key 付款维度id  value 核心单据编号集合
        Map<Long, Set<String>> payDimBillNoMap = queryPrePaidBillByDimGroup(payDimCoreBillMap);
        logger.info("[PrePayFreeze] 按付款维度分批查询财务应付付款计划行数据 start。");
        // The bill numbers per dimension from the previous step are passed along with the VOs; the
        // last argument is null.
        Map<Long, List<FinapPlanPayDimVo>> ALLfinapPlanDimGroup = queryFinapPlanDimGroupBatch(payDimCoreBillMap, payDimBillNoMap , null);

        //按照付款维度筛选出需要控制的应付账单对应的父类方法
        return super.queryFinBillNeedFreezeEntryByPayDimension(ALLfinapPlanDimGroup, payDimCoreBillMap, freeze);
    }

    /**
     * 按整单判定已完成预付款的核心单据
     * @param coreBillPayListMap key 核心单据类型 value 核心单据信息
     * @return <单据类型,核心单据ID>
     */
    protected Map<String, Set<Long>> getFreezeCoreBillIds(Map<String, List<CoreBillPayDimVo>> coreBillPayListMap, boolean freeze) {
        //<单据类型,核心单据ID>
        Map<String, Set<Long>> hadFinishPrePayPreBillMap = new HashMap<>(16);
        // Empty input returns an empty map without running any query.
        if(coreBillPayListMap.isEmpty()){
            logger.info("[PrePayFreeze] 按整单查询核心单据的预付金额, coreBillPayListMap is empty");
            return hadFinishPrePayPreBillMap;
        }
        // A type absent from the input yields a null id set rather than an empty one; the four
        // sets are passed by position to queryHadPrePayInTranSit.
        Set<Long> purOrderBillIds = coreBillPayListMap.get("pm_purorderbill") == null ? null :
                coreBillPayListMap.get("pm_purorderbill").stream().map(CoreBilVo::getCoreBillId).collect(Collectors.toSet());
        Set<Long> conBillIds = coreBillPayListMap.get("conm_purcontract") == null ? null :
                coreBillPayListMap.get("conm_purcontract").stream().map(CoreBilVo::getCoreBillId).collect(Collectors.toSet());
        Set<Long> scpoBillIds = coreBillPayListMap.get("sctm_scpo") == null ? null :
                coreBillPayListMap.get("sctm_scpo").stream().map(CoreBilVo::getCoreBillId).collect(Collectors.toSet());
        Set<Long> pmomBillIds = coreBillPayListMap.get("pm_om_purorderbill") == null ? null :
                coreBillPayListMap.get("pm_om_purorderbill").stream().map(CoreBilVo::getCoreBillId).collect(Collectors.toSet());
        // Gives core bill id -> prepayment amount; a core bill missing here has nothing to compare
        // against and is skipped in the final loop.
        Map<Long, BigDecimal> coreBillPrePayAmt = queryHadPrePayInTranSit(purOrderBillIds, conBillIds, scpoBillIds, pmomBillIds, freeze);
        if(coreBillPrePayAmt.isEmpty()){
            logger.info("[PrePayFreeze] 按整单查询核心单据的预付金额 end。 coreBillPrePayAmt is empty");
            return hadFinishPrePayPreBillMap;
        }
        logger.info("按整单查询核心单据的预付金额 coreBillPrePayAmt: {}", coreBillPrePayAmt);
        // Pay entry ids across all types, used both to select this confirmation's amounts and to
        // exclude them from the history query.
        Set<Long> payEntryIds = new HashSet<>();
        coreBillPayListMap.forEach((coreBillType,coreBillPayDimVoList) -> {
                payEntryIds.addAll(coreBillPayDimVoList.stream()
                        .map(CoreBillPayDimVo::getPayBillEntryIds)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toSet()));
        });
        QFilter filter = new QFilter("entry.id", "in", payEntryIds);
        filter.and("entry.e_paymenttype.biztype", "=", "202");
        // key 核心单据ids  value 核心单据本次已付预付款金额
        Map<Long, BigDecimal> coreBillSumPrePayMap = queryPrePaidBillByFilter(filter);
        logger.info("[PrePayFreeze] 按整单查询已付预付款金额 end。 coreBillSumPrePayMap : {}", coreBillSumPrePayMap);
        //历史已付款
        filter = new QFilter("entry.e_corebillid", "in", coreBillPrePayAmt.keySet());
        filter.and("entry.id", "not in", payEntryIds);
        filter.and("billstatus", "in", new String[]{"D", "F", "I"});
        Map<Long, BigDecimal> coreDimHistPaidAmtMap = queryPrePaidBillByFilter(filter);
        logger.info("[PrePayFreeze] 查询历史的付款单，按整单查询已付预付款金额 end.  coreDimHistPaidAmtMap={}", coreDimHistPaidAmtMap);
        if (coreDimHistPaidAmtMap != null && coreDimHistPaidAmtMap.size() > 0) {
            // Adds history to the current total per core bill; a bill paid only in the past gets a
            // new entry.
            coreDimHistPaidAmtMap.forEach((key, value) -> coreBillSumPrePayMap.merge(key, value, BigDecimal::add));
        }
        logger.info("[PrePayFreeze] 按整单判定已完成预付款的核心单据 {}", coreBillSumPrePayMap);
        for(Map.Entry<String,List<CoreBillPayDimVo>> entrySet : coreBillPayListMap.entrySet()){
            String coreBillType = entrySet.getKey();
            List<CoreBillPayDimVo> coreBillPayDimVos = entrySet.getValue();
            for(CoreBillPayDimVo coreBillPayDimVo: coreBillPayDimVos){
                //核心单据id
                long coreBillId = coreBillPayDimVo.getCoreBillId();
                //核心单据预付款金额
                BigDecimal corePreAmt = coreBillPrePayAmt.get(coreBillId);
                if(corePreAmt == null){
                    continue;
                }
                BigDecimal coreSumPayPreAmt = coreBillSumPrePayMap.get(coreBillId);
                // A core bill counts as complete once the paid sum reaches its prepayment amount.
                // Amount 1000 with 600 now and 400 before gives 1000 >= 1000, so it is marked; a
                // sum of 999 is not. A bill with no paid sum is never marked.
                if(coreSumPayPreAmt != null && coreSumPayPreAmt.compareTo(corePreAmt) >= 0){
                    //已付预付款金额大于等于预付款金额，说明预付款已完成
                    hadFinishPrePayPreBillMap.computeIfAbsent(coreBillType,k -> new HashSet<>(16)).add(coreBillId);
                }
            }
        }
        logger.info("[PrePayFreeze] 按整单判定已完成预付款的核心单据 end。 hadFinishPayPreBillMap : {}", hadFinishPrePayPreBillMap);
        return hadFinishPrePayPreBillMap;
    }

    /**
     * 已废弃，返回空集合
     */
    @Deprecated
    public Map<String, Set<Long>> getFreezeCoreBillIds(Set<Long> ids, boolean freeze) {
        //<单据类型,核心单据ID>
        Map<String, Set<Long>> hadFinishPayPreBillMap = new HashMap<>(16);
        // Kept for the old signature; always returns a new empty map regardless of the arguments.
        return hadFinishPayPreBillMap;
    }

    /**
     * 根据已完成预付款的核心单据查找对应的财务应付单
     * @param coreBillIdMap key 核心单据类型 value 核心单据id集合
     * @return 财务应付单id -> 核心单据id集合
     */
    public Map<Long, Set<Long>> findNeedFreezeBillIdByCoreBill(Map<String, Set<Long>> coreBillIdMap, boolean freeze) {
        logger.info("coreBillIdMap: {}, freeze:{}", coreBillIdMap, freeze);
        // Matching takes two passes. First each core bill becomes a key of id, settlement org and
        // supplier master id. Then a fin AP bill is accepted only if its own core bill id, org and
        // supplier master id produce the same key.
        Map<Long, Set<Long>> finApFreezeInfo = new HashMap<>(16);
        //单据id —— 单据id_结算组织_供应商主档id
        Map<Long, String> coreBillKeys = new HashMap<>(16);
        //组织_单据编号 —— 单据id
        Map<String, Long> billNoMap = new HashMap<>();
        //根据核心单据类型，单号，或直接关联核心单据id 查找匹配的财务应付单
        //单号+组织+供应商查找
        Set<String> billNoSet = new HashSet<>();
        // One query per core bill type, because the type names the entity being read.
        for(Map.Entry<String, Set<Long>> entrySet : coreBillIdMap.entrySet()){
            String coreBillType = entrySet.getKey();
            Set<Long> coreBillIds = entrySet.getValue();
            // Reads id, bill number, invoice supplier and entry settlement org; the entry field
            // makes one row per entry, so a bill can appear several times.
            DataSet coreBillDataSet = QueryServiceHelper.queryDataSet("finapfreeze",
                    coreBillType,
                    "id,billno,invoicesupplier,billentry.entrysettleorg",
                    new QFilter[]{new QFilter("id", "in", coreBillIds)}, null);
            // The DataSet is closed in finally so the query resource is released even when a
            // supplier lookup throws.
            try { // NOSONAR
                for(Row row:coreBillDataSet){
                    Long billId  = row.getLong("id");
                    // Maps org_billno -> id, so org 5 and bill PO-1 give key 5_PO-1. Entries in
                    // several orgs store one key per org, and a later bill with the same key
                    // overwrites the earlier one.
                    billNoMap.put(row.getLong("billentry.entrysettleorg") + "_" + row.getString("billno"), billId);
                    billNoSet.add(row.getString("billno"));
                    // The composite key is built only from the first row seen for a bill, so only
                    // that row's settlement org takes part in matching.
                    if(coreBillKeys.get(billId) == null){
                        Long asstactId = row.getLong("invoicesupplier");
                        // supplierMasterIds caches supplier id -> master id across calls; a miss
                        // loads the supplier once and stores it for later rows.
                        Long masterId = supplierMasterIds.get(asstactId);
                        if(masterId == null){
                            DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier",
                                    "id,masterid",
                                    new QFilter[]{new QFilter("id", "=", asstactId)});
                            if(supplier == null){
                                // An unknown supplier leaves the bill without a composite key, so
                                // no fin AP bill can match it.
                                continue;
                            }
                            masterId = supplier.getLong("masterid");
                            supplierMasterIds.put(supplier.getLong("id"), masterId);
                        }
                        // Key format is billId_org_masterId, for example 501_5_77.
                        coreBillKeys.put(billId, billId + "_" + row.getLong("billentry.entrysettleorg") + "_" + masterId);
                    }
                }
            }finally {
                if (coreBillDataSet != null) {
                    coreBillDataSet.close();
                }
            }
        }
        //按核心单据id或核心单据编号查找
        QFilter filter = new QFilter("detailentry.corebillid", "in", coreBillKeys.keySet())
                .or(new QFilter("detailentry.corebillno", "in", billNoSet));
        //采购订单，采购合同，委外订单，外协订单 进行预付的类型
        DataSet finApBills = QueryServiceHelper.queryDataSet("apfreeze", "ap_finapbill",
                "id,org.id,asstact.id,detailentry.corebillid,detailentry.corebillno,detailentry.e_conbillid,detailentry.e_expensebillids_tag,detailentry.e_pricetaxtotal,detailentry.unsettleamt",
                new QFilter[]{filter,
                        //未冲销
                        new QFilter("iswrittenoff", "=", false),
                        //未被冲销
                        new QFilter("hadwrittenoff", "=", false),
                        new QFilter("billstatus", "=", "C")}, null);
        // Candidates are fin AP bills linked by core bill id or by bill number, in status C, and
        // neither writing off nor written off; each row is one detail entry.
        try { // NOSONAR
            for(Row row:finApBills){
                // Entries with a negative price-tax total are skipped, and so are entries with a
                // non-empty expense bill tag.
                BigDecimal pricetaxtotal = row.getBigDecimal("detailentry.e_pricetaxtotal");
                //价税合计 小于0 的跳过
                if (pricetaxtotal.compareTo(BigDecimal.ZERO) < 0) {
                    continue;
                }
                String expenseBillIds = row.getString("detailentry.e_expensebillids_tag");
                if (expenseBillIds != null && ! "".equals(expenseBillIds)) {
                    continue;
                }
                Long orgId = row.getLong("org.id");
                BigDecimal unSettleAmt = row.getBigDecimal("detailentry.unsettleamt");
                // settleModelMap caches the AP settlement parameter per org, so ArApHelper is
                // called only once per org.
                Integer settleModel = settleModelMap.get(orgId);
                if(settleModel == null){
                    settleModel = ArApHelper.getApSettleParam(orgId);
                    settleModelMap.put(orgId, settleModel);
                }
                // 根据参数判断，启用分录结算。
                if (freeze && 1 == settleModel && (unSettleAmt.compareTo(BigDecimal.ZERO) <= 0)){
                    // When freezing under settle model 1, an entry with no unsettled amount left
                    // is not frozen; when unfreezing, this check does not apply.
                    continue;
                }

                Long finApBillId = row.getLong("id");
                Long coreBillId = row.getLong("detailentry.corebillid");
                // An entry without a core bill id is matched through billNoMap by org and bill
                // number; if that fails, the id stays empty and the key check below fails.
                if (EmptyUtils.isEmpty(coreBillId)) {
                    String key = row.getLong("org.id") + "_" + row.getString("detailentry.corebillno");
                    if(billNoMap.get(key) != null){
                        coreBillId = billNoMap.get(key);
                    }
                }
                Long asstactId = row.getLong("asstact.id");
                // Same cached supplier master lookup as above; a supplier that cannot be loaded
                // drops the entry.
                Long masterId = supplierMasterIds.get(asstactId);
                if(masterId == null){
                    DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier",
                            "id,masterid",
                            new QFilter[]{new QFilter("id", "=", asstactId)});
                    if(supplier == null){
                        continue;
                    }
                    masterId = supplier.getLong("masterid");
                    supplierMasterIds.put(supplier.getLong("id"), masterId);
                }
                // Accepted only when the entry's core bill id, org and supplier master id equal
                // the key built for that core bill, for example 501_5_77 against 501_5_77.
                String matchKey = coreBillId + "_" + orgId + "_" + masterId;
                if(matchKey.equals(coreBillKeys.get(coreBillId))){
                    finApFreezeInfo.computeIfAbsent(finApBillId, k -> new HashSet<>(16)).add(coreBillId);
                }
            }
        }
        finally {
            if (finApBills != null) {
                finApBills.close();
            }
        }

        //合同的属于直接关联
        Set<Long> conBillIds = coreBillIdMap.get("conm_purcontract");
        // Contracts get a second pass because fin AP entries can reference a contract through
        // e_conbillid instead of the core bill fields.
        if(conBillIds != null){
            logger.info("conBillIds: {}", conBillIds);
            // Selects fin AP entries whose contract id is among the collected core bill ids,
            // excluding bills that are writing off or written off.
            DataSet finApBills1 = QueryServiceHelper.queryDataSet("apfreeze", "ap_finapbill",
                    "id,org.id,asstact.id,detailentry.corebillid,detailentry.e_conbillid,detailentry.e_conbillnumber,detailentry.e_expensebillids_tag,detailentry.e_pricetaxtotal,detailentry.unsettleamt",
                    new QFilter[]{new QFilter("detailentry.e_conbillid", "in", coreBillKeys.keySet()),
                            new QFilter("iswrittenoff", "=", false),
                            new QFilter("hadwrittenoff", "=", false)}, null);
            try {
                logger.info("finApBills: {}", finApBills1);
                for(Row row:finApBills1) {
                    BigDecimal pricetaxtotal = row.getBigDecimal("detailentry.e_pricetaxtotal");
                    // Same skip rules as the first pass: negative price-tax totals and tagged
                    // expense entries are ignored.
                    if (pricetaxtotal.compareTo(BigDecimal.ZERO) < 0) {
                        continue;
                    }
                    String expenseBillIds = row.getString("detailentry.e_expensebillids_tag");
                    if (expenseBillIds != null && ! "".equals(expenseBillIds)) {
                        continue;
                    }
                    Long finApBillId = row.getLong("id");
                    Long coreBillId = row.getLong("detailentry.corebillid");
                    Long conBillId = row.getLong("detailentry.e_conbillid");
                    Long orgId = row.getLong("org.id");
                    // Without a contract id, the contract is looked up in billNoMap by org and
                    // contract number.
                    if (EmptyUtils.isEmpty(conBillId)) {
                        String key = orgId + "_" + row.getString("detailentry.e_conbillnumber");
                        if(billNoMap.get(key) != null){
                            conBillId = billNoMap.get(key);
                        }
                    }
                    BigDecimal unSettleAmt = row.getBigDecimal("detailentry.unsettleamt");
                    Integer settleModel = settleModelMap.get(orgId);
                    if(settleModel == null){
                        settleModel = ArApHelper.getApSettleParam(orgId);
                        settleModelMap.put(orgId, settleModel);
                    }
                    // 根据参数判断，启用分录结算。
                    if (freeze && 1 == settleModel && (unSettleAmt.compareTo(BigDecimal.ZERO) <= 0)){
                        continue;
                    }
                    Long asstactId = row.getLong("asstact.id");
                    Long masterId = supplierMasterIds.get(asstactId);
                    if(masterId == null){
                        DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier",
                                "id,masterid",
                                new QFilter[]{new QFilter("id", "=", asstactId)});
                        if(supplier == null){
                            continue;
                        }
                        masterId = supplier.getLong("masterid");
                        supplierMasterIds.put(supplier.getLong("id"), masterId);
                    }
                    // The key is rebuilt from the contract id so it can be compared with the
                    // contract's composite key from the first pass.
                    String matchKey = conBillId + "_" + orgId + "_" + masterId;
                    if(matchKey.equals(coreBillKeys.get(conBillId))){
                        finApFreezeInfo.computeIfAbsent(finApBillId, k -> new HashSet<>(16)).add(coreBillId);
                    }
                }
            }
            finally {
                if (finApBills1 != null) {
                    finApBills1.close();
                }
            }
        }
        logger.info("finApFreezeInfo: {}", finApFreezeInfo);
        // Returns fin AP bill id -> core bill ids; a bill matched in both passes collects the ids
        // from each.
        return finApFreezeInfo;
    }

}
