/*
 * Loads purchase order payment plans for the given order ids and turns each plan row's pay rate
 * and pay date into a ConditionInfo. Only orders whose pay rates add up to exactly 100 appear in
 * the result. The list for each order keeps its plan rows in order.
 */
package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.plan.split.entity.ConditionInfo;

/**
 * 采购订单还款计划
 */

public class PmPurOrderLoader implements ICoreBillLoader {

    private static final Log logger = LogFactory.getLog(PmPurOrderLoader.class);

    /**
     * All orders are read in one query that loads only the pay date and pay rate fields.
     */
    @Override
    public Map<Long, List<ConditionInfo>> load(Set<Long> coreBillIds) {
        // pm_purorderbill - 采购订单
        final DynamicObject[] orderBills = BusinessDataServiceHelper.load("pm_purorderbill",
                "paydate,payrate", new QFilter[]{new QFilter("id", "in", coreBillIds)});
        if (orderBills == null) {
            logger.info("orderBills is null");
            // A null load gives an empty map, which the caller handles the same way as no matching
            // orders.
            return new HashMap<>();
        }

        // 比例总和须为100
        BigDecimal hundred = new BigDecimal("100.00");
        // 结果
        Map<Long, List<ConditionInfo>> result = new HashMap<>(orderBills.length);

        for (DynamicObject orderBill : orderBills) {
            // 采购订单付款计划分录，比例总和为100时才使用
            final DynamicObjectCollection planEntries = orderBill.getDynamicObjectCollection("purbillentry_pay");
            // 还款计划比例
            BigDecimal remainRate = BigDecimal.ZERO;
            // A missing plan entry collection counts as a rate total of zero, so that order is
            // skipped.
            if (planEntries != null) {
                for (DynamicObject planEntry : planEntries) {
                    // 累加付款比例
                    remainRate = remainRate.add(planEntry.getBigDecimal("payrate"));
                }
            }
            // The totals are compared with compareTo, so 100 and 100.00 both match. Any other
            // total leaves the order out, and the caller then gives its group a single row.
            if (remainRate.compareTo(hundred) == 0) {
                List<ConditionInfo> conditionInfos = new ArrayList<>();
                if (planEntries != null) {
                    for (DynamicObject planEntry : planEntries) {
                        BigDecimal rate = planEntry.getBigDecimal("payrate");
                        Date dueDate = planEntry.getDate("paydate");
                        ConditionInfo info = new ConditionInfo(rate, dueDate);
                        conditionInfos.add(info);
                    }
                }
                // The map is keyed by order id, which matches the core bill ids the caller takes
                // from detail rows.
                result.put(orderBill.getLong("id"), conditionInfos);
            }
        }
        return result;
    }
}
