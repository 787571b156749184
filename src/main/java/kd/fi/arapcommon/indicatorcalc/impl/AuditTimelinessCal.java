/*
 * Measures how long bills wait for audit. For each bill in the period it takes the audit time
 * minus the creation time, then sums these per organization together with a bill count. It reports
 * each organization's average in hours to two decimals. A final "ALL" entry averages over every
 * counted bill, including bills booked directly to the root organization.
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

/**
 * @description: 单据审核及时性
 */
public class AuditTimelinessCal extends AbstractIndicatorCalculator {

    public AuditTimelinessCal(String indicatorCode, IndicatorTypeEnum indicatorType) {
        super(indicatorCode, indicatorType);
    }

    @Override
    protected List<IndicatBizArgs> calculate(DateRange dateRange) {
        QFilter filter = buildDateRangeFilter(dateRange);
        // <组织,[审核耗时合计，数量]>
        Map<Long,BigDecimal[]> org2Time = new HashMap<>(64);
        // 从单据头中获取组织、创建时间、单据审核时间
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("fi-AuditTimelinessCal",this.entityName,getSelector(),filter.toArray(),"")){
            while (dataSet.hasNext()){
                Row row = dataSet.next();
                Long orgId = row.getLong("org");
                Date auDitDate = row.getDate("auditdate");
                Date createDate = row.getDate("createtime");
                // Rows without an organization, audit date or creation time are left out of both
                // the total and the count.
                if (!ZERO.equals(orgId) && auDitDate != null && createDate != null){
                    BigDecimal auditTime = BigDecimal.valueOf(auDitDate.getTime());
                    BigDecimal createTime = BigDecimal.valueOf(createDate.getTime());
                    // Each bill contributes the pair [elapsed ms, 1], and merge adds the pairs
                    // element by element.
                    org2Time.merge(orgId,new BigDecimal[]{auditTime.subtract(createTime),BigDecimal.ONE},
                            (oldArray,newArray) -> mergeArrays(oldArray,newArray));
                }
            }
        }
        // 组装指标参数
        List<IndicatBizArgs> result = new ArrayList<>(org2Time.size());
        String period = dateRange.getPeriod();
        // 计算根组织、组装各个单据组织
        BigDecimal[] rootOrgSum = org2Time.containsKey(rootOrgId) ? org2Time.remove(rootOrgId) : new BigDecimal[]{BigDecimal.ZERO,BigDecimal.ZERO};
        for (Map.Entry<Long, BigDecimal[]> entry : org2Time.entrySet()) {
            BigDecimal[] curOrgSum = entry.getValue();
            rootOrgSum[0] = rootOrgSum[0].add(curOrgSum[0]);
            rootOrgSum[1] = rootOrgSum[1].add(curOrgSum[1]);
            // 平均小时数，保留两位小数
            String value = curOrgSum[0]
                    .divide(curOrgSum[1].multiply(MILLISECOND_OF_HOUR),PRECISION, RoundingMode.HALF_UP).toPlainString();
            result.add(buildIndicateBizArgs(period,value,entry.getKey(),false));
        }
        // With no counted bills at all, the overall value is the literal "0.00".
        String rootValue = rootOrgSum[1].compareTo(BigDecimal.ZERO) == 0? "0.00"
                : rootOrgSum[0].divide(rootOrgSum[1].multiply(MILLISECOND_OF_HOUR),PRECISION,RoundingMode.HALF_UP).toPlainString();
        result.add(buildIndicateBizArgs(period,rootValue,this.rootOrgId,true));
        return result;
    }

    private BigDecimal[] mergeArrays(BigDecimal[] array1, BigDecimal[] array2) {
        // Writes the sums into the new array and returns it, so the map ends up holding that
        // array.
        array2[0] = array1[0].add(array2[0]);
        array2[1] = array1[1].add(array2[1]);
        return array2;
    }

    private String getSelector(){
        StringBuilder selector = new StringBuilder(getSelectOrgKey());
        selector.append(",createtime,auditdate");
        return selector.toString();
    }

}
