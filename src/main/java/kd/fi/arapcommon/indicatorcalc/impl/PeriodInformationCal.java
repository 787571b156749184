/*
 * Computes the earliest start period among organizations whose initialization is finished, and
 * reports it as a single value for the requested period. It reads org and start period pairs from
 * entityName and keeps one organization for each distinct start period. It then asks bd_period for
 * the earliest of those periods and reports it as the year text followed by a two-digit period
 * number.
 */
package kd.fi.arapcommon.indicatorcalc.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.indicatorcalc.DateRange;
import kd.fi.arapcommon.indicatorcalc.consts.IndicatorTypeEnum;

/**
 * 指标编码为ar_periodInformation，ap_periodInformation的指标计算实现类<br/>
 * 取已完成初始化的组织中最早的启用期间<br/>
 *
 */
public class PeriodInformationCal extends AbstractIndicatorCalculator {

	public PeriodInformationCal(String indicatorCode, IndicatorTypeEnum indicatorType) {
		super(indicatorCode, indicatorType);
	}

	@Override
	protected List<IndicatBizArgs> calculate(DateRange dateRange) {
		QFilter filter = new QFilter("isfinishinit", "=",true);

		Map<Long,Long> startPeriod2Org = new HashMap<>(32);
		try (DataSet ds = QueryServiceHelper.queryDataSet("fi-PeriodInformationCal", entityName,
						"org,startperiod", new QFilter[] { filter }, "")) {
			while (ds.hasNext()){
				Row row = ds.next();
				Long startPeriodId = row.getLong("startperiod");
				Long org = row.getLong("org");
				// The first organization read for a start period wins; later rows with the same
				// period, and rows whose period or org equals ZERO, are skipped.
				if(startPeriod2Org.containsKey(startPeriodId) || ZERO.equals(startPeriodId) || ZERO.equals(org)){
					continue;
				}
				startPeriod2Org.put(startPeriodId,org);
			}
		}

		// Sorting by year and then by number puts the earliest period first, and only that first
		// row is used below.
		DynamicObjectCollection col = QueryServiceHelper.query("bd_period",
				"id, periodyear, periodnumber", new QFilter("id",
						"in", startPeriod2Org.keySet()).toArray(),"periodyear asc, periodnumber asc",1);

		List<IndicatBizArgs> result = new ArrayList<>(16);
		// When no period matched, the result stays empty and nothing is reported.
		if (!col.isEmpty()) {
			DynamicObject dynamicObject = col.get(0);
			String periodYear = dynamicObject.getString("periodyear");
			int periodNumber = dynamicObject.getInt("periodnumber");
			// Pads one-digit numbers, so number 3 becomes "03" and 12 stays "12", and appends the
			// result to the year text; for example, year Y with number 3 gives Y03.
			String number = periodNumber > 9 ? String.valueOf(periodNumber) : "0" + periodNumber;
			result.add(buildIndicateBizArgs(dateRange.getPeriod(), periodYear + number, startPeriod2Org.get(dynamicObject.getLong("id")), false));
		}
		return result;
	}
}
