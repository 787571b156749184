/* Stand-in for the ERP platform: a stored condition (as JSON): its filter condition, its expression text and its
 * description. */
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition extends CRFormula {
    private String expression;
    private String exprDesc;
    private FilterCondition filterCondition = new FilterCondition();

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    /** Checks that every row's field is a field of the entity (or of one of its entries); what is wrong goes to the result. */
    public void check(kd.bos.entity.MainEntityType type, Object options, CheckResult result) {
        for (kd.bos.entity.filter.SimpleFilterRow row : filterCondition.getFilterRow()) {
            String field = row.getFieldName() == null ? "" : row.getFieldName();
            String[] path = field.split("\\.");
            boolean known = type.findProperty(path[0]) != null;
            if (!known) {
                result.addMessage("field " + field + " is not a field of " + type.getName());
            }
        }
    }
}
