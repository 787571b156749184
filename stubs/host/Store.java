/* Stand-in for the ERP platform: the one in-memory store of a run, entity name -> primary key -> object. */
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> DATA = new LinkedHashMap<>();
    /** Per open transaction, innermost first: what each write replaced, to undo on rollback. */
    private static final java.util.Deque<List<Object[]>> UNDO = new java.util.ArrayDeque<>();

    private Store() {
    }

    public static void reset() {
        DATA.clear();
        UNDO.clear();
    }

    /** Starts recording writes for a transaction. */
    public static void begin() {
        UNDO.push(new ArrayList<>());
    }

    /** Ends the innermost transaction; a rollback puts back what its writes replaced. */
    public static void end(boolean rollback) {
        List<Object[]> undo = UNDO.pop();
        for (int i = undo.size() - 1; rollback && i >= 0; i--) {
            Object[] u = undo.get(i);
            if (u[2] == null) {
                table((String) u[0]).remove(u[1]);
            } else {
                table((String) u[0]).put(u[1], (DynamicObject) u[2]);
            }
        }
    }

    private static void record(String entity, Object key) {
        if (!UNDO.isEmpty()) {
            UNDO.peek().add(new Object[] {entity, key, table(entity).get(key)});
        }
    }

    public static Object key(Object pk) {
        pk = Convert.scalar(pk);
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) pk);
        }
        return pk;
    }

    public static Map<String, Map<Object, DynamicObject>> all() {
        return DATA;
    }

    public static Map<Object, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }

    public static Collection<DynamicObject> rows(String entity) {
        Map<Object, DynamicObject> t = DATA.get(entity);
        return t == null ? new ArrayList<>() : t.values();
    }

    /** The stored object itself (callers that hand it out copy it first). */
    public static DynamicObject get(String entity, Object pk) {
        Map<Object, DynamicObject> t = DATA.get(entity);
        return t == null ? null : t.get(key(pk));
    }

    public static void put(DynamicObject o) {
        String entity = o.getDataEntityType().getName();
        record(entity, key(o.getPkValue()));
        table(entity).put(key(o.getPkValue()), o);
    }

    /** Writes objects to the store: new ones (and new entry rows) get ids; the store keeps copies. */
    public static void save(DynamicObject... objs) {
        for (DynamicObject o : objs) {
            assignIds(o);
            o.getDataEntityState().setFromDatabase(true);
            put(refsById(copy(o)));
        }
    }

    /** A reference written as the referenced object's id is kept as that stored object, as a load gives it back. */
    private static DynamicObject refsById(DynamicObject o) {
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            Object p = o.getDynamicObjectType().getProperty(e.getKey());
            if (p instanceof kd.bos.entity.property.BasedataProp && e.getValue() instanceof Number
                    && get(((kd.bos.entity.property.BasedataProp) p).getBaseEntityId(), e.getValue()) != null) {
                e.setValue(get(((kd.bos.entity.property.BasedataProp) p).getBaseEntityId(), e.getValue()));
            } else if (e.getValue() instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) e.getValue()).forEach(Store::refsById);
            }
        }
        return o;
    }

    private static void assignIds(DynamicObject o) {
        if (o.getDataEntityType().getProperty("id") == null || isEmptyPk(o.getPkValue())) {
            o.setPkValue(Ids.next());
        }
        for (Object v : new ArrayList<>(o.values().values())) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    public static boolean isEmptyPk(Object pk) {
        pk = Convert.scalar(pk);
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }

    public static boolean delete(String entity, Object pk) {
        if (get(entity, pk) == null) {
            return false;
        }
        record(entity, key(pk));
        return table(entity).remove(key(pk)) != null;
    }

    /** A deep copy of an object's own values and entries; referenced objects are shared. */
    public static DynamicObject copy(DynamicObject o) {
        DynamicObject c = new DynamicObject(o.getDynamicObjectType());
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectType t = src.getDynamicObjectType();
                DynamicObjectCollection rows = new DynamicObjectCollection(t, c);
                for (DynamicObject row : src) {
                    rows.add(copy(row));
                }
                v = rows;
            }
            c.values().put(e.getKey(), v);
        }
        c.getDataEntityState().setFromDatabase(o.getDataEntityState().getFromDatabase());
        return c;
    }

    public static List<DynamicObject> copies(Collection<DynamicObject> objs) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : objs) {
            list.add(copy(o));
        }
        return list;
    }
}
