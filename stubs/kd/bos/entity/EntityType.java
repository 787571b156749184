/* Stand-in for the ERP platform: an entity's type (a bill, a base data, an entry). */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** A field of this entity or of one of its entries, or null. */
    public DynamicProperty findProperty(String name) {
        DynamicProperty p = getProperty(name);
        for (IDataEntityProperty q : getProperties()) {
            if (p == null && q instanceof EntryProp) {
                p = ((EntryProp) q)._collectionItemPropertyType.getProperty(name);
            }
        }
        return p;
    }
}
