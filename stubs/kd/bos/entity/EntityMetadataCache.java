/* Stand-in for the ERP platform: cached entity types of the run. */
package kd.bos.entity;

import java.util.Collection;

import host.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return Meta.type(entity);
    }

    public static MainEntityType getSubDataEntityType(String entity, Collection<String> fields) {
        return Meta.type(entity);
    }
}
