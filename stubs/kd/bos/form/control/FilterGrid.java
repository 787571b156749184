/* Stand-in for the ERP platform: a filter grid on a form: the entity it filters and the condition the user builds in
 * it. Its state holds the live condition; the run prints the entity ("entityNumber") and the condition's rows ("filter"). */
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private final FilterGridState state = new FilterGridState();

    public FilterGridState getFilterGridState() {
        return state;
    }

    public void setEntityNumber(String entityNumber) {
        getStates().put("entityNumber", entityNumber);
    }

    public void SetValue(FilterCondition condition) {
        state.condition = condition;
        getStates().put("filter", condition.getFilterRow());
    }

    /** The grid's state: its condition as it stands. */
    public static class FilterGridState {
        private FilterCondition condition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
