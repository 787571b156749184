/*
 * Measures, per organization, how many bills were created on a later day than their business date,
 * plus a roll-up row for the root organization. Depending on the indicator code, the result is
 * either a count or a percentage of all bills that have both dates. The constructor fixes the mode
 * once from the indicator code. calculate fills a per-org int pair [late, total], and then one of
 * two builders turns the pairs into results. Both builders remove the root org's pair and use it
 * as the accumulator, so its figures count in the roll-up but are not emitted as a non-root row.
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
 * 单据入账及时率
 * 当前指标有两种，一种是计算占比，一种是计算数量
 * 计算占比：单据创建日期大于业务日期的单据个数 ÷ 单据总个数 × 100%，日期只比较到日，保留两位小数
 * 计算数量：单据创建日期大于业务日期的单据个数
 */
public class DocsTimelinessCal extends AbstractIndicatorCalculator {
    /**
     * 是否计算数量
     */
    private boolean calQuantity;

    public DocsTimelinessCal(String indicatorCode, IndicatorTypeEnum indicatorType) {
        super(indicatorCode, indicatorType);
        // The mode is decided once here from indicatorCode and calculate only reads it afterward.
        initCalQuantity();
    }

    @Override
    public List<IndicatBizArgs> calculate(DateRange dateRange) {
        //索引0存储创建时间大于业务日期次数，索引1存储总次数
        Map<Long, int[]> org2CountMap = new HashMap<>(32);
        QFilter filter = buildDateRangeFilter(dateRange);
        String selector = getSelector();
        try (DataSet ds = QueryServiceHelper.queryDataSet("FinArDocsTimelinessCal",
                entityName, selector, filter.toArray(), "")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long org = row.getLong("org");
                Date createDate = row.getDate("createtime");
                Date bizDate = row.getDate("bizdate");
                //跳过 orgId 为 0 的数据
                if (ZERO.equals(org)) {
                    continue;
                }
                if (createDate == null || bizDate == null) {
                    continue;
                }
                //时分秒清零
                createDate = DateUtils.getDataFormat(createDate, true);
                //时分秒清零
                bizDate = DateUtils.getDataFormat(bizDate, true);

                // A pair is created only together with the increment below, so every stored total
                // is at least 1.
                int[] countArray = org2CountMap.computeIfAbsent(org,
                        k -> new int[2]);
                // Every row with both dates and a non-zero org adds to the total, whether or not
                // it turns out to be late.
                countArray[1]++;
                // Both dates were cut to the day, so only a later calendar day counts as late. For
                // example, business date 1 March with creation on 2 March 09:00 counts, but
                // creation on 1 March 23:00 does not.
                if (createDate.after(bizDate)) {
                    countArray[0]++;
                }
            }
        }
        String period = dateRange.getPeriod();
        return calQuantity ? buildResultForQuantity(period, org2CountMap) :
                buildResultForProportion(period, org2CountMap);
    }

    /**
     * 初始化指标是否是计算数量
     */
    private void initCalQuantity() {
        // Only these six codes switch to count mode; every other code, including the plain
        // timeliness codes, produces a percentage. A new count-mode code has to be added here as
        // well as in IndicatorCalculatorFactory.
        if (("docs_timeliness_sq_invoicear_y".equals(indicatorCode)
                || "docs_timeliness_sq_invoicear_m".equals(indicatorCode)
                || "docs_timeliness_sq_invoiceap_y".equals(indicatorCode)
                || "docs_timeliness_sq_invoiceap_m".equals(indicatorCode))
                || "docs_timeliness_sq_payrequest_y".equals(indicatorCode)
                || "docs_timeliness_sq_payrequest_m".equals(indicatorCode)) {
            this.calQuantity = true;
        } else {
            this.calQuantity = false;
        }
    }

    /**
     * 为计算数量的指标构建计算结果
     *
     * @param period      期间
     * @param org2CountMap 存储每个财务组织单据入账及时率的结果
     * @return 计算结果
     */
    private List<IndicatBizArgs> buildResultForQuantity(final String period,
                                                        final Map<Long, int[]> org2CountMap) {
        List<IndicatBizArgs> result = new ArrayList<>(16);
        // In count mode only index 0 is read, and the totals in index 1 are ignored, including for
        // the root roll-up.
        int[] rootOrgArray = org2CountMap.containsKey(rootOrgId) ? org2CountMap.remove(rootOrgId) : new int[2];
        for (Map.Entry<Long, int[]> entry : org2CountMap.entrySet()) {
            int[] value = entry.getValue();
            rootOrgArray[0] += value[0];
            result.add(buildIndicateBizArgs(period, String.valueOf(value[0]), entry.getKey(),
                    false));
        }
        result.add(buildIndicateBizArgs(period, String.valueOf(rootOrgArray[0]), rootOrgId, true));
        return result;
    }

    /**
     * 为计算占比的指标构建计算结果
     *
     * @param period      期间
     * @param org2CountMap 存储每个财务组织单据入账及时率的结果
     * @return 计算结果
     */
    private List<IndicatBizArgs> buildResultForProportion(final String period,
                                                          final Map<Long, int[]> org2CountMap) {
        List<IndicatBizArgs> result = new ArrayList<>(16);
        int[] rootOrgArray = org2CountMap.containsKey(rootOrgId) ? org2CountMap.remove(rootOrgId) : new int[2];
        for (Map.Entry<Long, int[]> entry : org2CountMap.entrySet()) {
            int[] value = entry.getValue();
            rootOrgArray[0] += value[0];
            rootOrgArray[1] += value[1];
            // value[1] is at least 1 for every stored org. Example: 3 late bills out of 8 gives
            // 3*1.0/8*100 = 37.5, printed as "37.50".
            String percent = BigDecimal.valueOf(value[0] * 1.0 / value[1] * 100)
                    .setScale(PRECISION, RoundingMode.HALF_UP).toPlainString();
            result.add(buildIndicateBizArgs(period, percent, entry.getKey(),
                    false));
        }
        // When no row was counted anywhere the pooled total is 0, so "0.00" is returned instead of
        // dividing.
        String rootOrgPercent = rootOrgArray[1] == 0 ? "0.00" : BigDecimal.valueOf(rootOrgArray[0] * 1.0 / rootOrgArray[1] * 100)
                .setScale(PRECISION, RoundingMode.HALF_UP).toPlainString();
        result.add(buildIndicateBizArgs(period, rootOrgPercent,
                rootOrgId, true));
        return result;
    }

    private String getSelector() {
        StringBuilder selector = new StringBuilder(getSelectOrgKey());
        //付款申请单取申请日期作为业务日期
        if ("ap_payapply".equals(entityName)) {
            // applydate is aliased to bizdate so calculate reads one column name for every entity.
            selector.append(",applydate as bizdate,createtime");
        } else {
            selector.append(",bizdate,createtime");
        }
        return selector.toString();
    }
}
