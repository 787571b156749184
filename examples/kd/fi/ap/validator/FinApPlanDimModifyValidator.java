/* Example of what the payables app supplies: the payable bill's validator that keeps a workflow from changing the
 * split-dimension fields of its detail rows (AbstractPlanDimModifyValidator). */
package kd.fi.ap.validator;

import kd.fi.arapcommon.validator.AbstractPlanDimModifyValidator;

public class FinApPlanDimModifyValidator extends AbstractPlanDimModifyValidator {

    @Override
    protected String getEntityName() {
        return "ap_finapbill";
    }

    @Override
    protected String getMatEntryKey() {
        return "detailentry";
    }

    @Override
    protected String buildErrorMsg(String displayName) {
        return String.format("单据已按拆分方案拆分，工作流中不允许修改明细的“%s”。", displayName);
    }

    @Override
    protected boolean isAr() {
        return false;
    }
}
