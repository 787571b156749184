/* Stand-in for the ERP platform: the attachments of one bill by panel, to be stored as the bill's
 * bos_attachment objects; the host also records what is stored. */
package kd.bos.entity.botp.runtime;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import host.Calls;
import host.Meta;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class AttachmentInfoPackage {
    private String appId;
    private String formId;
    private Object pkId;
    private Map<String, List<AttachmentItemInfo>> attachmentInfo;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setAttachmentInfo(Map<String, List<AttachmentItemInfo>> attachmentInfo) {
        this.attachmentInfo = attachmentInfo;
    }

    /** Stores each attachment as a bos_attachment object of the bill (formid, pkid, attachkey: the panel). */
    public void persist() {
        Map<String, Integer> counts = new TreeMap<>();
        attachmentInfo.forEach((panel, items) -> counts.put(panel, items.size()));
        Calls.record("persistAttachments", "appId", appId, "formId", formId, "pkId", pkId, "panels", counts);
        attachmentInfo.forEach((panel, items) -> {
            for (AttachmentItemInfo item : items) {
                DynamicObject a = new DynamicObject(Meta.type("bos_attachment"));
                item.values().forEach(a::set);
                a.set("formid", formId);
                a.set("pkid", pkId);
                a.set("attachkey", panel);
                Store.save(a);
            }
        });
    }
}
