/* Stand-in for the ERP platform: the outcome of a push: per source bill reports and the target bills built. */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
    private boolean success;
    private String message;
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();
    private final Set<Object> targetBillIds = new LinkedHashSet<>();

    /** True when the push built at least one target bill; each source bill's own outcome is in its report. */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** The keys of the target bills the push saved. */
    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    /** The target bills as the push built them, for the host. */
    public List<DynamicObject> getTargets() {
        return targets;
    }

    /** Copies of the target bills, their references filled by the provider. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        List<DynamicObject> out = Store.copies(targets);
        if (provider != null && !out.isEmpty()) {
            provider.fillReferenceData(out.toArray(), type);
        }
        return out;
    }

    private final java.util.Map<Object, java.util.Map<String, List<AttachmentItemInfo>>> attachments = new java.util.LinkedHashMap<>();

    /** Target bill key -> attachment panel -> the attachments the push carried over to that bill. */
    public java.util.Map<Object, java.util.Map<String, List<AttachmentItemInfo>>> getBillAttachmentPanelInfos() {
        return attachments;
    }

    /** The page ids of target bills kept in page caches rather than saved: none in the stand-in, which saves them. */
    public Set<String> getCachePageIds() {
        return new LinkedHashSet<>();
    }
}
