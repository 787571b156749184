/* Stand-in for the ERP platform: loads whole objects from the run's store; callers get copies, written back by save. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Meta;
import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.type(entity));
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return load(entity, select, filters, null, -1);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        return load(entity, select, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : Query.ids(entity, filters)) {
            found.add(Store.get(entity, pk));
        }
        if (orderBy != null && !orderBy.trim().isEmpty() || top >= 0) {
            found.clear();
            for (DynamicObject row : Query.query(entity, "id", filters, orderBy, top)) {
                DynamicObject o = Store.get(entity, row.get("id"));
                if (!found.contains(o)) {
                    found.add(o);
                }
            }
        }
        return Store.copies(found).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] loadWithPermAndBdCtrl(String entity, String select, QFilter[] filters, String orderBy,
            int start, int limit, String appId, Map<String, Object> customParam) {
        DynamicObject[] all = load(entity, select, filters, orderBy, -1);
        List<DynamicObject> page = new ArrayList<>();
        for (int i = start; i < all.length && (limit <= 0 || page.size() < limit); i++) {
            page.add(all[i]);
        }
        return page.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject o = Store.get(entity, pk);
            if (o != null) {
                out.put(o.getPkValue(), Store.copy(o));
            }
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName());
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(Query.ids(entity, filters).toArray(), entity);
    }

    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        return loadFromCache(type.getName(), filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters, String orderBy) {
        return loadFromCache(entity, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject o = Store.get(entity, pk);
        return o == null ? null : Store.copy(o);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        DynamicObject[] all = load(entity, select, filters);
        return all.length == 0 ? null : all[0];
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String select) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        return loadSingle(entity, select, filters);
    }

    /** Fills each object's references with the stored objects they point at. */
    public static void loadRefence(Object[] objs, kd.bos.dataentity.metadata.IDataEntityType type) {
        for (Object o : objs) {
            DynamicObject obj = (DynamicObject) o;
            for (Map.Entry<String, Object> e : new ArrayList<>(obj.values().entrySet())) {
                if (e.getValue() instanceof DynamicObject) {
                    DynamicObject ref = (DynamicObject) e.getValue();
                    DynamicObject stored = Store.get(ref.getDynamicObjectType().getName(), ref.getPkValue());
                    if (stored != null) {
                        obj.set(e.getKey(), stored);
                    }
                }
            }
        }
    }
}
