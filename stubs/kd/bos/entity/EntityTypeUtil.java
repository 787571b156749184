/* Stand-in for the ERP platform: metadata questions about entity types. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class EntityTypeUtil {
    /** The entries of an entity (not those nested in entries), in the order the entity declares them. */
    public static List<EntryEntityDto> getEntryEntities(EntityType type) {
        List<EntryEntityDto> entries = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                entries.add(new EntryEntityDto(p.getName()));
            }
        }
        return entries;
    }
}
