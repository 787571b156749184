/*
 * Runs a line price calculator and converts its results into local currency with one exchange
 * rate, rounding each converted figure HALF_UP to the local-currency precision. A quotation of "1"
 * (indirect rate) divides by a non-zero rate and any other value multiplies by it, as in
 * TradingTaxLocalAmountCalculator. For tax-inclusive lines the total and the tax are converted and
 * the local amount is the remainder; otherwise the amount and the tax are converted and the local
 * total is their sum plus the converted adjustment, so the local figures always add up exactly.
 * The original-currency results are copied from the wrapped calculator and read through the
 * inherited getters.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PriceLocalCalculator extends AbstractPriceCalculator {

	// 间接汇率（1本位币=n外币）
	private static final String EXCHANGE_RATE_MODE_INDIRECT = "1";

	private final AbstractPriceCalculator calculator;
	private final BigDecimal exchangeRate;
	private final int localCurrencyPrecision;
	private final String quotation;

	private BigDecimal amountLocal = BigDecimal.ZERO; // 本位币金额
	private BigDecimal taxLocal = BigDecimal.ZERO; // 本位币税额
	private BigDecimal priceTaxTotalLocal = BigDecimal.ZERO; // 本位币价税合计

	public PriceLocalCalculator(AbstractPriceCalculator calculator, BigDecimal exchangeRate,
			int localCurrencyPrecision, String quotation) {
		this.calculator = calculator;
		// A missing rate counts as 1, so the local figures equal the original ones after rounding.
		this.exchangeRate = exchangeRate != null ? exchangeRate : BigDecimal.ONE;
		this.localCurrencyPrecision = localCurrencyPrecision;
		this.quotation = quotation != null ? quotation : "0";
	}

	/**
	 * Calculates the wrapped calculator first, so it may be passed in uncalculated. Example at
	 * rate 7 and precision 2 for a tax-inclusive line with total 113 and tax 13: total 791.00, tax
	 * 91.00, amount 700.00.
	 */
	@Override
	public void calculate() {
		calculator.calculate();
		copyFrom(calculator);

		BigDecimal adjustLocal = toLocal(adjustamt);
		taxLocal = toLocal(tax);
		if (isTax) {
			// 含税：本位币价税合计按汇率折算，本位币金额 = 本位币价税合计 - 本位币税额 - 本位币调整金额
			priceTaxTotalLocal = toLocal(pricetaxtotal);
			amountLocal = priceTaxTotalLocal.subtract(taxLocal).subtract(adjustLocal);
		} else {
			// 不含税：本位币金额按汇率折算，本位币价税合计 = 本位币金额 + 本位币税额 + 本位币调整金额
			amountLocal = toLocal(amount);
			priceTaxTotalLocal = amountLocal.add(taxLocal).add(adjustLocal);
		}
	}

	private void copyFrom(AbstractPriceCalculator source) {
		this.isTax = source.isTax;
		this.quantity = source.quantity;
		this.unitprice = source.unitprice;
		this.taxunitprice = source.taxunitprice;
		this.actunitprice = source.actunitprice;
		this.acttaxunitprice = source.acttaxunitprice;
		this.taxrate = source.taxrate;
		this.discountmode = source.discountmode;
		this.discountrate = source.discountrate;
		this.discountamount = source.discountamount;
		this.amount = zeroIfNull(source.amount);
		this.tax = zeroIfNull(source.tax);
		this.pricetaxtotal = zeroIfNull(source.pricetaxtotal);
		this.adjustamt = zeroIfNull(source.adjustamt);
		this.currencyPrecision = source.currencyPrecision;
	}

	private static BigDecimal zeroIfNull(BigDecimal value) {
		return value != null ? value : BigDecimal.ZERO;
	}

	/**
	 * 间接汇率：原币 ÷ 汇率；否则：原币 × 汇率。A zero rate in indirect mode falls through to the
	 * multiplication, which yields zero.
	 */
	private BigDecimal toLocal(BigDecimal value) {
		if (EXCHANGE_RATE_MODE_INDIRECT.equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) != 0) {
			return value.divide(exchangeRate, localCurrencyPrecision, RoundingMode.HALF_UP);
		}
		return value.multiply(exchangeRate).setScale(localCurrencyPrecision, RoundingMode.HALF_UP);
	}

	public BigDecimal getAmountLocal() {
		return amountLocal;
	}

	public BigDecimal getTaxLocal() {
		return taxLocal;
	}

	public BigDecimal getPriceTaxTotalLocal() {
		return priceTaxTotalLocal;
	}
}
