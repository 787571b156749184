/* Stand-in for the ERP platform: a filter grid: the rows of a filter condition a user builds on the fields of one
 * entity, and the listeners told before the lookup list of a field in a row opens. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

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
}
