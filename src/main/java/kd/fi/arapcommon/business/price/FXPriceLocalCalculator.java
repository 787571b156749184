/*
 * Local-currency conversion for a line whose foreign-currency figures were fine-tuned by hand. It
 * runs an FxCalculator, which rebalances amount, tax and price-tax total around the edited figure,
 * and converts the result with the rate, quotation and precision rules of PriceLocalCalculator.
 * With a fixed price-tax total the local total is converted and the local amount is the
 * remainder; otherwise the local total is built from the converted amount and tax.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

public class FXPriceLocalCalculator extends PriceLocalCalculator {

	public FXPriceLocalCalculator(FxCalculator fxCalculator, BigDecimal exchangeRate, int localCurrencyPrecision,
			String quotation) {
		super(fxCalculator, exchangeRate, localCurrencyPrecision, quotation);
	}
}
