/* Stand-in for the ERP platform: the type of a top-level entity, with its entries as EntryProp properties. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** Entry name to entry type, for the entries of this entity. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                all.put(p.getName(), (EntityType) ((EntryProp) p)._collectionItemPropertyType);
            }
        }
        return all;
    }

    public String getAppId() {
        return host.Meta.appOf(getName());
    }
}
