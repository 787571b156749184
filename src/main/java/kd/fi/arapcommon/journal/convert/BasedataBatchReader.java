/*
 * Reads base data (id and masterid) of several types in one query per type. Ids are registered
 * with addParam first; the first read queries everything registered and not yet read, and later
 * reads are answered from what was loaded. A read of an unknown id gives null.
 */
package kd.fi.arapcommon.journal.convert;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BasedataBatchReader {

    /** type -> ids registered and not loaded yet */
    private final Map<String, Set<Long>> pending = new HashMap<>(4);
    /** type -> id -> loaded row */
    private final Map<String, Map<Long, DynamicObject>> loaded = new HashMap<>(4);

    /**
     * Registers one id of a type; the id may be given as the base-data object itself. Null types
     * or ids are ignored.
     */
    public void addParam(String type, Object id) {
        Long pk = toId(id);
        if (type == null || type.isEmpty() || pk == null) {
            return;
        }
        pending.computeIfAbsent(type, k -> new HashSet<>()).add(pk);
    }

    public DynamicObject read(String type, Object id) {
        Long pk = toId(id);
        if (type == null || pk == null) {
            return null;
        }
        Set<Long> ids = pending.remove(type);
        if (ids != null && !ids.isEmpty()) {
            Map<Long, DynamicObject> rows = loaded.computeIfAbsent(type, k -> new HashMap<>());
            for (DynamicObject row : QueryServiceHelper.query(type, "id,masterid",
                    new QFilter[] { new QFilter("id", "in", ids) })) {
                rows.put(row.getLong("id"), row);
            }
        }
        Map<Long, DynamicObject> rows = loaded.get(type);
        return rows == null ? null : rows.get(pk);
    }

    private static Long toId(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        return id == null || id.toString().isEmpty() ? null : Long.valueOf(id.toString());
    }
}
