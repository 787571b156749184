/*
 * Computes, per organization, the share of bills that have a source bill, as a percentage with two
 * decimals, plus one roll-up row for the root organization. calculate queries one row per bill
 * line in the date range and sorts bill ids into two per-org sets: lines whose source id is
 * present and not "0", and all other lines. It then passes both maps to generateResult.
 * generateResult removes entries from these maps as it works, so they must not be reused
 * afterward. The root organization's own bills appear only in the roll-up row, never as a separate
 * non-root row.
 */
package kd.fi.arapcommon.indicatorcalc.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.indicatorcalc.DateRange;
import kd.fi.arapcommon.indicatorcalc.consts.IndicatorTypeEnum;

/**
 * 单据转化率
 * （ 有源头单据的单据数 ÷ 单据总数 ）× 100%，保留两位小数
 * 源头单据id为空或为0的视为没有源头单据
 * 根组织的结果为本组织及其他所有组织的汇总
 */
public class DocsConversionRateCal extends AbstractIndicatorCalculator {
    public DocsConversionRateCal(String indicatorCode, IndicatorTypeEnum indicatorType) {
        super(indicatorCode, indicatorType);
    }


    @Override
    protected List<IndicatBizArgs> calculate(DateRange dateRange) {
        QFilter filter = buildDateRangeFilter(dateRange);
        // Rows are line-level, so the same bill id can arrive several times; the sets collapse
        // duplicates so each bill counts once per org and group.
        Map<Long, Set<Long>> org2HaveSrcBillId = new HashMap<>(64);
        Map<Long, Set<Long>> org2NoSrcBillId = new HashMap<>(64);
        String selector = getSelector();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("fi-DocsConversionRateCal", entityName, selector,
                filter.toArray(), "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long billId = row.getLong("id");
                Long orgId = row.getLong("org");
                String srcId = row.getString("srcid");
                //跳过 orgId 为 0 的数据
                if (ZERO.equals(orgId)) {
                    continue;
                }
                //按是否有源头单据分类
                if (StringUtils.isNotEmpty(srcId) && !"0".equals(srcId)) {
                    //有源头单据id
                    org2HaveSrcBillId.computeIfAbsent(orgId, k -> new HashSet<>(16))
                            .add(billId);
                } else {
                    // Null, empty or "0" source ids land here. A bill with mixed lines ends up in
                    // both maps, and generateResult resolves it in favour of the source side.
                    org2NoSrcBillId.computeIfAbsent(orgId, k -> new HashSet<>(16))
                            .add(billId);
                }
            }
        }
        return generateResult(org2HaveSrcBillId, org2NoSrcBillId, dateRange.getPeriod());
    }

    /**
     * 获取查询字段
     *
     * @return 查询字段
     */
    private String getSelector() {
        Set<String> selector = new HashSet<>(4);
        selector.add("org");
        selector.add("id");
        // ar_finarbill keeps its source id on entry.e_srcid, and every other entity uses
        // detailentry.e_sourcebillid. Both are aliased to srcid so calculate reads a single column
        // name.
        if ("ar_finarbill".equals(entityName)) {
            selector.add("entry.e_srcid as srcid");
        } else {
            selector.add("detailentry.e_sourcebillid as srcid");
        }
        // A HashSet gives no fixed field order; calculate reads columns by name, so the order does
        // not matter.
        return String.join(",", selector);
    }

    /**
     * 生成最终结果
     *
     * @param org2HaveSrcBillId 组织下有源头单据的集合
     * @param org2NoSrcBillId   组织下没有源头单据的集合
     * @param period            期间
     * @return 计算结果
     */
    private List<IndicatBizArgs> generateResult(final Map<Long, Set<Long>> org2HaveSrcBillId,
                                                final Map<Long, Set<Long>> org2NoSrcBillId, final String period) {
        List<IndicatBizArgs> result = new ArrayList<>(32);
        //根组织下有源头单据的集合
        Set<Long> rootOrgHaveSrc = org2HaveSrcBillId.containsKey(rootOrgId) ?
                org2HaveSrcBillId.remove(rootOrgId) : new HashSet<>(16);
        //根组织下没有源头单据的集合
        Set<Long> rootOrgNoSrc = org2NoSrcBillId.containsKey(rootOrgId) ?
                org2NoSrcBillId.remove(rootOrgId) : new HashSet<>(16);
        //同一单据既有有源分录又有无源分录时，按有源头单据计
        rootOrgNoSrc.removeAll(rootOrgHaveSrc);
        //统计根组织下有源头单据的数量
        int rootOrgHaveSrcCount = rootOrgHaveSrc.size();
        //统计根组织下所有有源头和没有源头单据的数量
        int rootOrgTotal = rootOrgHaveSrcCount + rootOrgNoSrc.size();
        //计算业务逻辑是：有源头单据的数量/这个组织下所有有源和没有源单据的数量
        for (Map.Entry<Long, Set<Long>> entry : org2HaveSrcBillId.entrySet()) {
            Long key = entry.getKey();
            Set<Long> haveSrcBill = entry.getValue();
            // Removing the org from org2NoSrcBillId here means the second loop only sees orgs that
            // have no bill with a source.
            Set<Long> noSrcBillId = org2NoSrcBillId.containsKey(key) ? org2NoSrcBillId.remove(key) :
                    new HashSet<>(16);
            // Example: bill 1 has a line with srcid "5" and a line with an empty srcid, and bill 2
            // has srcid "0". Then haveSrc is {1} and noSrc {1,2} becomes {2}, so the total is 2
            // and 1*1.0/2*100 = 50.0 gives "50.00".
            noSrcBillId.removeAll(haveSrcBill);
            int curHaveSrcBillCount = haveSrcBill.size();
            int curTotal = curHaveSrcBillCount + noSrcBillId.size();
            //做根组织的累加
            rootOrgHaveSrcCount += curHaveSrcBillCount;
            rootOrgTotal += curTotal;
            // curTotal is at least 1 here because every set in org2HaveSrcBillId received an id
            // when it was created, so this division never divides by zero.
            String percent = BigDecimal.valueOf(curHaveSrcBillCount * 1.0 / curTotal * 100)
                    .setScale(2, RoundingMode.HALF_UP).toPlainString();
            result.add(buildIndicateBizArgs(period,
                    percent, key, false));
        }

        String percentZero = BigDecimal.ZERO.setScale(2,
                RoundingMode.HALF_UP).toPlainString();
        //只有无源头单据的组织，转化率为0%
        for (Map.Entry<Long, Set<Long>> entry : org2NoSrcBillId.entrySet()) {
            // These orgs add their whole bill count to the root total but nothing to the root
            // numerator, so they lower the roll-up rate.
            int curNoSrcBillSize = entry.getValue().size();
            //累加根组织总数
            rootOrgTotal += curNoSrcBillSize;
            result.add(buildIndicateBizArgs(period,
                    percentZero, entry.getKey(), false));
        }
        // With no bills anywhere both root counts are 0, so the roll-up becomes 0/1 and reads
        // "0.00".
        if (rootOrgTotal == 0) {
            //防止做除法的时候，除数为0
            rootOrgTotal++;
        }
        //新增一条根组织的汇总结果
        result.add(buildIndicateBizArgs(period,
                BigDecimal.valueOf(rootOrgHaveSrcCount * 1.0 / rootOrgTotal * 100)
                        .setScale(2, RoundingMode.HALF_UP).toPlainString(), rootOrgId, true));
        return result;
    }
}
