/* Stand-in for the ERP platform: a function the platform registers for formulas. */
package kd.bos.entity.function;

import kd.bos.formula.excel.UDFunction;

public abstract class BOSUDFunction implements UDFunction {
}
