/*
 * Rebuilds the repayment plan of financial receivable and payable bills. For each bill it takes
 * the split scheme on the bill (or the first enabled scheme that matches, which is then set on the
 * bill), splits the bill with PlanSplitService and replaces the plan entries with one row per
 * split row: due date, rate, amounts, unsettled and unlocked amounts, the split dimension id and
 * the row's dimension values. Each dimension value goes to the plan field that the standard
 * mappings, the scheme's dimension rows or the bill's pay dimension name for it; the detail rows
 * of a group get the group's split dimension id. setHeadDueDate then sets the bill's due date to
 * the latest plan due date.
 */
package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.plugin.ArApConvert.helper.PayDimensionHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.plan.split.entity.DetailGroupData;
import kd.fi.arapcommon.service.plan.split.entity.DimensionMapping;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitMappingServiceHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitServiceHelper;

/**
 * 收付款计划拆分并重建计划分录
 */
public class PlanSplitAndBuilder {

    private static final Log logger = LogFactory.getLog(PlanSplitAndBuilder.class);

    public static void splitAndBuild(DynamicObject[] bills) {
        if (bills == null) {
            return;
        }
        for (DynamicObject bill : bills) {
            splitAndBuild(bill);
        }
    }

    private static void splitAndBuild(DynamicObject bill) {
        String entityName = bill.getDataEntityType().getName();
        BillModel billModel = BillModelFactory.getModel(entityName);
        boolean isAr = "ar_finarbill".equals(entityName);
        DynamicObject scheme = getScheme(bill, billModel, isAr);
        List<PlanRowData> planRows = new PlanSplitService(bill, scheme).execute();
        logger.info("PlanSplitAndBuilder bill:{} plan rows:{}", bill.getPkValue(), planRows.size());

        // 明细维度字段 -> 计划维度字段
        Map<String, String> dimToPlanKey = new HashMap<>(16);
        for (DimensionMapping mapping : PlanSplitMappingServiceHelper.getDimensionMappings(isAr)) {
            dimToPlanKey.put(mapping.getDetailEntryKey(), mapping.getPlanEntryKey());
        }
        if (scheme != null) {
            dimToPlanKey.putAll(PlanSplitSchemeServiceHelper.getDimensionMapByScheme(scheme));
        }
        if (PayDimensionHelper.hasPayDimension(bill)) {
            dimToPlanKey.putAll(PayDimensionHelper.buildDimensionMappings(
                    PayDimensionHelper.getDimFieldMapping(entityName, PayDimensionHelper.getPayDimensionId(bill))));
        }

        DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection(billModel.ENTRY);
        DynamicObjectCollection planEntries = bill.getDynamicObjectCollection(billModel.P_ENTRY);
        planEntries.clear();
        for (PlanRowData planRow : planRows) {
            DetailGroupData groupData = planRow.getGroupData();
            BigDecimal amount = groupData.getPriceTaxTotal();
            BigDecimal localAmount = groupData.getPriceTaxTotalLocal();
            DynamicObject planEntry = planEntries.addNew();
            planEntry.set("planduedate", planRow.getDueDate());
            planEntry.set(billModel.P_RECORPAY_RATE, planRow.getRate());
            planEntry.set("planpricetax", amount);
            planEntry.set("planpricetaxloc", localAmount);
            planEntry.set("unplansettleamt", amount);
            planEntry.set("unplansettlelocamt", localAmount);
            planEntry.set("unplanlockamt", amount);
            planEntry.set("planlockedamt", BigDecimal.ZERO);
            planEntry.set("plansettledamt", BigDecimal.ZERO);
            planEntry.set("p_splitdimensionid", (long) groupData.getSplitDimensionId());
            if (groupData.getDimensionMap() != null) {
                for (Map.Entry<String, Object> dimension : groupData.getDimensionMap().entrySet()) {
                    String planKey = dimToPlanKey.get(dimension.getKey());
                    if (planKey != null) {
                        planEntry.set(planKey, dimension.getValue());
                    }
                }
            }
            if (groupData.getDetailEntryIndexs() != null) {
                for (Integer index : groupData.getDetailEntryIndexs()) {
                    detailEntries.get(index).set("e_splitdimensionid", (long) groupData.getSplitDimensionId());
                }
            }
        }
    }

    /**
     * The scheme set on the bill, loaded whole; else the first enabled scheme the bill matches.
     */
    private static DynamicObject getScheme(DynamicObject bill, BillModel billModel, boolean isAr) {
        String schemeKey = billModel.HEAD_SPLITSCHEME;
        DynamicObject scheme = bill.containsProperty(schemeKey) ? bill.getDynamicObject(schemeKey) : null;
        if (scheme != null) {
            return BusinessDataServiceHelper.loadSingleFromCache(scheme.getPkValue(), isAr ? "ar_plansplit_scheme" : "ap_plansplit_scheme");
        }
        scheme = PlanSplitSchemeServiceHelper.matchSingleScheme(bill);
        if (scheme != null && bill.containsProperty(schemeKey)) {
            bill.set(schemeKey, scheme);
        }
        return scheme;
    }

    /**
     * 按收付款计划的最晚到期日重置单据到期日，无计划到期日时不变
     */
    public static void setHeadDueDate(DynamicObject bill) {
        BillModel billModel = BillModelFactory.getModel(bill.getDataEntityType().getName());
        Date maxDueDate = PlanSplitServiceHelper.getPlanMaxDueDate(bill.getDynamicObjectCollection(billModel.P_ENTRY));
        if (maxDueDate != null) {
            bill.set(billModel.HEAD_DUEDATE, maxDueDate);
        }
    }
}
