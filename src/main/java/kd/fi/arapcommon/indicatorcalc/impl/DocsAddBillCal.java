/*
 * Counts bills per organization in the period. The query returns one organization column per
 * matching bill, which is grouped and counted, and each organization's count becomes one result
 * line. A final "ALL" line adds up every count, including bills booked directly to the root
 * organization, which gets no line of its own.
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
 * @description: 按组织统计期间内单据数量
 */
public class DocsAddBillCal extends AbstractIndicatorCalculator {


    public DocsAddBillCal(String indicatorCode, IndicatorTypeEnum indicatorType) {
        super(indicatorCode, indicatorType);
    }

    @Override
    protected List<IndicatBizArgs> calculate(DateRange dateRange) {
        QFilter filter = buildDateRangeFilter(dateRange);
        Map<Long,Integer> org2CountMap = new HashMap<>(32);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("fi-DocsAddBillCal"
                ,this.entityName,getSelectOrgKey(),filter.toArray(),"")){
            // Grouping on "org" also works for payment applications, because getSelectOrgKey
            // aliases settleorg as org.
            try (DataSet ds = dataSet.groupBy(new String[]{"org"}).count("count").finish()){
                    while (ds.hasNext()){
                        Row row = ds.next();
                        Long orgId = row.getLong("org");
                        // Bills without an organization (id 0) are neither reported nor added to
                        // the total.
                        if (!ZERO.equals(orgId)){
                            org2CountMap.put(orgId,row.getInteger("count"));
                        }
                    }
            }
        }
        // 组装指标参数
        List<IndicatBizArgs> result = new ArrayList<>(32);
        String period = dateRange.getPeriod();
        // For example, root 2, org A 5 and org B 3 give lines of 5 and 3, plus an "ALL" line of
        // 10.
        int rootOrgCount = org2CountMap.containsKey(this.rootOrgId) ? org2CountMap.remove(this.rootOrgId) : 0;
        for (Map.Entry<Long, Integer> entry : org2CountMap.entrySet()) {
            rootOrgCount += entry.getValue();
            result.add(buildIndicateBizArgs(period,String.valueOf(entry.getValue()),entry.getKey(),false));
        }
        result.add(buildIndicateBizArgs(period,String.valueOf(rootOrgCount),this.rootOrgId,true));
        return result;
    }
}
