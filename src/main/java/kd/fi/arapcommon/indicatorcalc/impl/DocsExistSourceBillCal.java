/*
 * Counts, per organization, the bills in the date range that have a source bill, plus a roll-up
 * row for the root organization holding the sum of every org's count, its own included. The source
 * filter is ANDed onto the date filter before the query. The rows are then grouped by org and bill
 * id, so a bill with several matching lines counts only once.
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
 * 存在源单的单据个数
 */
public class DocsExistSourceBillCal extends AbstractIndicatorCalculator {
    /**
     * Source id column for entities other than ar_finarbill; it holds a string, so several
     * empty-looking values are excluded in buildSourceBillFilter.
     */
    private final static String srcBillId = "detailentry.e_sourcebillid";

    protected DocsExistSourceBillCal(String indicatorCode, IndicatorTypeEnum indicatorType) {
        super(indicatorCode, indicatorType);
    }

    @Override
    protected List<IndicatBizArgs> calculate(DateRange dateRange) {
        QFilter filter = buildDateRangeFilter(dateRange);
        filter.and(buildSourceBillFilter());
        Map<Long, Integer> org2CountMap = new HashMap<>(32);
        // Grouping on org and id turns line-level rows into one row per bill. The try block closes
        // both data sets.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("fi-DocsExistSourceBillCal", entityName,
                "org,id", filter.toArray(), "");
             DataSet totalDataSet = dataSet.groupBy(new String[]{"org", "id"}).finish().select("org,id")) {
            while (totalDataSet.hasNext()) {
                Row row = totalDataSet.next();
                Long orgId = row.getLong("org");
                if (ZERO.equals(orgId)) {
                    continue;
                }
                // merge starts a new org at 1 and adds 1 for each further bill of that org.
                org2CountMap.merge(orgId, 1, Integer::sum);
            }
        }
        // The root org's own count seeds rootCount and is removed from the map, so it is not
        // emitted as a non-root row.
        int rootCount = org2CountMap.containsKey(rootOrgId) ? org2CountMap.remove(rootOrgId) : 0;
        List<IndicatBizArgs> result = new ArrayList<>(org2CountMap.size() + 1);
        String period = dateRange.getPeriod();
        for (Map.Entry<Long, Integer> entry : org2CountMap.entrySet()) {
            rootCount += entry.getValue();
            result.add(buildIndicateBizArgs(period, String.valueOf(entry.getValue()), entry.getKey(), false));
        }
        result.add(buildIndicateBizArgs(period, String.valueOf(rootCount), rootOrgId, true));
        return result;
    }

    /**
     * 过滤存在源单的过滤条件
     *
     * @return 过滤条件
     */
    private QFilter buildSourceBillFilter() {
        // ar_finarbill stores a numeric source id, so 0 means no source. The string column of
        // other entities excludes null, empty and single-space values.
        if ("ar_finarbill".equals(entityName)) {
            return new QFilter("entry.e_srcid", "<>", 0L);
        } else {
            //源单id为字符串
            return new QFilter(srcBillId, "<>", " ").and(QFilter.isNotNull(srcBillId))
                    .and(srcBillId, "<>", "");
        }
    }
}
