/*
 * When a purchase order's prepay data changes, this finds the ap_finapbill payables whose detail
 * entries reference it and selects their plan rows to freeze. getFinBillNeedFreezeEntry is the
 * entry point: findNeedFreezeBill maps each payable id to the core bill ids it references, and
 * queryFinBillNeedFreezeEntry turns that map into entry ids. Subclasses change the source entity
 * and the matching entry field through getBillEntity and getBillIdFieldNameOnFinApEntry. The
 * inherited settleModelMap and supplierMasterIds caches are filled row by row and reused for later
 * rows.
 */
package kd.fi.arapcommon.service.freeze;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * 采购订单预付信息变更时，查找该单据对应的需要冻结的财务应付单。
 */
public class PurorderBillPrePayChangeFreeze extends AbstractFinApPrePayFreezeService {
    @Override
    protected Map<Long, Set<Long>> findNeedFreezeBill(Set<Long> ids, boolean freeze) {
        Map<Long, Set<Long>> finApFreezeInfo = new HashMap<>(16);

        // These keys are compared below against keys built as billId_orgId_masterId from each
        // payable row.
        Map<Long, String> coreBillKeys = super.coreMatchKeys(ids, getBillEntity());
        // Only payables that are neither written off nor already written off are read, and only
        // through entries whose match field holds one of the bill ids.
        DataSet finApBills = QueryServiceHelper
                .queryDataSet("apfreeze", "ap_finapbill",
                        "id, org.id, asstact.id, detailentry.corebillid, detailentry.e_conbillid, " +
                                "detailentry.e_expensebillids_tag, detailentry.e_pricetaxtotal, detailentry.unsettleamt",
                        new QFilter[]{
                                new QFilter(getBillIdFieldNameOnFinApEntry(), "in", coreBillKeys.keySet()),
                                new QFilter("iswrittenoff", "=", Boolean.FALSE),
                                new QFilter("hadwrittenoff", "=", Boolean.FALSE),
                        }, null);
        try (DataSet ignored = finApBills) {
            for (Row row : finApBills) {
                // 价税合计为负数的跳过
                BigDecimal pricetaxtotal = row.getBigDecimal("detailentry.e_pricetaxtotal");
                // Entries with a negative price-tax total are skipped.
                if (pricetaxtotal.compareTo(BigDecimal.ZERO) < 0) {
                    continue;
                }
                // 是否有费用来源单据
                String expenseBillIds = row.getString("detailentry.e_expensebillids_tag");
                // Entries with a non-empty expense-source tag are skipped.
                if (!(expenseBillIds == null || "".equals(expenseBillIds))) {
                    continue;
                }

                // 按组织缓存应付结算参数；冻结时结算参数为1且未结算金额不大于0的跳过
                Long orgId = row.getLong("org.id");
                BigDecimal unSettleAmt = row.getBigDecimal("detailentry.unsettleamt");
                // The settlement parameter is cached per organization, so each organization is
                // looked up only once.
                Integer settleModel = settleModelMap.get(orgId);
                if (settleModel == null) {
                    settleModel = ArApHelper.getApSettleParam(orgId);
                    settleModelMap.put(orgId, settleModel);
                }

                // This skip applies only when freezing; unfreezing keeps entries with nothing left
                // to settle.
                if (freeze && 1 == settleModel && unSettleAmt.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }

                Long finApBillId = row.getLong("id");
                Long coreBillId = row.getLong("detailentry.corebillid");
                // The bill id is read from the same field used in the filter. For contracts that
                // field is e_conbillid, while coreBillId is always taken from corebillid.
                long billId = row.getLong(getBillIdFieldNameOnFinApEntry());
                // corematchkey赋值
                Long asstactId = row.getLong("asstact.id");
                Long masterId = supplierMasterIds.get(asstactId);
                // Supplier master ids are cached. Rows whose supplier cannot be loaded are
                // skipped.
                if (masterId == null) {
                    DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,masterid", new QFilter[]{ new QFilter("id", "=", asstactId)});
                    if (supplier == null) {
                        continue;
                    }
                    masterId = supplier.getLong("masterid");
                    // 存储主数据id，防止重复查询
                    supplierMasterIds.put(supplier.getLong("id"), masterId);
                }

                // For example, bill 10, organization 2 and supplier master 7 give "10_2_7". The
                // row counts only if this equals the key computed for bill 10.
                String matchKey = billId + "_" + orgId + "_" + masterId;
                // 检查是否匹配：采购单据与财务应付不一定一对一。
                if (matchKey.equals(coreBillKeys.get(billId))) {
                    // Core bill ids are grouped per payable; repeated entries of one payable
                    // collapse into its set.
                    Set<Long> coreBillIds = finApFreezeInfo.get(finApBillId);
                    if (coreBillIds == null) {
                        coreBillIds = new HashSet<>(16);
                        coreBillIds.add(coreBillId);
                        finApFreezeInfo.put(finApBillId, coreBillIds);
                    } else {
                        coreBillIds.add(coreBillId);
                    }
                }
            }
        }


        return finApFreezeInfo;
    }

    protected String getBillEntity() {
        return "pm_purorderbill";
    }
    
    protected String getBillIdFieldNameOnFinApEntry() {
        return "detailentry.corebillid";
    }

    @Override
    protected Map<Long, Set<Long>> getFinBillNeedFreezeEntry(Set<Long> ids, boolean freeze) {
        Map<Long, Set<Long>> finBlllIdToEntryIdsByCoreBill = new HashMap<>(16);
        // Null or empty ids return an empty map without querying.
        if (null == ids || ids.size() == 0) {
            logger.info(" ids为空，直接返回");
            return finBlllIdToEntryIdsByCoreBill;
        }
        logger.info("按整单进行控制财务应付计划行是否冻结：存在按整单结算的核心单据: {}", ids.toString());
        Map<Long, Set<Long>> finApFreezeInfo = findNeedFreezeBill(ids, freeze);
        finBlllIdToEntryIdsByCoreBill = queryFinBillNeedFreezeEntry(finApFreezeInfo, freeze);
        logger.info("按整单进行控制财务应付计划行是否冻结：冻结的单据&计划行: {} ", finBlllIdToEntryIdsByCoreBill.toString());
        return finBlllIdToEntryIdsByCoreBill;
    }

}
