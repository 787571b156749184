/*
 * Defines the contract for computing a list of IndicatBizArgs results for one period string.
 */
package kd.fi.arapcommon.indicatorcalc;

import java.util.List;

import kd.bd.gbs.core.common.args.IndicatBizArgs;

public interface IndicatorCalculateService {

	public List<IndicatBizArgs> calc(String period);

}
