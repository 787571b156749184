/* Stand-in for the ERP platform: one data object (bill or entry row) of a cross-tenant sync payload, as its fields. */
package kd.bos.entity.ctbotp;

import java.util.ArrayList;
import java.util.List;

public class CtDataEntity {
    private List<CtDataEntityField> fields = new ArrayList<>();

    public List<CtDataEntityField> getFields() {
        return fields;
    }

    public void setFields(List<CtDataEntityField> fields) {
        this.fields = fields;
    }
}
