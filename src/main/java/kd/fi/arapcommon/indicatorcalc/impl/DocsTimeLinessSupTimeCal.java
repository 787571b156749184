/*
 * Computes, per organization, the average delay between a bill's business date and its creation
 * time, expressed in units of MILLISECOND_OF_DAY with two decimals, plus a roll-up row for the
 * root organization. A row is dropped when its business date is after the creation time, falls on
 * the same day, or is missing either date. Each remaining row adds its millisecond difference and
 * a count of one to a per-org pair [sum, count]. Each org's value is sum ÷ (count ×
 * MILLISECOND_OF_DAY), and the root row pools every pair, its own included.
 */
package kd.fi.arapcommon.indicatorcalc.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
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
import kd.fi.arapcommon.util.DateUtils;

/**
 * 单据入账平均时长
 * 业务日期小于等于创建时间且不在同一天的单据，创建时间与业务日期相差毫秒数的累加值 ÷（单据数 × 一天的毫秒数），保留两位小数
 */
public class DocsTimeLinessSupTimeCal extends AbstractIndicatorCalculator {
    public DocsTimeLinessSupTimeCal(String indicatorCode, IndicatorTypeEnum indicatorType) {
        super(indicatorCode, indicatorType);
    }

    @Override
    public List<IndicatBizArgs> calculate(DateRange dateRange) {
        QFilter filter = buildDateRangeFilter(dateRange);
        Map<Long, BigDecimal[]> org2CountMap = new HashMap<>(16);
        String selector = getSelector();
        try (DataSet ds = QueryServiceHelper.queryDataSet("fi-DocsTimeLinessSupTimeCal",
                entityName, selector, filter.toArray(), "")
                .filter("bizdate <= createtime")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long orgId = row.getLong("org");
                Date createDate = row.getDate("createtime");
                Date bizDate = row.getDate("bizdate");
                //跳过 orgId 为 0 的数据
                if (ZERO.equals(orgId)) {
                    continue;
                }
                if (createDate == null || bizDate == null) {
                    continue;
                }
                //业务日期和创建时间在同一天的不纳入计算
                if (DateUtils.isSameDay(createDate, bizDate)) {
                    continue;
                }

                // Only the business date passes through DateUtils.getDataFormat; the creation time
                // is used exactly as stored.
                long bizTime = DateUtils.getDataFormat(bizDate, false).getTime();
                long createTime = createDate.getTime();
                // For a new org, merge stores the fresh [difference, 1] pair; otherwise
                // mergeArrays adds it into the existing pair.
                org2CountMap.merge(orgId, new BigDecimal[]{BigDecimal.valueOf(createTime - bizTime), BigDecimal.ONE},
                        (array1, array2) -> mergeArrays(array1, array2));
            }
        }
        String period = dateRange.getPeriod();
        List<IndicatBizArgs> result = new ArrayList<>(org2CountMap.size());
        // The root org's pair, or a zero pair, becomes the accumulator and is updated in place
        // while the other orgs are emitted.
        BigDecimal[] rootOrgCount = org2CountMap.containsKey(rootOrgId) ? org2CountMap.remove(rootOrgId) :
                new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO};
        for (Map.Entry<Long, BigDecimal[]> entry : org2CountMap.entrySet()) {
            BigDecimal[] time2Count = entry.getValue();
            rootOrgCount[0] = rootOrgCount[0].add(time2Count[0]);
            rootOrgCount[1] = rootOrgCount[1].add(time2Count[1]);
            // count is at least 1 for every stored org, so the divisor is never zero. Example: two
            // bills whose differences sum to 3 × MILLISECOND_OF_DAY give 3 ÷ 2 = "1.50".
            String value = time2Count[0].divide(time2Count[1].multiply(MILLISECOND_OF_DAY), PRECISION, RoundingMode.HALF_UP).toPlainString();
            result.add(buildIndicateBizArgs(period, value, entry.getKey(), false));
        }
        // The pooled count is 0 only when no row qualified anywhere, which yields "0.00" instead
        // of dividing by zero.
        String rootValue = rootOrgCount[1].compareTo(BigDecimal.ZERO) == 0 ? "0.00" :
                rootOrgCount[0].divide(rootOrgCount[1].multiply(MILLISECOND_OF_DAY), PRECISION, RoundingMode.HALF_UP).toPlainString();
        result.add(buildIndicateBizArgs(period, rootValue, rootOrgId, true));
        return result;
    }

    /**
     * Map.merge passes the stored pair first and the row's new pair second. The sum is written
     * into the new pair, which then replaces the stored one.
     */
    private BigDecimal[] mergeArrays(BigDecimal[] array1, BigDecimal[] array2) {
        array2[0] = array1[0].add(array2[0]);
        array2[1] = array1[1].add(array2[1]);
        return array2;
    }

    private String getSelector() {
        StringBuilder selector = new StringBuilder(getSelectOrgKey());
        //付款申请单取申请日期作为业务日期
        if ("ap_payapply".equals(entityName)) {
            // applydate is aliased to bizdate so calculate reads the same column name for every
            // entity.
            selector.append(",applydate as bizdate,createtime");
        } else {
            selector.append(",bizdate,createtime");
        }
        return selector.toString();
    }
}
