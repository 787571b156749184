/* Stand-in for the ERP platform: the attachments of a bill's attachment panel. Attachments are the store's
 * bos_attachment objects, each with formid (the bill's entity), pkid (the bill's id), attachkey (the panel), name and
 * url; each found one comes back as a map of its fields. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        QFilter filter = new QFilter("formid", "=", formId).and(new QFilter("pkid", "=", pkId))
            .and(new QFilter("attachkey", "=", attachKey));
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject a : BusinessDataServiceHelper.load("bos_attachment", "", new QFilter[] {filter})) {
            out.add(new LinkedHashMap<>(a.values()));
        }
        return out;
    }
}
