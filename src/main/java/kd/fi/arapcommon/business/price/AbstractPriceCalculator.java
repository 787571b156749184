/*
 * Common state of the line price calculators. The subclasses' constructors fill the input fields
 * (quantity, a price or total, the tax rate as a fraction, the discount mode and rate, the
 * adjustment and the currency precision) and calculate() overwrites the output fields (prices,
 * discount amount, amount, tax and price-tax total). Every amount starts at zero, so a field that
 * a constructor does not set takes part in the arithmetic as zero.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

public abstract class AbstractPriceCalculator implements IPriceCalculate {

	protected static final BigDecimal ONE = BigDecimal.ONE;
	protected static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

	/**
	 * True when the line is entered with tax-inclusive figures (tax unit price or price-tax
	 * total); the local-currency conversion then converts the total and derives the amount from it.
	 */
	protected boolean isTax = false;

	protected BigDecimal quantity = BigDecimal.ZERO; // 数量
	protected BigDecimal unitprice = BigDecimal.ZERO; // 单价
	protected BigDecimal taxunitprice = BigDecimal.ZERO; // 含税单价
	protected BigDecimal actunitprice = BigDecimal.ZERO; // 实际单价
	protected BigDecimal acttaxunitprice = BigDecimal.ZERO; // 实际含税单价
	protected BigDecimal taxrate = BigDecimal.ZERO; // 税率
	protected String discountmode; // 折扣方式: PERCENT, PERUNIT, TOTAL, NULL
	protected BigDecimal discountrate = BigDecimal.ZERO; // 单位折扣(率)
	protected BigDecimal discountamount = BigDecimal.ZERO; // 折扣额
	protected BigDecimal amount = BigDecimal.ZERO; // 金额
	protected BigDecimal tax = BigDecimal.ZERO; // 税额
	protected BigDecimal pricetaxtotal = BigDecimal.ZERO; // 价税合计
	protected BigDecimal adjustamt = BigDecimal.ZERO; // 整单调整额
	protected int currencyPrecision = 2; // 币别金额精度

	public BigDecimal getAmount() {
		return amount;
	}

	public BigDecimal getTax() {
		return tax;
	}

	public BigDecimal getPricetaxtotal() {
		return pricetaxtotal;
	}
}
