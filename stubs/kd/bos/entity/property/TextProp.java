/* Stand-in for the ERP platform: a field property of its kind. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TextProp extends DynamicSimpleProperty {
    private int maxLenth = 255;

    public TextProp(String name, Class<?> propertyType) {
        super(name, propertyType, ""); // unset, a text field reads ""
    }

    public int getMaxLenth() {
        return maxLenth;
    }
}
