/* Stand-in for the ERP platform: the working data model of a form: values on the head or on entry rows; setValue
 * converts the value to the field's kind and, outside beginInit/endInit, tells the listeners (the form's plug-ins). */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import host.Convert;
import host.Meta;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;

public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private final DynamicObject data;
    private final List<Consumer<PropertyChangedArgs>> listeners = new ArrayList<>();
    /** entry -> its current row, the one the user last edited or clicked (row 0 until then) */
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    protected AbstractFormDataModel(MainEntityType type, DynamicObject data) {
        this.type = type;
        this.data = data;
    }

    /** Host side: the user's edit or click on a row of an entry makes it the entry's current row. */
    public void setEntryCurrentRowIndex(String entry, int row) {
        if (entry != null && row >= 0) {
            currentRows.put(entry, row);
        }
    }

    /** Host side: who hears propertyChanged. */
    public void addPropertyChangedListener(Consumer<PropertyChangedArgs> listener) {
        listeners.add(listener);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // includeEntry is ignored and the whole object is returned either way, unlike the
        // platform, where true also loads entry rows that are not yet loaded, as with paged
        // entries.
        return data;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int row) {
        DynamicObject holder = holder(name, row);
        return holder == null ? null : holder.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        DynamicObject holder = holder(name, row);
        if (holder == null) {
            throw new IndexOutOfBoundsException("no row " + row + " for field " + name);
        }
        Object newValue = convert(holder.getDynamicObjectType().getProperty(name), value);
        Object oldValue = holder.get(name);
        holder.set(name, newValue);
        if (Convert.same(oldValue, newValue)) {
            return;
        }
        dataChanged = true;
        if (initDepth == 0) {
            int at = holder == data ? -1 : row < 0 ? currentRows.getOrDefault(Meta.entryOf(type, name), 0) : row;
            PropertyChangedArgs e = new PropertyChangedArgs(holder.getDynamicObjectType().getProperty(name),
                new ChangeData[] {new ChangeData(holder, at, oldValue, newValue)});
            for (Consumer<PropertyChangedArgs> l : new ArrayList<>(listeners)) {
                l.accept(e);
            }
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public void deleteEntryData(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        currentRows.remove(entry);
        if (!rows.isEmpty()) {
            rows.clear();
            dataChanged = true;
            data.getDataEntityState().setRemovedItems(true);
        }
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        DynamicObjectCollection all = getEntryEntity(entry);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < all.size() && (i == sorted.length - 1 || sorted[i] != sorted[i + 1])) {
                all.remove(sorted[i]);
                dataChanged = true;
            }
        }
        currentRows.computeIfPresent(entry, (k, r) -> all.isEmpty() ? null : Math.min(r, all.size() - 1));
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] at = new int[values.getRows().size()];
        for (int i = 0; i < at.length; i++) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            Object[] vs = values.getRows().get(i);
            for (int f = 0; f < values.getFields().size() && f < vs.length; f++) {
                String field = values.getFields().get(f);
                row.set(field, convert(row.getDynamicObjectType().getProperty(field), vs[f]));
            }
            rows.add(row);
            at[i] = rows.size() - 1;
        }
        if (at.length > 0) {
            dataChanged = true;
        }
        return at;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    /** The head, or the entry row (the entry's current row when none is given) of the entry that holds the field. */
    private DynamicObject holder(String name, int row) {
        String entry = data.containsProperty(name) ? null : Meta.entryOf(type, name);
        if (entry == null) {
            return data;
        }
        return getEntryRowEntity(entry, row < 0 ? currentRows.getOrDefault(entry, 0) : row);
    }

    /** A value in the field's kind; a reference given by id becomes the stored object. */
    private static Object convert(DynamicProperty p, Object v) {
        if (p == null || v == null) {
            return v;
        }
        if (p instanceof BasedataProp) {
            if (v instanceof DynamicObject || Store.isEmptyPk(v)) {
                return Store.isEmptyPk(v) ? null : v;
            }
            String entity = ((BasedataProp) p).getBaseEntityId();
            DynamicObject stored = Store.get(entity, v);
            return stored != null ? Store.copy(stored) : new DynamicObject(Meta.type(entity), Store.key(v));
        }
        Class<?> c = p.getPropertyType();
        if (c == BigDecimal.class) {
            return Convert.toDecimal(v);
        }
        if (c == Long.class) {
            return Convert.toLong(v);
        }
        if (c == Integer.class) {
            return Convert.toInt(v);
        }
        if (c == Boolean.class) {
            return Convert.toBool(v);
        }
        if (c == Date.class) {
            return Convert.toDate(v);
        }
        if (c == ILocaleString.class && !(v instanceof ILocaleString)) {
            return new LocaleString(Convert.toStr(v));
        }
        if (c == String.class) {
            return Convert.toStr(v);
        }
        return v;
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        rows.add(new DynamicObject(rows.getDynamicObjectType()));
        dataChanged = true;
        return rows.size() - 1;
    }
}
