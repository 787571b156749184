/* Stand-in for the ERP platform: a conversion rule as its plug-ins see it: its id and field maps (from the rule's
 * "fields" in settings.rules: target field -> source path, an empty source maps nothing; or target field -> {"type",
 * "formula"}: filled by a formula, an empty one maps nothing). */
package kd.bos.entity.botp;

import java.util.Map;

public class ConvertRuleElement {
    private final String id;
    private final FieldMapPolicy fieldMapPolicy = new FieldMapPolicy();

    public ConvertRuleElement(String id, Map<String, Object> fields) {
        this.id = id;
        if (fields != null) {
            fields.forEach((t, s) -> {
                if (s instanceof Map) {
                    // {"type": "Formula", "formula": ...}: a map of another convert type
                    Map<?, ?> m = (Map<?, ?>) s;
                    Object type = m.get("type");
                    Object source = m.get("source");
                    fieldMapPolicy.getFieldMaps().add(new FieldMapItem(t, source == null ? "" : String.valueOf(source),
                        type == null ? "Formula" : String.valueOf(type), m.get("formula") == null ? null : String.valueOf(m.get("formula"))));
                } else {
                    fieldMapPolicy.getFieldMaps().add(new FieldMapItem(t, s == null ? "" : String.valueOf(s), "SourceField", null));
                }
            });
        }
    }

    public String getId() {
        return id;
    }

    public FieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }
}
