/* Stand-in for the ERP platform: one field of a cross-tenant sync payload: its name, the base data entity it refers to
 * (if any) and its value. */
package kd.bos.entity.ctbotp;

public class CtDataEntityField {
    private String name;
    private String baseDataNumber;
    private CtDataEntityFieldValue value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBaseDataNumber() {
        return baseDataNumber;
    }

    public void setBaseDataNumber(String baseDataNumber) {
        this.baseDataNumber = baseDataNumber;
    }

    public CtDataEntityFieldValue getValue() {
        return value;
    }

    public void setValue(CtDataEntityFieldValue value) {
        this.value = value;
    }
}
