/*
 * Reports a fixed value of "0.00" for whatever period is requested, as a single root-organization
 * entry marked with the true flag, without reading any data.
 */
package kd.fi.arapcommon.indicatorcalc.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.fi.arapcommon.indicatorcalc.DateRange;
import kd.fi.arapcommon.indicatorcalc.consts.IndicatorTypeEnum;

/**
 * 固定返回0.00的指标计算实现类<br/>
 *
 */
public class ZeroIndicatorCal extends AbstractIndicatorCalculator {

    public ZeroIndicatorCal(String indicatorCode, IndicatorTypeEnum indicatorType) {
        super(indicatorCode, indicatorType);
    }

    @Override
    protected List<IndicatBizArgs> calculate(DateRange dateRange) {
        List<IndicatBizArgs> result = new ArrayList<>(32);
        result.add(buildIndicateBizArgs(dateRange.getPeriod(), "0.00", rootOrgId, true));
        return result;
    }

}
