/*
 * Loads sales orders by id and turns each order's receipt plan entries into ConditionInfo lists of
 * rate and due date, keyed by order id. An order is included only when its entry rates add up to
 * exactly 100, so callers see any other order as absent from the map.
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

public class SmSalOrderLoader implements ICoreBillLoader {
	private static final Log logger = LogFactory.getLog(SmSalOrderLoader.class);

	@Override
	public Map<Long, List<ConditionInfo>> load(Set<Long> coreBillIds) {
		// Only the two plan-entry fields are requested, which is enough to read the recplanentry
		// collection below.
		DynamicObject[] orderBills = BusinessDataServiceHelper.load("sm_salorder", "r_duedate,r_recadvancerate",
				new QFilter[] { new QFilter("id", "in", coreBillIds) });
		// A null load returns an empty map rather than null.
		if (orderBills == null) {
			logger.info("orderBills is null");
			return new HashMap<>();
		}
		BigDecimal hundred = new BigDecimal("100.00");
		Map<Long, List<ConditionInfo>> result = new HashMap<>(orderBills.length);
        for (DynamicObject orderBill : orderBills) {
            DynamicObjectCollection planEntries = orderBill.getDynamicObjectCollection("recplanentry");
            // The sum starts at zero, so an order with no plan entries totals 0 and is skipped.
            BigDecimal remainRate = BigDecimal.ZERO;
            if (planEntries != null) {
                for (DynamicObject planEntry : planEntries) {
                    remainRate = remainRate.add(planEntry.getBigDecimal("r_recadvancerate"));
                }
            }
            // compareTo ignores scale, so 100 and 100.00 both pass. For example, entries of 30 and
            // 70 give 100 and are kept, while 30 and 60 give 90 and the order is left out.
            if (remainRate.compareTo(hundred) == 0) {
                List<ConditionInfo> conditionInfos = new ArrayList<>();
                if (planEntries != null) {
                    for (DynamicObject planEntry : planEntries) {
                        BigDecimal rate = planEntry.getBigDecimal("r_recadvancerate");
                        Date dueDate = planEntry.getDate("r_duedate");
                        ConditionInfo info = new ConditionInfo(rate, dueDate);
                        conditionInfos.add(info);
                    }
                }
                // Entries are added in collection order, one ConditionInfo per plan entry.
                result.put(orderBill.getLong("id"), conditionInfos);
            }
        }
		return result;
	}

}
