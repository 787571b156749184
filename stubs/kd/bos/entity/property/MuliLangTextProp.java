/* Stand-in for the ERP platform: a field property of its kind. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MuliLangTextProp extends DynamicSimpleProperty {
    public MuliLangTextProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
