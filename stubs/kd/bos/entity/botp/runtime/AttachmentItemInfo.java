/* Stand-in for the ERP platform: one attachment a push carries from a source bill to a target bill: the source
 * attachment's own fields (name, url, ...), without the bill and panel it hung on. */
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttachmentItemInfo {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** The host's view: the attachment's fields. */
    public Map<String, Object> values() {
        return values;
    }
}
