/* Stand-in for the ERP platform: loads whole objects from the run's store; callers get copies, written back by save. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Meta;
import host.Query;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.orm.query.QFilter;

/**
 * Serves each load from the run's store and returns copies, so changes to a loaded object reach
 * the store only through a save. Several overloads take a select list or an order that this stub
 * drops, and then give whole stored objects or the order the store query gives.
 */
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

    /**
     * select is not read here, so every object comes back with all its stored fields, unlike the
     * platform, which loads only the selected fields and the id.
     */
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

    /** Loads as the user may see: only rows of organisations where the user holds the view permission of the entity
     *  (settings.permissions; an entity without a main org needs any grant), with customParam bdCtrl_useOrgIds only base
     *  data whose use org (else create org) is one of those, and each object holding only the selected fields (and id;
     *  "entry.field" or a bare entry field brings its entry with those fields; "*" or none: all). */
    public static DynamicObject[] loadWithPermAndBdCtrl(String entity, String select, QFilter[] filters, String orderBy,
            int start, int limit, String appId, Map<String, Object> customParam) {
        DynamicObject[] all = load(entity, select, filters, orderBy, -1);
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entity, VIEW);
        Object useOrgs = customParam == null ? null : customParam.get("bdCtrl_useOrgIds");
        List<DynamicObject> page = new ArrayList<>();
        int skipped = 0;
        for (DynamicObject o : all) {
            if (limit > 0 && page.size() >= limit) {
                break;
            }
            if (!mayView(o, perm) || useOrgs instanceof java.util.Collection && !usable(o, (java.util.Collection<?>) useOrgs)) {
                continue;
            }
            if (skipped++ >= start) {
                page.add(selected(o, select));
            }
        }
        return page.toArray(new DynamicObject[0]);
    }

    /** The permission item of viewing an entity's data. */
    private static final String VIEW = "47150e89000000ac";

    private static boolean mayView(DynamicObject o, HasPermOrgResult perm) {
        if (perm.hasAllOrgPerm()) {
            return true;
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof MainOrgProp) {
                return perm.getHasPermOrgs().contains(Store.key(o.get(p.getName())));
            }
        }
        return !perm.getHasPermOrgs().isEmpty();
    }

    private static boolean usable(DynamicObject o, java.util.Collection<?> orgIds) {
        String field = o.containsProperty("useorg") ? "useorg" : o.containsProperty("createorg") ? "createorg" : null;
        if (field == null) {
            return true;
        }
        for (Object id : orgIds) {
            if (java.util.Objects.equals(Store.key(id), Store.key(o.get(field)))) {
                return true;
            }
        }
        return false;
    }

    /** The object with only the selected fields, on a type of only those. */
    private static DynamicObject selected(DynamicObject o, String select) {
        if (select == null || select.trim().isEmpty() || "*".equals(select.trim())) {
            return o;
        }
        Map<String, List<String>> fields = new LinkedHashMap<>();
        fields.put("id", new ArrayList<>());
        for (String f : select.split(",")) {
            String[] segs = f.trim().split("\\.");
            String entry = Meta.entryOf(o.getDynamicObjectType(), segs[0]);
            if (entry == null) {
                fields.putIfAbsent(segs[0], new ArrayList<>());
            } else {
                fields.computeIfAbsent(entry, e -> new ArrayList<>()).add(entry.equals(segs[0]) ? (segs.length > 1 ? segs[1] : "*") : segs[0]);
            }
        }
        DynamicObjectType type = new DynamicObjectType(o.getDynamicObjectType().getName());
        DynamicObject out = new DynamicObject(type);
        for (Map.Entry<String, List<String>> f : fields.entrySet()) {
            DynamicProperty p = o.getDynamicObjectType().getProperty(f.getKey());
            if (p instanceof EntryProp) {
                EntryProp e = new EntryProp(p.getName());
                DynamicObjectType item = null;
                DynamicObjectCollection rows = null;
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    DynamicObject r = selected(row, f.getValue().contains("*") ? null : String.join(",", f.getValue()));
                    if (item == null) {
                        item = r.getDynamicObjectType();
                        e.setItemType(item);
                        rows = new DynamicObjectCollection(item, out);
                    }
                    rows.add(r);
                }
                if (item == null) {
                    e.setItemType(new DynamicObjectType(p.getName()));
                    rows = new DynamicObjectCollection(e.getDynamicCollectionItemPropertyType(), out);
                }
                type.getProperties().add(e);
                out.values().put(p.getName(), rows);
            } else if (p != null) {
                type.getProperties().add(p);
                out.values().put(p.getName(), o.get(p.getName()));
            }
        }
        return out;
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

    /**
     * select is ignored here and each object holds all its fields, where the platform fills only
     * the selected ones.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    /**
     * select and orderBy are both ignored here: the map keeps the order Query.ids gives, where the
     * platform would sort by orderBy.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters, String orderBy) {
        return loadFromCache(entity, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject o = Store.get(entity, pk);
        return o == null ? null : Store.copy(o);
    }

    /**
     * select is ignored here, so the whole stored object comes back, where the platform loads only
     * the selected fields.
     */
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

    /**
     * As in loadSingle, select is dropped and the whole stored object is copied.
     */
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
