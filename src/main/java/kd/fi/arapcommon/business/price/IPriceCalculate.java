/*
 * The one step every price calculator offers: calculate() works the calculator's inputs into its
 * outputs in place, so a caller constructs the calculator, calls calculate() and then reads the
 * results from the calculator's getters.
 */
package kd.fi.arapcommon.business.price;

public interface IPriceCalculate {

	/**
	 * Computes the outputs from the inputs the calculator already holds.
	 */
	void calculate();
}
