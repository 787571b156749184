/*
 * Counts the reverse-closing records created within a date range for one application, per
 * organization, and adds a root total. The application is fixed from the indicator code at
 * construction. The records are grouped by org in the query, each non-root org's count becomes its
 * own entry, and the root entry sums them all.
 */
package kd.fi.arapcommon.indicatorcalc.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.indicatorcalc.DateRange;
import kd.fi.arapcommon.indicatorcalc.consts.IndicatorTypeEnum;

/**
 *指标编码为ar_reverseclosing_y，ap_reverseclosing_y，ar_reverseclosing_m，ap_reverseclosing_m的指标计算实现类<br/>
 *
 */
public class ReverseCloseCal extends AbstractIndicatorCalculator {

	private String appId;

	public ReverseCloseCal(String indicatorCode, IndicatorTypeEnum indicatorType) {
		super(indicatorCode, indicatorType);
		initAppId(indicatorCode);
	}

	/**
	 * 反结账，使用反结账单
	 *
	 * @param dateRange
	 */
	@Override
	protected List<IndicatBizArgs> calculate(DateRange dateRange) {
		QFilter filter = new QFilter("createtime", ">=", dateRange.getStartDate())
				.and("createtime", "<", dateRange.getEndDate())
				.and("application", "=", appId);

		Map<Long, Integer> org2Count = new HashMap<>(32);
		try (DataSet ds = QueryServiceHelper.queryDataSet("fi-ReverseCloseCal", entityName,
				"org", filter.toArray(), "")
				.groupBy(new String[]{"org"})
				.count("count").finish()) {
			while (ds.hasNext()) {
				Row row = ds.next();
				org2Count.put(row.getLong("org"), row.getInteger("count"));
			}
		}

		List<IndicatBizArgs> result = new ArrayList<>(32);
		String period = dateRange.getPeriod();
		// The root org's own count is removed from the map first, so it is neither emitted as a
		// plain entry nor added twice; for example, root 2, org A 3 and org B 1 yield A 3, B 1 and
		// root 6.
		int rootOrgCount = org2Count.containsKey(rootOrgId) ? org2Count.remove(rootOrgId) : 0;
		for (Map.Entry<Long, Integer> entry : org2Count.entrySet()) {
			rootOrgCount += entry.getValue();
			result.add(buildIndicateBizArgs(period, String.valueOf(entry.getValue()), entry.getKey(), false));
		}
		result.add(buildIndicateBizArgs(period, String.valueOf(rootOrgCount), rootOrgId, true));
		return result;
	}

	/**
	 * Only the two ar_reverseclosing codes map to "ar"; every other code, including unknown ones,
	 * falls to "ap".
	 */
	private void initAppId(String indicatorCode) {
		if ("ar_reverseclosing_y".equals(indicatorCode) || "ar_reverseclosing_m".equals(indicatorCode)){
			appId = "ar";
		}else{
			appId = "ap";
		}
	}

}
