/* Stand-in for the ERP platform: a conversion rule as its plug-ins see it: its id and field maps (from the rule's
 * "fields" in settings.rules: target field -> source path; an empty source maps nothing). */
package kd.bos.entity.botp;

import java.util.Map;

public class ConvertRuleElement {
    private final String id;
    private final FieldMapPolicy fieldMapPolicy = new FieldMapPolicy();

    public ConvertRuleElement(String id, Map<String, Object> fields) {
        this.id = id;
        if (fields != null) {
            fields.forEach((t, s) -> fieldMapPolicy.getFieldMaps().add(new FieldMapItem(t, s == null ? "" : String.valueOf(s))));
        }
    }

    public String getId() {
        return id;
    }

    public FieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }
}
