/* Stand-in for the ERP platform: one data object (bill or entry row) of a cross-tenant sync payload, as its fields and
 * its entries' rows by entry key. */
package kd.bos.entity.ctbotp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CtDataEntity {
    private List<CtDataEntityField> fields = new ArrayList<>();
    private final Map<String, List<CtDataEntity>> children = new LinkedHashMap<>();

    public List<CtDataEntityField> getFields() {
        return fields;
    }

    public void setFields(List<CtDataEntityField> fields) {
        this.fields = fields;
    }

    /** The rows of an entry (none: an empty list that stays with this object). */
    public List<CtDataEntity> getChildEntity(String entryKey) {
        return children.computeIfAbsent(entryKey, k -> new ArrayList<>());
    }

    public Map<String, List<CtDataEntity>> getChildEntities() {
        return children;
    }
}
