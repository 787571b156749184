/* Stand-in for the ERP platform: the formula engine: the expression language of the host's data sets (comparisons,
 * and/or/not, arithmetic, in, is null, case), evaluated over named values. This host has no user-defined functions. */
package kd.bos.formula;

import java.util.Map;

import host.algo.Formula;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.UDFunction;

public class FormulaEngine {

    public static Expr parseFormula(String formula) {
        Formula.variables(formula);
        return new Expr(formula);
    }

    public static String[] extractVariables(String formula) {
        return Formula.variables(formula).toArray(new String[0]);
    }

    public static Object execExcelFormula(Expr expr, Map<String, Object> values, UDFunction[] functions) {
        return Formula.eval(expr.toString(), values);
    }
}
