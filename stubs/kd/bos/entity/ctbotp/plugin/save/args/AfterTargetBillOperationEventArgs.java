/* Stand-in for the ERP platform: told to a cross-tenant sync's save plug-ins after the target bills were saved, submitted
 * and audited: the ids that passed each step, the ids that failed (with their message) and the links to the source bills. */
package kd.bos.entity.ctbotp.plugin.save.args;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.ctbotp.link.CtBillLk;

public class AfterTargetBillOperationEventArgs {
    private final Set<Long> saveSuccessIds;
    private final Set<Long> submitSuccessIds;
    private final Set<Long> auditSuccessIds;
    private final Map<Long, String> failIds;
    private final List<CtBillLk> ctBillLks;

    public AfterTargetBillOperationEventArgs(Set<Long> saveSuccessIds, Set<Long> submitSuccessIds, Set<Long> auditSuccessIds,
            Map<Long, String> failIds, List<CtBillLk> ctBillLks) {
        this.saveSuccessIds = saveSuccessIds;
        this.submitSuccessIds = submitSuccessIds;
        this.auditSuccessIds = auditSuccessIds;
        this.failIds = failIds;
        this.ctBillLks = ctBillLks;
    }

    public Set<Long> getSaveSuccessIds() {
        return saveSuccessIds;
    }

    public Set<Long> getSubmitSuccessIds() {
        return submitSuccessIds;
    }

    public Set<Long> getAuditSuccessIds() {
        return auditSuccessIds;
    }

    public Map<Long, String> getFailIds() {
        return failIds;
    }

    public List<CtBillLk> getCtBillLks() {
        return ctBillLks;
    }
}
