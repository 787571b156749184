/*
 * Rebalances one line after the user fine-tunes a foreign-currency figure by hand: the tax, the
 * amount, the price-tax total or the adjustment. The edited figure is kept and one other figure
 * absorbs the change so that amount + tax + adjustment always equals the price-tax total. When the
 * bill is in foreign-amount entry mode with a fixed price-tax total, an edited tax or amount moves
 * the other of the two; otherwise the total follows amount and tax. An edited total always keeps
 * the tax and moves the amount. No rounding is done: the figures arrive at currency precision.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

public class FxCalculator extends AbstractPriceCalculator {

	private final boolean isTaxChange; // 税额变动
	private final boolean isAmountChange; // 金额变动
	private final boolean isPriceTaxTotalChange; // 价税合计变动
	private final boolean isAdjustAmtChange; // 调整金额变动
	/**
	 * Foreign-amount entry with the price-tax total held fixed (isfx and isfxpricetaxtotal both
	 * set on the bill).
	 */
	private final boolean isTotalFixed;

	public FxCalculator(BigDecimal tax, BigDecimal amount, BigDecimal pricetaxtotal, BigDecimal adjustamt,
			boolean isFx, boolean isFxPriceTaxTotal, boolean isTaxChange, boolean isAmountChange,
			boolean isPriceTaxTotalChange, boolean isAdjustAmtChange) {
		this.tax = tax != null ? tax : BigDecimal.ZERO;
		this.amount = amount != null ? amount : BigDecimal.ZERO;
		this.pricetaxtotal = pricetaxtotal != null ? pricetaxtotal : BigDecimal.ZERO;
		this.adjustamt = adjustamt != null ? adjustamt : BigDecimal.ZERO;
		this.isTotalFixed = isFx && isFxPriceTaxTotal;
		// With a fixed total the local conversion converts the total and derives the local amount.
		this.isTax = this.isTotalFixed;
		this.isTaxChange = isTaxChange;
		this.isAmountChange = isAmountChange;
		this.isPriceTaxTotalChange = isPriceTaxTotalChange;
		this.isAdjustAmtChange = isAdjustAmtChange;
	}

	/**
	 * Example with amount 100, tax 13, total 113 and no adjustment: tax edited to 14 gives total
	 * 114, or amount 99 when the total is fixed; total edited to 120 gives amount 107.
	 */
	@Override
	public void calculate() {
		if (!isAdjustAmtChange && isPriceTaxTotalChange) {
			// 价税合计变动：税额不变，金额 = 价税合计 - 调整金额 - 税额
			amount = pricetaxtotal.subtract(adjustamt).subtract(tax);
		} else if (!isAdjustAmtChange && isTotalFixed && isTaxChange) {
			// 价税合计固定：税额变动由金额承担
			amount = pricetaxtotal.subtract(adjustamt).subtract(tax);
		} else if (!isAdjustAmtChange && isTotalFixed && isAmountChange) {
			// 价税合计固定：金额变动由税额承担
			tax = pricetaxtotal.subtract(adjustamt).subtract(amount);
		} else {
			// 调整金额变动或价税合计不固定：价税合计 = 金额 + 税额 + 调整金额
			pricetaxtotal = amount.add(tax).add(adjustamt);
		}
	}
}
