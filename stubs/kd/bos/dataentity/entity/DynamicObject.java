/* Stand-in for the ERP platform: a property bag of one entity type; entries are collections, references hold objects. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Convert;
import host.Meta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject extends DataEntityBase {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType("anonymous"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), ((DynamicProperty) p).defaultValue(this));
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        setPkValue(pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public Object get(String name) {
        if (name == null) {
            return null;
        }
        if (!values.containsKey(name)) {
            DynamicProperty p = type.getProperty(name);
            if (p != null) {
                values.put(p.getName(), p.defaultValue(this));
                return values.get(p.getName());
            }
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object head = get(name.substring(0, dot));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
            }
            return null;
        }
        return values.get(name);
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(IDataEntityProperty prop) {
        return get(prop.getName());
    }

    public void set(String name, Object value) {
        if (type.getProperty(name) == null) {
            Meta.addProperty(type, name, value);
        }
        values.put(name, value);
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    public void set(IDataEntityProperty prop, Object value) {
        set(prop.getName(), value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    public String getString(String name) {
        Object v = get(name);
        // a reference reads as the text of its key
        return Convert.toStr(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
    }

    public long getLong(String name) {
        Long v = Convert.toLong(get(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        Integer v = Convert.toInt(get(name));
        return v == null ? 0 : v;
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Convert.toDecimal(get(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public boolean getBoolean(String name) {
        Boolean v = Convert.toBool(get(name));
        return v != null && v;
    }

    public Date getDate(String name) {
        return Convert.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicObjectCollection c = new DynamicObjectCollection(Meta.entryType(type, name), this);
            values.put(name, c);
            return c;
        }
        return (DynamicObjectCollection) v;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(Convert.toStr(v));
    }

    public int getInt(int index) {
        Integer v = Convert.toInt(get(index));
        return v == null ? 0 : v;
    }

    public long getLong(int index) {
        Long v = Convert.toLong(get(index));
        return v == null ? 0L : v;
    }

    public String getString(int index) {
        return Convert.toStr(get(index));
    }

    public BigDecimal getBigDecimal(int index) {
        BigDecimal v = Convert.toDecimal(get(index));
        return v == null ? BigDecimal.ZERO : v;
    }

    /** The raw values, for the host's own use (copying, printing). */
    public Map<String, Object> values() {
        return values;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
