/* Stand-in for the ERP platform: an entry (a collection of rows) of an entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntryProp extends DynamicCollectionProperty {
    public EntryProp(String name) {
        this.name = name;
    }
}
