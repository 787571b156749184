/*
 * Splits one bill's amounts into repayment plan rows.
 */
package kd.fi.arapcommon.service.plan.split;

import java.util.List;

import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;

public interface IPlanSplitService {

    /**
     * @return 拆分行结果
     */
    List<PlanRowData> execute();
}
