/*
 * Derives prices, discount, tax and amount for one line, starting from a tax-inclusive total.
 * calculate() first spreads the total over quantity to get the actual prices, then undoes the
 * discount to get list prices, and finally splits the total into tax and amount. There is no
 * adjustment or discount-amount input, so in TOTAL or any other mode the list prices equal the
 * actual ones.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 含税且关联选择含税总价基础进行的计算
 * 
 */
@SdkDeprecated
@SdkPublic
public class TaxPriceTaxTotalCalculator extends AbstractPriceCalculator {

	public TaxPriceTaxTotalCalculator(BigDecimal quantity, BigDecimal pricetaxtotal, BigDecimal taxrate,
			String discountmode, BigDecimal discountrate, int currencyPrecision) {
		super();
		this.isTax = true;
		this.quantity = quantity.setScale(10, RoundingMode.HALF_UP);
		this.pricetaxtotal = pricetaxtotal.setScale(currencyPrecision, RoundingMode.HALF_UP);
		// The percentage tax rate becomes a fraction.
		taxrate = taxrate.divide(ONE_HUNDRED);
		this.taxrate = taxrate.setScale(10, RoundingMode.HALF_UP);
		this.discountmode = discountmode;
		this.discountrate = discountrate.setScale(10, RoundingMode.HALF_UP);
		this.currencyPrecision = currencyPrecision;
	}

	@Override
	public void calculate() {
		// A zero quantity returns before dividing by it.
		if (BigDecimal.ZERO.compareTo(this.quantity) == 0) {
			return;
		}
		BigDecimal taxRate = taxrate;
		// Example: total 113, quantity 10, taxrate 0.13 gives actual tax unit price 11.3 and
		// actual unit price 10.
		acttaxunitprice = pricetaxtotal.divide(quantity, 10, RoundingMode.HALF_UP);
		actunitprice = acttaxunitprice.divide(ONE.add(taxRate), 10, RoundingMode.HALF_UP);
		if ("PERCENT".equals(discountmode)) {
			BigDecimal discountRate = discountrate.divide(ONE_HUNDRED);
			// At 100% the divisor is zero, so unitprice keeps the value it had before this call.
			if (discountRate.compareTo(ONE) != 0) {
				// 根据实际单价反算单价
				this.unitprice = actunitprice.divide(ONE.subtract(discountRate), 10, RoundingMode.HALF_UP);
			}
			// 反算含税单价
			this.taxunitprice = this.unitprice.multiply(ONE.add(taxRate)).setScale(10, RoundingMode.HALF_UP);
			// The discount is taken from the tax-inclusive unit price, so it is tax-inclusive.
			this.discountamount = discountRate.multiply(quantity).multiply(taxunitprice).setScale(currencyPrecision,
					RoundingMode.HALF_UP);
		} else if ("PERUNIT".equals(discountmode)) {
			this.unitprice = actunitprice.add(discountrate).setScale(10, RoundingMode.HALF_UP);
			this.taxunitprice = unitprice.multiply(ONE.add(taxRate)).setScale(10, RoundingMode.HALF_UP);
			// The per-unit discount is tax-exclusive and is scaled by one plus the rate.
			this.discountamount = discountrate.multiply(ONE.add(taxRate)).multiply(quantity).setScale(currencyPrecision,
					RoundingMode.HALF_UP);
		} else {
			this.unitprice = actunitprice;
			this.taxunitprice = acttaxunitprice;
		}
		// Example: 10 x 10 x 0.13 = 13.00 tax and amount 100.00; amount is the remainder, so the
		// two always sum to the total.
		this.tax = actunitprice.multiply(quantity).multiply(taxrate).setScale(currencyPrecision, RoundingMode.HALF_UP);
		this.amount = pricetaxtotal.subtract(tax);
	}

}
