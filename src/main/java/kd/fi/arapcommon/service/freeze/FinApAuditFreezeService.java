/*
 * Decides which financial payable bills, and which of their payment plan rows, should be frozen or
 * unfrozen. The test is whether their core purchase documents (purchase orders, purchase
 * contracts, subcontract orders) still have prepayment not yet paid. Bills are first split by the
 * org's settlement parameter and by payment dimension. The whole-bill path compares each core
 * bill's prepayment total with the prepayment already paid. The dimension path makes the same
 * comparison per dimension member on each plan row. Both paths share caches inherited from the
 * parent service (supplier master ids, settle mode per org, dimension names), filling them on the
 * way.
 */
package kd.fi.arapcommon.service.freeze;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.freeze.vo.CoreBilVo;
import kd.fi.arapcommon.service.freeze.vo.FinapPlanPayDimVo;

/**
 * @description 财务应付单预付金额冻结解冻
 *
 */
public class FinApAuditFreezeService extends AbstractFinApPrePayFreezeService {
    protected static final Log logger = LogFactory.getLog(FinApAuditFreezeService.class);
    /**
     * Group key for bills that have a payment dimension and whose org does not settle by material;
     * used alongside the inherited noPayDimOrSettleByMaterial key when splitting and reading the
     * groups.
     */
    protected Long hasPayDimension = 1L;

    /**
     * 参数未启用维度或按物料结算时抽成一组，走原不分维度按整单的业务逻辑
     * 启用付款维度且不是按物料结算时放在另一组，按维度进行控制应付单核心单据的预付金额
     * 增加按付款维度进行控制财务应付单是否冻结逻辑。
     *
     * @param ids
     * @param freeze true - 冻结，false - 解冻
     * @return
     */
    @Override
    protected Map<Long, Set<Long>> getFinBillNeedFreezeEntry(Set<Long> ids, boolean freeze) {
        // The split yields at most two groups, keyed by hasPayDimension and
        // noPayDimOrSettleByMaterial. Each group runs through its own path, and the results are
        // merged into one map of bill id to plan row ids.
        Map<Long, Set<Long>> payDimensionIdToBillIds = splitByPayDimensionAndSettleModel(ids,freeze);
        // With no groups the result is null rather than an empty map, so callers must check for
        // null.
        if(payDimensionIdToBillIds == null || payDimensionIdToBillIds.size() == 0){
            logger.info("payDimensionIdToBillIds is null");
            return null;
        }
        // Both paths write into this map by bill id. The split places each bill id it sees in a
        // single group, so the two putAll calls work on separate bill sets.
        Map<Long, Set<Long>> finBlllIdToEntryIds = new HashMap<>(16);
        //处理包含付款维度且按计划行结算的数据
        Set<Long> hasPayDimBillIds = payDimensionIdToBillIds.get(hasPayDimension);
        if (hasPayDimBillIds != null) {
            logger.info("按维度进行控制财务应付计划行是否冻结：存在付款维度且按计划行结算的单据：{} ", hasPayDimBillIds.toString());
            // Dimension path: prepayment is compared per dimension member on individual plan rows,
            // so only the matching plan rows come back.
            Map<Long, Set<Long>> finBlllIdToEntryIdsByPayDimension = queryFinBillNeedFreezeEntryByPayDimension(hasPayDimBillIds, freeze);
            finBlllIdToEntryIds.putAll(finBlllIdToEntryIdsByPayDimension);
            logger.info("按维度进行控制财务应付计划行是否冻结：冻结的单据&计划行：{} ", finBlllIdToEntryIdsByPayDimension.toString());
        }
        //处理不包含付款维度或按物料结算的数据
        Set<Long> noPayDimOrSettleByMaterialBillIds = payDimensionIdToBillIds.get(noPayDimOrSettleByMaterial);
        if (noPayDimOrSettleByMaterialBillIds != null) {
            logger.info("按原逻辑（整单）进行控制财务应付是否冻结：不存在付款维度或（存在付款维度但按物料结算）的单据：{}", noPayDimOrSettleByMaterialBillIds.toString());
            // Whole-bill path: first find, per bill, the core bill ids whose prepayment is not
            // fully paid, then let the parent turn those into plan row ids.
            Map<Long, Set<Long>> needFreezeBillToCoreBillIdMap = findNeedFreezeBill(noPayDimOrSettleByMaterialBillIds, freeze);
            Map<Long, Set<Long>> finBlllIdToEntryIdsByCoreBill = queryFinBillNeedFreezeEntry(needFreezeBillToCoreBillIdMap, freeze);
            finBlllIdToEntryIds.putAll(finBlllIdToEntryIdsByCoreBill);
            logger.info("按原逻辑（整单）进行控制财务应付是否冻结：冻结的单据&计划行：{} ", finBlllIdToEntryIdsByCoreBill.toString());
        }
        return finBlllIdToEntryIds;
    }

    /**
     * Returns bill id to the set of its core bill ids that still have unpaid prepayment; bills
     * with none are absent. The rows are walked twice: first to collect core bill ids by type for
     * bulk queries of prepayment and paid amounts, then to decide per row. The skip rules of both
     * passes must stay aligned.
     */
    @Override
    protected Map<Long, Set<Long>> findNeedFreezeBill(Set<Long> ids, boolean freeze) {
        // Detail entry fields are selected alongside the bill id, so the same bill id can come
        // back in several rows; the result map merges them through computeIfAbsent.
        DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill", "id,org.id,asstact.id,detailentry.corebilltype,detailentry.corebillid,detailentry.corebillno,detailentry.e_pricetaxtotal,detailentry.e_conbillid,detailentry.unsettleamt,detailentry.e_expensebillids_tag", new QFilter[]{new QFilter("id", "in", ids)});
        Map<Long, Set<Long>> finApFreezeInfo = new HashMap<>(16);
        Set<Long> purOrderBillIds = new HashSet<>(16); //采购订单id
        Set<Long> conBillIds = new HashSet<>(16); //合同id
        Set<Long> scpoBillIds = new HashSet<>(16); //委外订单id
        Set<Long> pmomBillIds = new HashSet<>(16); //委外订单(新标准)id

        for (DynamicObject bill : finApBills) {
            //如果是费用类型则跳出（费用类型的e_corebillid直接就是收付款合同/借款合同上的核心单据id）
            String expenseBillIds = bill.getString("detailentry.e_expensebillids_tag");
            // A null or empty tag marks an ordinary row; any other text marks an expense row,
            // which contributes no core bill.
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
            if (isExpenseBill)
                continue;

            String coreBillType = bill.getString("detailentry.corebilltype");
            Long coreBillId = bill.getLong("detailentry.corebillid");
            // A zero id is left out of the bulk queries here; the second pass tries to resolve it
            // from the core bill number through billNoIdList.
            if (coreBillId == 0) continue;

            BigDecimal pricetaxtotal = bill.getBigDecimal("detailentry.e_pricetaxtotal");
            // Rows with a negative price-tax total add no core bill; a zero total still counts.
            if (pricetaxtotal.compareTo(BigDecimal.ZERO) < 0) continue;

            // Purchase orders also register their linked contract, so the contract's prepayment is
            // loaded too; a zero contract id means no contract. Core bill types other than these
            // four are ignored.
            if ("pm_purorderbill".equals(coreBillType)) {
                purOrderBillIds.add(coreBillId);
                Long conBillId = bill.getLong("detailentry.e_conbillid");
                if (conBillId != 0L)
                    conBillIds.add(conBillId);
            } else if ("conm_purcontract".equals(coreBillType)) {
                conBillIds.add(coreBillId);
            } else if ("sctm_scpo".equals(coreBillType)) {
                scpoBillIds.add(coreBillId);
            } else if ("pm_om_purorderbill".equals(coreBillType)) {
                pmomBillIds.add(coreBillId);
            }
        }
        // The four sets are handed to the parent's addCoreBillIdByNo before the prepayment query,
        // so any ids it adds are included in the totals below.
        super.addCoreBillIdByNo(finApBills, purOrderBillIds, conBillIds, scpoBillIds, pmomBillIds);
        // Gives core bill id to prepayment amount, with freeze passed through. An empty map means
        // no core bill has prepayment, so an empty result is returned and nothing is frozen.
        Map<Long, BigDecimal> coreBillPrePayAmt = queryHadPrePayInTranSit(purOrderBillIds, conBillIds, scpoBillIds, pmomBillIds, freeze);
        if (coreBillPrePayAmt.size() == 0) {
            logger.info("coreBillPrePayAmt size is 0");
            return finApFreezeInfo;
        }
        logger.info("coreBillPrePayAmt : {}", coreBillPrePayAmt);
        // Maps each core bill id to a key of the form coreBillId_orgId_supplierMasterId. It is
        // used below to check that a row's org and supplier match the core bill.
        Map<Long, String> coreBillKeys = getCoreBillMatchKey(purOrderBillIds, conBillIds, scpoBillIds, pmomBillIds);
        Set<Long> hadPreBillIds = coreBillPrePayAmt.keySet();
        // Prepayment already paid per core bill, queried only for core bills that have a
        // prepayment amount.
        Map<Long, BigDecimal> hadPayPreAmt = queryPrePayBillByCoreBillId(hadPreBillIds);
        logger.info("hadPayPreAmt : {} , finApBills size is {}", hadPayPreAmt, finApBills.size());
        for (DynamicObject bill : finApBills) {
            Long id = bill.getLong("id");
            Long orgId = bill.getLong("org.id");
            Long asstactId = bill.getLong("asstact.id");

            //如果是费用类型则跳出（费用类型的e_corebillid直接就是收付款合同/借款合同上的核心单据id）
            String expenseBillIds = bill.getString("detailentry.e_expensebillids_tag");
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
            if (isExpenseBill) {
                logger.info("isExpenseBill is true : expenseBillIds is {}", expenseBillIds);
                continue;
            }
            BigDecimal pricetaxtotal = bill.getBigDecimal("detailentry.e_pricetaxtotal");
            if (pricetaxtotal.compareTo(BigDecimal.ZERO) < 0) continue;
            // Supplier master ids are cached in the inherited supplierMasterIds map. On a miss the
            // supplier is loaded and its master id stored; a supplier that cannot be found skips
            // the row.
            Long masterId = supplierMasterIds.get(asstactId);
            if (masterId == null) {
                DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache(
                        "bd_supplier", "id,masterid",
                        new QFilter[]{new QFilter("id", "=", asstactId)});
                if (supplier == null) {
                    logger.info("supplier is null : master id is {}", masterId);
                    continue;
                }
                masterId = supplier.getLong("masterid");
                supplierMasterIds.put(supplier.getLong("id"), masterId);
            }

            boolean needFreeze = false;

            String coreBillType = bill.getString("detailentry.corebilltype");
            String coreBillNo = bill.getString("detailentry.corebillno");
            Long coreBillId = bill.getLong("detailentry.corebillid");
            // A row without a core bill id is matched by org, core bill type and core bill number
            // in billNoIdList. The first match wins; no match leaves zero, which skips the row.
            if (coreBillId == 0) {
                List<Long> coreBillIds = billNoIdList
                        .stream()
                        .filter(e -> e.match(orgId, coreBillType, coreBillNo))
                        .map(CoreBilVo::getCoreBillId)
                        .collect(Collectors.toList());
                logger.info("orgId：{},coreBillType：{}, coreBillNo: {}=> coreBillIds: {}", orgId, coreBillType, coreBillNo, coreBillIds);
                coreBillId = coreBillIds != null && !coreBillIds.isEmpty() ? coreBillIds.get(0) : Long.valueOf(0L);
            }
            if (coreBillId == 0) {
                continue;
            }
            // Settle mode is cached per org in settleModelMap, so ArApHelper is asked once per org
            // and the value is reused by the split method too.
            Integer settleModel = settleModelMap.get(orgId);
            if (settleModel == null) {
                settleModel = ArApHelper.getApSettleParam(orgId);
                settleModelMap.put(orgId, settleModel);
            }
            BigDecimal unsettleamt = bill.getBigDecimal("detailentry.unsettleamt");
            // When freezing under settle mode 1 (settle by material, as marked in the split), a
            // row whose unsettled amount is zero or negative is not frozen. Unfreezing skips this
            // check.
            if (freeze && 1 == settleModel && unsettleamt.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            // Example: core bill 1001, org 5 and supplier master 77 give 1001_5_77. Only if
            // coreBillKeys holds exactly that string for 1001 does the row go on to the amount
            // check; otherwise it is not frozen.
            String curCoreBillKey = coreBillId + "_" + orgId + "_" + masterId;
            if (curCoreBillKey.equals(coreBillKeys.get(coreBillId))) {
                BigDecimal corePreAmt = coreBillPrePayAmt.get(coreBillId); //核心单据的预付金额
                Long conBillId = bill.getLong("detailentry.e_conbillid");
                BigDecimal conBillPreAmt = coreBillPrePayAmt.get(conBillId);
                // With no prepayment amount for either the core bill or its contract there is
                // nothing to compare, so the row is not frozen.
                if (corePreAmt == null && conBillPreAmt == null) {
                    continue;
                }
                BigDecimal coreSumPreAmt = hadPayPreAmt.get(coreBillId); //核心单据已付的预付金额
                // Freeze when nothing has been paid yet or the paid amount is below the
                // prepayment. For example, prepayment 100 and paid 60 freezes; paid 100 does not.
                if (coreSumPreAmt == null || coreSumPreAmt.compareTo(corePreAmt) < 0) {
                    // A purchase order with a linked contract is frozen only if the contract is
                    // also short of its prepayment, or has no amount or no payment recorded.
                    // Without a contract, the order's own shortfall decides.
                    if ("pm_purorderbill".equals(coreBillType)) {
                        if (conBillId == 0L) {
                            needFreeze = true;
                        } else {
                            BigDecimal conSumPreAmt = hadPayPreAmt.get(conBillId);
                            if (conBillPreAmt == null || conSumPreAmt == null || conSumPreAmt.compareTo(conBillPreAmt) < 0) {
                                needFreeze = true;
                            }
                        }
                    } else {
                        needFreeze = true;
                    }
                }
            }
            if (needFreeze) {
                // A bill can collect several core bill ids, one per qualifying row.
                finApFreezeInfo.computeIfAbsent(id, k -> new HashSet<>(16)).add(coreBillId);
            }
        }

        return finApFreezeInfo;
    }

    /**
     * 按照付款维度和结算类型进行分组
     * 结算方式为按物料结算，或者无付款维度，归属于noPayDimOrSettleByMaterial组
     * 其他情况归属于hasPayDimension组
     *
     * @param ids
     * @return Map key：分组标识，value：该组的财务应付单id
     */
    protected Map<Long, Set<Long>> splitByPayDimensionAndSettleModel(Set<Long> ids, boolean freeze) {

        // Settle mode 1 sends every bill of that org to the noPayDimOrSettleByMaterial group. In
        // other orgs, a null dimension id joins that group, and any other id is collapsed to
        // hasPayDimension. The result therefore holds at most these two keys. For example,
        // dimension ids 8 and 9 in a non-material org both land under hasPayDimension.
        Map<Long, Set<Long>> payDimId2BillIdMap = new HashMap<>(16);
        // Gives org id to a map of bill id to dimension id, so settle mode can be read once per
        // org.
        Map<Long, Map<Long, Long>> payDimIdMap = super.getFinApBillOrgAndPayDimId(ids);
        for (Map.Entry<Long, Map<Long, Long>> entry : payDimIdMap.entrySet()) {
            Long orgId = entry.getKey();
            Map<Long, Long> id2PayDimMap = entry.getValue();
            Integer settleModle = settleModelMap.get(orgId);
            if (settleModle == null) {
                settleModle = ArApHelper.getApSettleParam(orgId);
                settleModelMap.put(orgId, settleModle);
            }
            if (settleModle == 1) { //按物料结算
                payDimId2BillIdMap
                        .computeIfAbsent(noPayDimOrSettleByMaterial, k -> new HashSet<>())
                        .addAll(id2PayDimMap.keySet());
                continue;
            }
            for (Map.Entry<Long, Long> id2PayDimEntry : id2PayDimMap.entrySet()) {
                Long finApBillId = id2PayDimEntry.getKey();
                Long payDimId = id2PayDimEntry.getValue();
                payDimId = null == payDimId ? noPayDimOrSettleByMaterial : payDimId;
                // The null check must run first: the equals below is called on the key, so a null
                // id would otherwise be treated as having a dimension.
                payDimId = !noPayDimOrSettleByMaterial.equals(payDimId) ? hasPayDimension : payDimId;
                payDimId2BillIdMap.computeIfAbsent(payDimId, k -> new HashSet<>()).add(finApBillId);
            }
        }
        return payDimId2BillIdMap;
    }

    /**
     * ids：包含付款维度的应付单id
     * 1. 按付款维度分批计算核心单据（包含采购合同类型）的预付金额
     * 2. 按付款维度分组加载付款单的已付预付款金额
     * 3. 按付款维度分批查询应付单计划行数据
     * 4. 按计划行对比冻结
     * 5. 返回计划行id
     *
     * @param ids 包含付款维度的应付单id
     * @return 应付单id & 计划行id
     */
    protected Map<Long, Set<Long>> queryFinBillNeedFreezeEntryByPayDimension(Set<Long> ids, boolean freeze) {
        // Builds the inputs for the plan row comparison in stages: core bill ids per dimension and
        // type, then core bill prepayment per dimension member, then paid prepayment per member
        // from payment bills, then the bills' plan rows. The comparison itself is delegated to the
        // overload. If no bill has a dimension, or no core bill has prepayment, an empty map is
        // returned early.
        logger.info("[PrePayFreeze] 获取选中财务应付单上所有核心单据或合同信息。");
        // Rows are filtered as in findNeedFreezeBill: expense rows, rows without a core bill id
        // and rows with negative totals are skipped.
        DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill", "id,billno,org.id,asstact.id,paydimension.id, paydimension.name,detailentry.corebilltype,detailentry.corebillid,detailentry.corebillno,detailentry.e_pricetaxtotal,detailentry.e_conbillid,detailentry.unsettleamt,detailentry.e_expensebillids_tag,detailentry.e_conbillnumber", new QFilter[]{new QFilter("id", "in", ids)});
        Map<Long, Set<Long>> finBlllIdToEntryIds = new HashMap<>(16); // 单据id&计划行id 最终结果
        Set<Long> purOrderBillIds = new HashSet<>(16); //采购订单id
        Set<Long> conBillIds = new HashSet<>(16); //采购合同id
        Set<Long> scpoBillIds = new HashSet<>(16); //委外订单id
        Set<Long> pmomBillIds = new HashSet<>(16); //委外订单(新标准)id
        Map<Long, Long> finApPayDimMap = new HashMap<>(16); //应付单id&付款维度id
        Map<Long, Set<Long>> payDimId2BillIdMap = new HashMap<>(16); //付款维度id&应付单id
        Map<String, Long> conNumber2IdMap = new HashMap<>(16); //合同编号&合同id
        Map<Long, Map<String, Set<Long>>> coreBillDimMap = new HashMap<>(16); //付款维度id Map（核心单据类型 set(核心单据Id)）
        for (DynamicObject bill : finApBills) {
            //如果是费用类型则跳出（费用类型的e_corebillid直接就是收付款合同/借款合同上的核心单据id）
            String expenseBillIds = bill.getString("detailentry.e_expensebillids_tag");
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
            if (isExpenseBill)
                continue;

            String coreBillType = bill.getString("detailentry.corebilltype");
            Long coreBillId = bill.getLong("detailentry.corebillid");
            if (coreBillId == 0) continue;

            BigDecimal pricetaxtotal = bill.getBigDecimal("detailentry.e_pricetaxtotal");
            if (pricetaxtotal.compareTo(BigDecimal.ZERO) < 0) continue;
            //按付款维度进行核心单据分组
            Long billId = bill.getLong("id");
            Long payDimId = bill.getLong("paydimension.id");
            // A dimension id of 0 is treated as none: it is removed from allPayDimIds below and
            // skipped by the overload.
            finApPayDimMap.put(billId, payDimId);
            payDimId2BillIdMap.computeIfAbsent(payDimId, k -> new HashSet<>()).add(billId);
            // Dimension names are cached in the inherited payDimNameMap for the error messages and
            // the prepayment query.
            payDimNameMap.put(payDimId, bill.getString("paydimension.name"));
            Long conBillId = bill.getLong("detailentry.e_conbillid");
            String conBillNumber = bill.getString("detailentry.e_conbillnumber");
            // Contract number to contract id, handed to queryFinapPlanDimGroup. A later row with
            // the same number replaces the earlier id.
            conNumber2IdMap.put(conBillNumber, conBillId);
            // Core bill ids are grouped by dimension and type because each type has its own plan
            // entry and dimension field mapping.
            coreBillDimMap.computeIfAbsent(payDimId, k -> new HashMap<>()).computeIfAbsent(coreBillType, k -> new HashSet<>()).add(coreBillId);
            if ("pm_purorderbill".equals(coreBillType)) {
                purOrderBillIds.add(coreBillId);
                //采购订单，同时记录关联的采购合同
                if (conBillId != 0L) {
                    conBillIds.add(conBillId);
                    //按付款维度进行采购合同(核心单据)分组
                    coreBillDimMap.computeIfAbsent(payDimId, k -> new HashMap<>()).computeIfAbsent("conm_purcontract", k -> new HashSet<>()).add(conBillId);
                }
            } else if ("conm_purcontract".equals(coreBillType)) {
                conBillIds.add(coreBillId);
            } else if ("sctm_scpo".equals(coreBillType)) {
                scpoBillIds.add(coreBillId);
            } else if ("pm_om_purorderbill".equals(coreBillType)) {
                pmomBillIds.add(coreBillId);
            }
        }
        // Called before the dimension and prepayment queries, so any ids it adds to the four sets
        // are used from here on.
        super.addCoreBillIdByNo(finApBills, purOrderBillIds, conBillIds, scpoBillIds, pmomBillIds);
        Set<Long> allPayDimIds = new HashSet<>(finApPayDimMap.values());
        allPayDimIds.remove(0L);//过滤掉无付款维度
        if (allPayDimIds.isEmpty()) {
            logger.info("[PrePayFreeze] 没有付款维度ID，不按维度进行预付冻结。");
            return finBlllIdToEntryIds;
        }
        // 1. 计算核心单据付款维度对应的预付金额（包含采购合同类型）
        Map<Long, Map<String, BigDecimal>> AllCoreDimPrePayMap = new HashMap<>(4); //付款维度id Map<维度分组key, 预付金额>
        Map<Long, Set<String>> hadPreBillMap = new HashMap<>(); //有预付金额的核心单据
        logger.info("[PrePayFreeze] 按付款维度分批查询核心单据的预付金额 start。");
        for (Map.Entry<Long, Map<String, Set<Long>>> entry : coreBillDimMap.entrySet()) {
            Long payDimId = entry.getKey();
            Map<String, Set<Long>> coreBillMap = entry.getValue();
            for (Map.Entry<String, Set<Long>> coreBillEntry : coreBillMap.entrySet()) {
                String coreBillType = coreBillEntry.getKey();

                //核心单据付款计划分录标识
                String coreBillPlanKey = getCorePayEntryKey(coreBillType);
                //缺失维度成员字段映射时的提示信息
                String msg = ResManager.loadKDString("核心单据付款计划缺失收付款维度[{0}]的维度成员字段映射，请检查！",
                        "FinApAuditFreezeService_3", "fi-arapcommon",
                        payDimNameMap.get(payDimId));
                LinkedHashSet<String> coreEntryDimFields = getEntryDimFields(coreBillType, payDimId, coreBillPlanKey, msg);

                //计算核心单据付款维度对应的预付金额
                Set<Long> coreBillIds = coreBillEntry.getValue();
                // Returns prepayment per dimension group key. It also records in hadPreBillMap the
                // core bills that have prepayment, and those ids drive every later filter.
                Map<String, BigDecimal> coreDimPrePayMap = queryHadPrePayByDimGroup(coreBillType, coreBillIds, coreBillPlanKey, payDimNameMap.get(payDimId), coreEntryDimFields, hadPreBillMap);
                AllCoreDimPrePayMap.computeIfAbsent(payDimId, k -> new HashMap<>()).putAll(coreDimPrePayMap);
                logger.info("[PrePayFreeze] 按付款维度分批查询核心单据的预付金额。 payDimId={}, coreDimPrePayMap={}", payDimId, coreDimPrePayMap);
            }
        }

        Set<Long> hadPreBillIds = hadPreBillMap.keySet();
        // Without any core bill holding prepayment, no plan row can need freezing.
        if (hadPreBillIds.size() == 0) {
            logger.info("[PrePayFreeze]按付款维度分批查询核心单据的预付金额 end。 hadPreBillIds size is 0");
            return finBlllIdToEntryIds;
        }
        logger.info("[PrePayFreeze] 按付款维度分批查询核心单据的预付金额 end。 AllCoreDimPrePayMap : {}", AllCoreDimPrePayMap);
        // Same coreBillId_orgId_supplierMasterId keys as in findNeedFreezeBill, used by the
        // overload's match check.
        Map<Long, String> coreBillKeys = getCoreBillMatchKey(purOrderBillIds, conBillIds, scpoBillIds, pmomBillIds);

        //2. 按付款维度分组加载付款单的已付预付款金额
        logger.info("[PrePayFreeze] 加载已付预付款【维度分组】。");
        Map<Long, Map<String, BigDecimal>> hadPayByDimGroupMap = new HashMap<>(4); //收付款金额
        // Only real dimensions are loaded here, since 0 was removed from allPayDimIds.
        for (Long payDimId : allPayDimIds) {
            String msg = ResManager.loadKDString("付款处理单分录缺失收付款维度[{0}]的维度成员字段映射，请检查！",
                    "FinApAuditFreezeService_0", "fi-arapcommon",
                    payDimNameMap.get(payDimId));
            LinkedHashSet<String> payEntryFields = getEntryDimFields("cas_paybill", payDimId, "entry", msg);
            // Paid prepayment counts only from payment entries that reference a core bill with
            // prepayment, in status D, F or I, with payment business type 202. It is summed by
            // this dimension's member fields on the payment entry.
            QFilter payBillFilter = new QFilter("entry.e_corebillid", "in", hadPreBillIds);
            payBillFilter.and("billstatus", "in", new String[]{"D", "F", "I"});
            payBillFilter.and("entry.e_paymenttype.biztype", "=", "202");
            Map<String, BigDecimal> dimHadPayMap = queryPrePayBillByDimGroup(payBillFilter, payEntryFields);
            hadPayByDimGroupMap.computeIfAbsent(payDimId, k -> new HashMap<>()).putAll(dimHadPayMap);
            logger.info("[PrePayFreeze] FinApAudit payDimId={}, dimHadPayMap={}", payDimId, dimHadPayMap);
        }

        //3. 查询应付单计划行数据
        logger.info("[PrePayFreeze] 按付款维度分批查询财务应付付款计划行数据 start。");
        Map<Long, List<FinapPlanPayDimVo>> ALLfinapPlanDimGroup = new HashMap<>(4);
        //按付款维度分组进行查询
        for (Map.Entry<Long, Set<Long>> entry : payDimId2BillIdMap.entrySet()) {
            Long payDimId = entry.getKey();
            Set<Long> finapBillIds = entry.getValue();
            String msg = ResManager.loadKDString("财务应付单付款计划行缺失收付款维度[{0}]的维度成员字段映射，请检查！",
                    "FinApAuditFreezeService_1", "fi-arapcommon",
                    payDimNameMap.get(payDimId));
            LinkedHashSet<String> dimFieldNames = getEntryDimFields("ap_finapbill", payDimId, "planentity", msg);

            // 只取核心单据有预付金额的计划行
            QFilter finapBillFilter = new QFilter("id", "in", finapBillIds);
            // Plan rows are limited to core bills with prepayment, so rows for other core bills
            // never reach the comparison.
            finapBillFilter.and("planentity.plancorebillid", "in", hadPreBillIds);
            Map<Long, List<FinapPlanPayDimVo>> finapPlanDimGroup = queryFinapPlanDimGroup(
                    new QFilter[]{finapBillFilter},
                    dimFieldNames,
                    conNumber2IdMap,
                    payDimId);
            // Keyed by bill id; each bill carries a single header dimension, so batches from
            // different dimensions fill separate keys.
            ALLfinapPlanDimGroup.putAll(finapPlanDimGroup);
        }
        logger.info("[PrePayFreeze] 按付款维度分批查询财务应付付款计划行数据 end，ALLfinapPlanDimGroup size is {}", ALLfinapPlanDimGroup.size());
        return queryFinBillNeedFreezeEntryByPayDimension(coreBillKeys, finApPayDimMap, ALLfinapPlanDimGroup, AllCoreDimPrePayMap, hadPayByDimGroupMap, freeze);
    }

    /**
     * 按计划行对比冻结，返回计划行id
     *
     * @param finApPayDimMap 应付单id&付款维度id
     * @param coreBillKeys 核心单据id 与 org_supplier 钩稽关系
     * @param ALLfinapPlanDimGroup
     * @return 应付单id & 计划行id
     */
    protected Map<Long, Set<Long>> queryFinBillNeedFreezeEntryByPayDimension(Map<Long, String> coreBillKeys, Map<Long, Long> finApPayDimMap, Map<Long, List<FinapPlanPayDimVo>> ALLfinapPlanDimGroup, Map<Long, Map<String, BigDecimal>> AllCoreDimPrePayMap, Map<Long, Map<String, BigDecimal>> hadPayByDimGroupMap, boolean freeze) {
        // For each bill with a dimension, every plan row whose core bill key matches gets its
        // member's prepayment and paid amounts stored on its vo, and the vo's isFreeze decides.
        // When freezing, rows where isFreeze is true are returned; when unfreezing, rows where it
        // is false. The result therefore lists the rows to act on.
        Map<Long, Set<Long>> finBlllIdToEntryIds = new HashMap<>(16); // 单据id&计划行id 最终结果
        if (ALLfinapPlanDimGroup == null || ALLfinapPlanDimGroup.isEmpty()) {
            logger.info("[PrePayFreeze] 没有需要查询的应付单数据。");
            return finBlllIdToEntryIds;
        }
        logger.info("[PrePayFreeze] 按付款维度分批查询财务应付付款计划行数据 start，ALLfinapPlanDimGroup size is {}， coreBillKeys = {}", ALLfinapPlanDimGroup.size(), coreBillKeys);
        for (Map.Entry<Long, List<FinapPlanPayDimVo>> entry : ALLfinapPlanDimGroup.entrySet()) {
            Long id = entry.getKey();
            // Bills missing from finApPayDimMap or with dimension 0 are skipped.
            Long payDimId = finApPayDimMap.getOrDefault(id, 0L);
            if (payDimId == 0L) {
                logger.info("[PrePayFreeze] 检查应付单计划行是否需要冻结。 finapId={}, payDimId={}", id, payDimId);
                continue;
            }
            List<FinapPlanPayDimVo> finapPlanPayDimVos = entry.getValue();
            String payDimName = payDimNameMap.get(payDimId);
            // A bill with a dimension but no plan rows stops the whole run with a business
            // exception naming the bill id and the dimension.
            if (finapPlanPayDimVos == null || finapPlanPayDimVos.isEmpty()) {
                //如果单据的付款计划行列表为空，表明没有计划行信息，则抛出异常
                throw new KDBizException(ResManager.loadKDString("财务应付单{0}付款计划行缺失收付款维度[{1}]，请检查！",
                        "FinApAuditFreezeService_2", "fi-arapcommon", id.toString(), payDimName));
            }

            for (FinapPlanPayDimVo finapPlanDim : finapPlanPayDimVos) {
                long coreBillId = finapPlanDim.getPlanCoreBillId();
                long orgId = finapPlanDim.getOrgId();
                long masterId = finapPlanDim.getSupplierMasterId();
                long planId = finapPlanDim.getPlanId();
                if (coreBillId == 0) continue;

                String curCoreBillKey = coreBillId + "_" + orgId + "_" + masterId;
                logger.info("[PrePayFreeze] 检查应付单计划行是否需要冻结。 finapId={}, coreBillId={}, orgId={}, masterId={}, planId={}", id, coreBillId, orgId, masterId, planId);
                // Same org and supplier check as the whole-bill path: for example, 1001_5_77 must
                // equal the key recorded for core bill 1001.
                if (curCoreBillKey.equals(coreBillKeys.get(coreBillId))) {
                    //按计划行维度取核心单据的预付金额及已付金额
                    String finApDimKey = finapPlanDim.getPlanDimMap().get(coreBillId);
                    BigDecimal corePreAmtByDim = AllCoreDimPrePayMap.get(payDimId).get(finApDimKey); //核心单据对应维度成员的预付金额
                    BigDecimal hadPayAmtByDim = hadPayByDimGroupMap.get(payDimId).get(finApDimKey); // 当条维度成员预付已付款金额
                    // Amounts are stored on the vo before isFreeze is evaluated below; a purchase
                    // order row may also get its contract's amounts first.
                    finapPlanDim.putPlanDimAmtMap(coreBillId, corePreAmtByDim, hadPayAmtByDim);
                    //如果是采购订单数据，则需要再加上合同类型的预付金额,存在若没有合同id则为0情况，此时不进行采购合同类型数据补充。
                    if ("pm_purorderbill".equals(finapPlanDim.getPlanCoreBilltype())) {
                        long contractId = finapPlanDim.getPlanContractId();
                        // Contract id 0 means the order has no contract, so no contract amounts
                        // are added.
                        if (contractId != 0L) {
                            //补充采购订单对应维度成员下的采购合同预付款金额、已付预付款金额
                            finApDimKey = finapPlanDim.getPlanDimMap().get(contractId);
                            corePreAmtByDim = AllCoreDimPrePayMap.get(payDimId).get(finApDimKey);
                            hadPayAmtByDim = hadPayByDimGroupMap.get(payDimId).get(finApDimKey);
                            finapPlanDim.putPlanDimAmtMap(contractId, corePreAmtByDim, hadPayAmtByDim);
                        }
                    }
                    if (freeze) {
                        if (finapPlanDim.isFreeze()) {
                            finBlllIdToEntryIds.computeIfAbsent(id, k -> new HashSet<>(16)).add(finapPlanDim.getPlanId());
                        }
                    } else {
                        // Unfreezing collects the rows that no longer meet the freeze condition.
                        if(!finapPlanDim.isFreeze()) {
                            finBlllIdToEntryIds.computeIfAbsent(id, k -> new HashSet<>(16)).add(finapPlanDim.getPlanId());
                        }
                    }
                }
            }
        }
        logger.info("[PrePayFreeze] 按付款维度分批查询财务应付付款计划行数据 end，finBlllIdToEntryIds size is {}", finBlllIdToEntryIds.size());
        return finBlllIdToEntryIds;
    }

}
