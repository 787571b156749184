/* Stand-in for the ERP platform: the edit control of a base-data field; before its lookup list opens it tells its
 * listeners, which may filter the list. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Query;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** Host side: the user opens the lookup list (on an entry row, or -1 on the head) that the field's settings open with
     *  the given custom params (JSON whole numbers as ids: longs). The state "f7" then holds the listed entity, the ids of
     *  the stored objects the list shows under all filters, and the list's custom params. */
    @SuppressWarnings("unchecked")
    public void fireBeforeF7Select(int row, Map<String, Object> listParams) {
        IDataEntityProperty p = getView().getModel().getDataEntityType().findProperty(key);
        if (p instanceof EntryProp) {
            // a multi-select base-data field: its rows hold the chosen objects under fbasedataid
            p = ((EntryProp) p)._collectionItemPropertyType.getProperty("fbasedataid");
        }
        String entity = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : key;
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(entity);
        if (listParams != null) {
            list.getCustomParams().putAll((Map<String, Object>) longs(listParams));
        }
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, p, row, list);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(e);
        }
        ListFilterParameter lf = list.getListFilterParameter();
        List<QFilter> filters = new ArrayList<>(e.getCustomQFilters());
        filters.add(lf.getFilter());
        filters.addAll(lf.getQFilters());
        Map<String, Object> f7 = new LinkedHashMap<>();
        f7.put("entity", entity);
        f7.put("ids", Query.ids(entity, filters.toArray(new QFilter[0])));
        f7.put("customParams", list.getCustomParams());
        getStates().put("f7", f7);
    }

    @SuppressWarnings("unchecked")
    private static Object longs(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<String, Object>) v).forEach((k, x) -> m.put(k, longs(x)));
            return m;
        }
        return v instanceof Integer ? Long.valueOf((Integer) v) : v;
    }
}
