/* Stand-in for the ERP platform: one field map of a conversion rule: the target field, how it is filled ("SourceField":
 * from the source field named; another type, such as "Formula": by its formula), the source field key and the formula,
 * as the rule holds them. */
package kd.bos.entity.botp;

public class FieldMapItem {
    private final String targetFieldKey;
    private final String sourceFieldKey;
    private final String convertType;
    private final String formula;

    public FieldMapItem(String targetFieldKey, String sourceFieldKey, String convertType, String formula) {
        this.targetFieldKey = targetFieldKey;
        this.sourceFieldKey = sourceFieldKey;
        this.convertType = convertType;
        this.formula = formula;
    }

    public String getTargetFieldKey() {
        return targetFieldKey;
    }

    public String getConvertType() {
        return convertType;
    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public String getFormula() {
        return formula;
    }
}
