/*
 * Reads plan-splitting switches from StdConfig and finds the latest due date among plan entries.
 */
package kd.fi.arapcommon.service.plan.split.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.util.StdConfig;

public class PlanSplitServiceHelper {

	/**
	 * 是否启用通过来源单据拆分，未配置时默认启用
	 */
	public static boolean isSplitByCoreBill() {
		String isSplitByCoreBill = StdConfig.get("isSplitByCoreBill");
		// A missing or empty setting counts as enabled. Any value other than exactly "true", such
		// as "false" or "TRUE", disables it.
		return isSplitByCoreBill == null || "".equals(isSplitByCoreBill) || "true".equals(isSplitByCoreBill);
	}

	/**
	 * 物料是否允许拆计划条目，未配置时默认不允许
	 */
	public static boolean allowMaterialSplitPlanEntry() {
		String allowMaterialSplitPlanEntry = StdConfig.get("allowMaterialSplitPlanEntry");
		// Only the exact text "true" enables this switch, so a missing value means false.
		return "true".equals(allowMaterialSplitPlanEntry);
	}

	/**
	 * Returns null for an empty collection or when every planduedate is null. A null on the first
	 * entry does not stick, because the next entry replaces it. For example, with dates null, d2,
	 * d1 and d1 before d2, the result is d2.
	 */
	public static Date getPlanMaxDueDate(DynamicObjectCollection planEntries) {
		Date planMaxDueDate = null;
        for (DynamicObject planEntry : planEntries) {
            Date planEntryDueDate = planEntry.getDate("planduedate");
            if (planMaxDueDate == null) {
                planMaxDueDate = planEntryDueDate;
            } else {
                if (planEntryDueDate != null) {
                    planMaxDueDate = planEntryDueDate.after(planMaxDueDate) ? planEntryDueDate : planMaxDueDate;
                }
            }
        }
		return planMaxDueDate;
	}

	public static boolean isLoadOrderPlanInfo() {
		// Reads the key "isLoadOrderPlanInfo2" and applies the same default-true rule as
		// isSplitByCoreBill.
		String loadOrderPlanInfo = StdConfig.get("isLoadOrderPlanInfo2");
		return loadOrderPlanInfo == null || "".equals(loadOrderPlanInfo) || "true".equals(loadOrderPlanInfo);
	}

}
