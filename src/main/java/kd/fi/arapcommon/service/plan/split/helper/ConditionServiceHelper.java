/*
 * Reads payment conditions for the repayment plan split. The basic date is the bill's business
 * date (today when it has none). A payment condition (bd_paycondition) lists its installments in
 * its entry rows: rate, the installment's share in percent, and days, how many days after the
 * basic date it falls due. Rows come back in entry order.
 */
package kd.fi.arapcommon.service.plan.split.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.plan.split.entity.ConditionInfo;
import kd.fi.arapcommon.util.DateUtils;

public class ConditionServiceHelper {

	/**
	 * 基准日期
	 */
	public static Date getBasicDate(DynamicObject finBill) {
		BillModel billModel = BillModelFactory.getModel(finBill.getDataEntityType().getName());
		Date bizDate = finBill.getDate(billModel.HEAD_BIZDATE);
		return bizDate == null ? DateUtils.getDataFormat(new Date(), true) : bizDate;
	}

	/**
	 * 按付款条件计算各期比例和到期日
	 */
	public static List<ConditionInfo> loadConditionInfo(DynamicObject condition, Date basicDate) {
		List<ConditionInfo> conditionInfos = new ArrayList<>(4);
		for (DynamicObject row : condition.getDynamicObjectCollection("entry")) {
			Date dueDate = DateUtils.getNextDay(basicDate, row.getInt("days"));
			conditionInfos.add(new ConditionInfo(row.getBigDecimal("rate"), dueDate));
		}
		return conditionInfos;
	}
}
