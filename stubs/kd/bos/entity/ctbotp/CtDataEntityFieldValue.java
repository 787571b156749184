/* Stand-in for the ERP platform: the value of a field in a cross-tenant sync payload: text, or the base data it refers to. */
package kd.bos.entity.ctbotp;

public class CtDataEntityFieldValue {
    private String value;
    private CtDataBaseDataValue baseDataValue;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public CtDataBaseDataValue getBaseDataValue() {
        return baseDataValue;
    }

    public void setBaseDataValue(CtDataBaseDataValue baseDataValue) {
        this.baseDataValue = baseDataValue;
    }
}
