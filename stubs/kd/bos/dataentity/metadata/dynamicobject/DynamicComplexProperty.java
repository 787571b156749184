/* Stand-in for the ERP platform: a property holding another object (a reference). */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {
    public DynamicComplexProperty() {
        propertyType = DynamicObject.class;
    }
}
