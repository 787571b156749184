/* Stand-in for the ERP platform: turns a filter condition into a QFilter on an entity: each row becomes a filter on
 * its field with its operator (one value, or all values for in / not in), joined to the rows before by its logic. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean ignoreInvalid) {
        this(entityType, condition);
    }

    public void buildFilter(boolean isBuildScript) {
        qFilter = null;
        if (condition == null) {
            return;
        }
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
            List<Object> values = new ArrayList<>();
            for (FilterValue v : row.getValue()) {
                values.add(v.getValue());
            }
            Object value = cp.endsWith("in") ? values : values.isEmpty() ? null : values.get(0);
            QFilter f = new QFilter(row.getFieldName(), cp, value);
            if (qFilter == null) {
                qFilter = f;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                qFilter = qFilter.or(f);
            } else {
                qFilter = qFilter.and(f);
            }
        }
    }

    /** The built filter, or null for a condition without rows. */
    public QFilter getQFilter() {
        return qFilter;
    }

    public QFilter buildFilter() {
        buildFilter(false);
        return qFilter;
    }

    /** Two scripts: the rows as a formula over the fields, e.g. "amount > 100 and customer = 7". */
    public String[] buildFilterScript() {
        StringBuilder sb = new StringBuilder();
        for (SimpleFilterRow row : condition == null ? new ArrayList<SimpleFilterRow>() : condition.getFilterRow()) {
            if (sb.length() > 0) {
                sb.append("or".equalsIgnoreCase(row.getLogic()) ? " or " : " and ");
            }
            Object v = row.getValue().isEmpty() ? null : row.getValue().get(0).getValue();
            sb.append(row.getFieldName()).append(' ').append(row.getCompareType() == null ? "=" : row.getCompareType()).append(' ')
                .append(v instanceof String ? "'" + ((String) v).replace("'", "''") + "'" : String.valueOf(v));
        }
        // the second part describes the condition to the user: the same rows as text
        return new String[] {sb.length() == 0 ? "true" : sb.toString(), sb.toString()};
    }

    /** The time service date rows are built with; rows here hold their values as they are. */
    public void setTimeService(kd.bos.service.ITimeService timeService) {
    }

    /** The user service current-user rows are built with; rows here hold their values as they are. */
    public void setUserService(kd.bos.service.IUserService userService) {
    }
}
