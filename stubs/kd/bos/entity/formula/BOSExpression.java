/* Stand-in for the ERP platform: a formula with the variables it reads. */
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.Set;

import host.algo.Formula;
import kd.bos.formula.excel.Expr;

public class BOSExpression {
    private final String text;

    public BOSExpression(String text) {
        this.text = text;
    }

    public Expr getExpr() {
        return new Expr(text);
    }

    public Set<String> getVars() {
        return new LinkedHashSet<>(Formula.variables(text));
    }
}
