/* Stand-in for the ERP platform: a list of objects of one type, such as the rows of an entry. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> items) {
        this(type, parent);
        addAll(items);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
        for (DynamicObject o : this) {
            o.setParent(parent);
        }
    }

    public DynamicObject addNew() {
        DynamicObject o = new DynamicObject(type);
        add(o);
        return o;
    }

    @Override
    public boolean add(DynamicObject o) {
        if (type == null && o != null) {
            type = o.getDynamicObjectType();
        }
        if (o != null && parent != null) {
            o.setParent(parent);
        }
        return super.add(o);
    }

    @Override
    public void add(int index, DynamicObject o) {
        if (o != null && parent != null) {
            o.setParent(parent);
        }
        super.add(index, o);
    }
}
