/* Stand-in for the ERP platform: a filter grid: the rows of a filter condition a user builds on the fields of one
 * entity; before the lookup list of a field in a row opens it tells its listeners, which may filter the list. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.orm.query.QFilter;

public class FilterGrid extends Control {
    private final FilterGridState state = new FilterGridState();
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();
    private String entityNumber;
    private List<String> filterFieldKeys = new ArrayList<>();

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
        this.filterFieldKeys = keys;
        getStates().put("filterFieldKeys", keys);
    }

    /** Shows the given condition: its rows become the grid's rows. */
    public void SetValue(FilterCondition condition) {
        state.filterCondition.getFilterRow().clear();
        if (condition != null) {
            state.filterCondition.getFilterRow().addAll(condition.getFilterRow());
        }
        getStates().put("filter", state.filterCondition.getFilterRow());
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** Host side: the user adds rows to the grid's condition. */
    public void addFilterRows(List<SimpleFilterRow> rows) {
        state.filterCondition.getFilterRow().addAll(rows);
        getStates().put("filter", state.filterCondition.getFilterRow());
    }

    /** Host side: the user opens the lookup list of a field of the grid; the listeners' filters go into the state "f7". */
    public List<QFilter> fireBeforeF7Select(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
        for (BeforeFilterF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(e);
        }
        getStates().put("f7", e.getQfilters());
        return e.getQfilters();
    }
}
