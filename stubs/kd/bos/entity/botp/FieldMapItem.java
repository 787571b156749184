/* Stand-in for the ERP platform: one field map of a conversion rule: the target field, how it is filled ("SourceField":
 * from the source field named), the source field key and the formula (none in the stand-in's rules). */
package kd.bos.entity.botp;

public class FieldMapItem {
    private final String targetFieldKey;
    private final String sourceFieldKey;

    public FieldMapItem(String targetFieldKey, String sourceFieldKey) {
        this.targetFieldKey = targetFieldKey;
        this.sourceFieldKey = sourceFieldKey;
    }

    public String getTargetFieldKey() {
        return targetFieldKey;
    }

    public String getConvertType() {
        return "SourceField";
    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public String getFormula() {
        return null;
    }
}
