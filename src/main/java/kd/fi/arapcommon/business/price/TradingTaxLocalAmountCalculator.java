/*
 * Converts an original-currency net amount, tax and discount into local currency with one exchange
 * rate, rounding each result to the local-currency precision. A quotation of "1" divides by the
 * rate and any other value multiplies by it. The local price-tax total is then built by adding the
 * already rounded local amount and local tax, so the four local fields always add up exactly. The
 * constructor and the setters only store inputs, so calculate() must run before the local getters
 * return anything other than zero.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TradingTaxLocalAmountCalculator implements IPriceCalculate {

	//直接汇率（1外币=n本位币）
	public static final String EXCHANGE_RATE_MODE_DIRECT = "0";
	//间接汇率（1本位币=n外币）
	public static final String EXCHANGE_RATE_MODE_INDIRECT = "1";

	private BigDecimal exchangeRate = BigDecimal.ONE;
	private int localCurrencyPrecision = 2;
	/**
	 * Only "1" selects division in calculate(); every other string, including the default, means
	 * multiply.
	 */
	private String quotation = "0";

	private BigDecimal amount = BigDecimal.ZERO;  // 原币不含税
	private BigDecimal tax = BigDecimal.ZERO;  //原币税额
	private BigDecimal priceTaxTotal = BigDecimal.ZERO;  //原币含税额
	private BigDecimal discountAmount = BigDecimal.ZERO;  //原币折扣额

	private BigDecimal amountLocal = BigDecimal.ZERO;  // 本位币不含税
	private BigDecimal taxLocal = BigDecimal.ZERO;  //本位币税额
	private BigDecimal priceTaxTotalLocal = BigDecimal.ZERO;  //本位币含税额
	private BigDecimal discountAmountLocal = BigDecimal.ZERO;  //本位币折扣额

	public TradingTaxLocalAmountCalculator(BigDecimal amount, BigDecimal tax,
			 							   BigDecimal priceTaxTotal, BigDecimal discountAmount
			, BigDecimal exchangeRate, int localCurrencyPrecision, String quotation) {

		this.amount = amount != null ? amount : BigDecimal.ZERO;
		this.tax = tax != null ? tax : BigDecimal.ZERO;
		this.priceTaxTotal = priceTaxTotal != null ? priceTaxTotal : BigDecimal.ZERO;
		this.discountAmount = discountAmount != null ? discountAmount : BigDecimal.ZERO;

		// A null rate becomes ONE, so direct mode then copies the original amounts unchanged apart
		// from rounding.
		this.exchangeRate = exchangeRate != null ? exchangeRate : BigDecimal.ONE;
		this.localCurrencyPrecision = localCurrencyPrecision;
		this.quotation = quotation != null ? quotation : "0";
	}

	/**
	 * With amount 100 and rate 0.5, quotation "1" gives 200.00 and quotation "0" gives 50.00 at
	 * precision 2. In indirect mode a zero rate falls through to the multiply branch, which yields
	 * zero local amounts. priceTaxTotalLocal is always amountLocal + taxLocal after rounding,
	 * never a separately converted total.
	 */
	@Override
	public void calculate() {
		// 间接汇率：原币某字段 ÷ 汇率；否则：原币某字段 * 汇率
		if (EXCHANGE_RATE_MODE_INDIRECT.equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) != 0) {
			amountLocal = this.divideWithScale(amount, exchangeRate, localCurrencyPrecision);
			taxLocal = this.divideWithScale(tax, exchangeRate, localCurrencyPrecision);
			discountAmountLocal = this.divideWithScale(discountAmount, exchangeRate, localCurrencyPrecision);
		} else {
			amountLocal = this.multiplyWithScale(amount, exchangeRate, localCurrencyPrecision);
			taxLocal = this.multiplyWithScale(tax, exchangeRate, localCurrencyPrecision);
			discountAmountLocal = this.multiplyWithScale(discountAmount, exchangeRate, localCurrencyPrecision);
		}

		// 本位币需要基于四舍五入后的本位含税需要加
		priceTaxTotalLocal = amountLocal.add(taxLocal);

	}

	/**
	 * A null operand gives ZERO rather than an exception. Rounding is HALF_UP at the requested
	 * scale, so 33.335 × 1 at scale 2 becomes 33.34.
	 */
	private BigDecimal multiplyWithScale(BigDecimal value, BigDecimal multiplier, int scale) {
		if (value == null || multiplier == null) {
			return BigDecimal.ZERO;
		}
		return value.multiply(multiplier).setScale(scale, RoundingMode.HALF_UP);
	}

	private BigDecimal divideWithScale(BigDecimal dividend, BigDecimal divisor, int scale) {
		if (dividend == null) {
			return BigDecimal.ZERO;
		}
		// 除数为空或者为0时，返回原始值设置scale
		if (divisor == null || divisor.compareTo(BigDecimal.ZERO) == 0) {
			return dividend.setScale(scale, RoundingMode.HALF_UP);
		}
		// Passing a scale keeps non-terminating quotients from throwing; for example, 100 ÷ 3 at
		// scale 2 gives 33.33.
		return dividend.divide(divisor, scale, RoundingMode.HALF_UP);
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

	public BigDecimal getDiscountAmountLocal() {
		return discountAmountLocal;
	}

	public BigDecimal getExchangeRate() {
		return exchangeRate;
	}

	public int getLocalCurrencyPrecision() {
		return localCurrencyPrecision;
	}

	public String getQuotation() {
		return quotation;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public BigDecimal getTax() {
		return tax;
	}

	public BigDecimal getPriceTaxTotal() {
		return priceTaxTotal;
	}

	public BigDecimal getDiscountAmount() {
		return discountAmount;
	}

	/**
	 * Unlike the constructor, the setters store null as given. The scale helpers then turn a null
	 * amount into zero, while a null rate throws in indirect mode when calculate() calls
	 * compareTo.
	 */
	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public void setTax(BigDecimal tax) {
		this.tax = tax;
	}

	public void setPriceTaxTotal(BigDecimal priceTaxTotal) {
		this.priceTaxTotal = priceTaxTotal;
	}

	public void setDiscountAmount(BigDecimal discountAmount) {
		this.discountAmount = discountAmount;
	}

	public void setExchangeRate(BigDecimal exchangeRate) {
		this.exchangeRate = exchangeRate;
	}

	public void setLocalCurrencyPrecision(int localCurrencyPrecision) {
		this.localCurrencyPrecision = localCurrencyPrecision;
	}

	public void setQuotation(String quotation) {
		this.quotation = quotation;
	}
}
