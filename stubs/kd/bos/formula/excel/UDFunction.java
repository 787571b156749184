/* Stand-in for the ERP platform: a user-defined function a formula may call. */
package kd.bos.formula.excel;

public interface UDFunction {
}
