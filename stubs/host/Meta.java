/* Stand-in for the ERP platform: the entity types of a run, declared by the scenario or grown from the data put in. */
package host;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public final class Meta {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, String> APPS = new HashMap<>();

    private Meta() {
    }

    public static void reset() {
        TYPES.clear();
        APPS.clear();
    }

    public static boolean known(String entity) {
        return TYPES.containsKey(entity);
    }

    /** The type of an entity; an entity that nothing declared yet starts with an id only. */
    public static MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity, n -> idOnly(new BillEntityType(n)));
    }

    public static void setApp(String entity, String appId) {
        APPS.put(entity, appId);
    }

    public static String appOf(String entity) {
        return APPS.get(entity);
    }

    private static <T extends DynamicObjectType> T idOnly(T t) {
        DynamicSimpleProperty id = new DynamicSimpleProperty("id", Long.class) {
            @Override
            public Object defaultValue(DynamicObject owner) {
                return 0L;
            }
        };
        t.addProperty(id);
        return t;
    }

    /** Declares fields: kind words text, mltext, decimal, long, int, boolean, date, combo (unset, a text reads "", a number 0,
     *  a boolean false),
     *  ref:ENTITY, org:ENTITY, itemclass:ENTITY; a nested map declares an entry ("link:" before its name: a link entry). */
    public static void declare(DynamicObjectType t, Map<String, Object> fields) {
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            String name = f.getKey();
            if (f.getValue() instanceof Map) {
                boolean link = name.startsWith("link:");
                name = link ? name.substring(5) : name;
                DynamicObjectType item = t.getProperty(name) instanceof EntryProp
                    ? ((EntryProp) t.getProperty(name))._collectionItemPropertyType : entryType(t, name, link);
                @SuppressWarnings("unchecked")
                Map<String, Object> sub = (Map<String, Object>) f.getValue();
                declare(item, sub);
                continue;
            }
            if (t.getProperty(name) != null) {
                t.getProperties().remove(t.getProperty(name));
            }
            t.addProperty(propOfKind(name, String.valueOf(f.getValue())));
        }
    }

    private static DynamicProperty propOfKind(String name, String kind) {
        String ref = kind.contains(":") ? kind.substring(kind.indexOf(':') + 1) : null;
        switch (kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind) {
            case "text": return new TextProp(name, String.class);
            case "mltext": return new MuliLangTextProp(name, ILocaleString.class);
            case "decimal": return new DynamicSimpleProperty(name, BigDecimal.class, BigDecimal.ZERO);
            case "long": return new DynamicSimpleProperty(name, Long.class, 0L);
            case "int": return new DynamicSimpleProperty(name, Integer.class, 0);
            case "boolean": return new DynamicSimpleProperty(name, Boolean.class, false);
            case "date": return new DateTimeProp(name, Date.class);
            case "combo": return comboProp(name, ref);
            case "ref": return new BasedataProp(name, ref);
            case "org": return new MainOrgProp(name, ref);
            case "itemclass": return new ItemClassProp(name, ref);
            default: throw new IllegalArgumentException("unknown field kind " + kind + " of " + name);
        }
    }

    /** A combo field; "combo:a,b" declares its items (value and caption alike). */
    private static ComboProp comboProp(String name, String items) {
        ComboProp p = new ComboProp(name);
        if (items != null) {
            for (String item : items.split(",")) {
                p.getComboItems().add(new kd.bos.entity.ValueMapItem(item, new kd.bos.dataentity.entity.LocaleString(item)));
            }
        }
        return p;
    }

    public static DynamicObjectType entryType(DynamicObjectType t, String name) {
        return entryType(t, name, false);
    }

    private static DynamicObjectType entryType(DynamicObjectType t, String name, boolean link) {
        EntryProp p = link ? new LinkEntryProp(name) : new EntryProp(name);
        p.setItemType(idOnly(new EntityType(name)));
        t.addProperty(p);
        return p._collectionItemPropertyType;
    }

    /** Adds the property that a value set under a new name needs, its kind taken from the value. */
    public static void addProperty(DynamicObjectType t, String name, Object value) {
        DynamicProperty p;
        if (value instanceof DynamicObjectCollection) {
            EntryProp e = new EntryProp(name);
            DynamicObjectType item = ((DynamicObjectCollection) value).getDynamicObjectType();
            e.setItemType(item == null ? idOnly(new EntityType(name)) : item);
            p = e;
        } else if (value instanceof DynamicObject) {
            p = new BasedataProp(name, ((DynamicObject) value).getDynamicObjectType().getName());
        } else if (value instanceof ILocaleString) {
            p = new MuliLangTextProp(name, ILocaleString.class);
        } else if (value instanceof String) {
            p = new TextProp(name, String.class);
        } else if (value instanceof Date) {
            p = new DateTimeProp(name, Date.class);
        } else {
            p = new DynamicSimpleProperty(name, value == null ? Object.class : value.getClass());
        }
        t.addProperty(p);
    }

    /** The entry that a property path reaches into, or null when it stays on the head. */
    public static String entryOf(DynamicObjectType t, String path) {
        String first = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
        DynamicProperty p = t.getProperty(first);
        if (p instanceof EntryProp) {
            return p.getName();
        }
        if (p != null) {
            return null;
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty q : t.getProperties()) {
            if (q instanceof EntryProp && ((EntryProp) q)._collectionItemPropertyType.getProperty(first) != null) {
                return q.getName();
            }
        }
        return null;
    }

    /** Whether a property is the key an entity or entry starts with (see idOnly), not a field the data declared. */
    public static boolean isStartKey(Object property) {
        return property != null && property.getClass().isAnonymousClass() && property.getClass().getEnclosingClass() == Meta.class;
    }
}
