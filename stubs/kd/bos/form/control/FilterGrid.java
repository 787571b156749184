/* Stand-in for the ERP platform: a filter grid: the rows of a filter condition a user builds on the fields of one
 * entity, and the listeners told before the lookup list of a field in a row opens. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Meta;
import host.Query;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.orm.query.QFilter;

public class FilterGrid extends Control {
    private final FilterGridState state = new FilterGridState();
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();
    private String entityNumber;

    /** What the grid holds now: its condition. */
    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        getStates().put("entityNumber", entityNumber);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setFilterFieldKeys(List<String> keys) {
        getStates().put("filterFieldKeys", keys);
    }

    /** Shows the given condition: its rows become the grid's rows. */
    public void SetValue(FilterCondition condition) {
        List<kd.bos.entity.filter.SimpleFilterRow> rows = condition == null ? new ArrayList<>() : new ArrayList<>(condition.getFilterRow());
        state.filterCondition.getFilterRow().clear();
        state.filterCondition.getFilterRow().addAll(rows);
        getStates().put("filter", state.filterCondition.getFilterRow());
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** Host side: the user opens the lookup list of a field in a row of the grid (a path such as "asstact.name"): the
     *  base data its first part refers to in the grid's entity. The listeners are told first; the state "f7" then holds
     *  the listed entity and the ids of the stored objects the list shows under their filters. */
    public void fireBeforeF7Select(String fieldName) {
        String first = fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
        Object p = Meta.type(entityNumber).findProperty(first);
        String entity = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : first;
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
        for (BeforeFilterF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(e);
        }
        Map<String, Object> f7 = new LinkedHashMap<>();
        f7.put("entity", entity);
        f7.put("ids", Query.ids(entity, e.getQfilters().toArray(new QFilter[0])));
        getStates().put("f7", f7);
    }
}
