/* Stand-in for the ERP platform: cached entity types of the run. */
package kd.bos.entity;

import java.util.Collection;

import host.Botp;
import host.Meta;
import kd.bos.entity.botp.runtime.TableDefine;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return Meta.type(entity);
    }

    public static MainEntityType getSubDataEntityType(String entity, Collection<String> fields) {
        return Meta.type(entity);
    }

    /** The link tracker's table of the entity's entry entryKey, or of its head when entryKey is the entity itself. */
    public static TableDefine loadTableDefine(String entity, String entryKey) {
        return new TableDefine(Botp.tableId(entity, entryKey), entryKey);
    }
}
