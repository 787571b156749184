/*
 * Derives the net unit price, discount, tax-inclusive total, tax and amount for one line, starting
 * from a tax-inclusive unit price. Constructors round inputs and turn the tax rate into a
 * fraction; calculate() fills the outputs. The total is built as gross minus discount, split into
 * tax and amount, and only then raised by the adjustment, so the adjustment changes the total but
 * never tax or amount.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 含税且关联选择单价进行的计算
 * 
 */
@SdkDeprecated
@SdkPublic
public class TaxUnitPriceCalculator extends AbstractPriceCalculator {

	public TaxUnitPriceCalculator(BigDecimal quantity, BigDecimal taxunitprice, BigDecimal taxrate,
			String discountmode, BigDecimal discountrate, int currencyPrecision) {
		super();
		this.isTax = true;
		this.quantity = quantity.setScale(10, RoundingMode.HALF_UP);
		this.taxunitprice = taxunitprice.setScale(10, RoundingMode.HALF_UP);
		// The percentage tax rate becomes a fraction.
		taxrate = taxrate.divide(ONE_HUNDRED);
		this.taxrate = taxrate.setScale(10, RoundingMode.HALF_UP);
		this.discountmode = discountmode;
		this.discountrate = discountrate.setScale(10, RoundingMode.HALF_UP);
		this.currencyPrecision = currencyPrecision;
	}

	public TaxUnitPriceCalculator(BigDecimal quantity, BigDecimal taxunitprice, BigDecimal taxrate,
			String discountmode, BigDecimal discountrate, int currencyPrecision, BigDecimal adjustamt) {
		super();
		this.isTax = true;
		this.quantity = quantity.setScale(10, RoundingMode.HALF_UP);
		this.taxunitprice = taxunitprice.setScale(10, RoundingMode.HALF_UP);
		taxrate = taxrate.divide(ONE_HUNDRED);
		this.taxrate = taxrate.setScale(10, RoundingMode.HALF_UP);
		this.discountmode = discountmode;
		this.discountrate = discountrate.setScale(10, RoundingMode.HALF_UP);
		this.currencyPrecision = currencyPrecision;
		this.adjustamt = adjustamt;
	}

	public TaxUnitPriceCalculator(BigDecimal quantity, BigDecimal taxunitprice, BigDecimal taxrate,
			String discountmode, BigDecimal discountrate, int currencyPrecision, BigDecimal adjustamt,
			BigDecimal discountamount) {
		super();
		this.isTax = true;
		this.quantity = quantity.setScale(10, RoundingMode.HALF_UP);
		this.taxunitprice = taxunitprice.setScale(10, RoundingMode.HALF_UP);
		taxrate = taxrate.divide(ONE_HUNDRED);
		this.taxrate = taxrate.setScale(10, RoundingMode.HALF_UP);
		this.discountmode = discountmode;
		this.discountrate = discountrate.setScale(10, RoundingMode.HALF_UP);
		this.currencyPrecision = currencyPrecision;
		this.adjustamt = adjustamt;
		// Only TOTAL mode keeps the given discount amount.
		if ("TOTAL".equals(discountmode)) {// 折扣方式为折扣金额
			this.discountamount = discountamount;
		}
	}

	@Override
	public void calculate() {
		// A zero quantity returns before dividing by it.
		if (BigDecimal.ZERO.compareTo(this.quantity) == 0) {
			return;
		}
		// 不含税单价=含税单价/(1+税率)
		unitprice = this.taxunitprice.divide(ONE.add(taxrate), 10, RoundingMode.HALF_UP);
		// PERCENT and PERUNIT replace discountamount; any other mode uses the value already in the
		// field.
		if ("PERCENT".equals(discountmode)) {
			// 含税折扣金额 = 含税单价*数量*折扣率
			this.discountamount = taxunitprice.multiply(quantity).multiply(discountrate.divide(ONE_HUNDRED))
					.setScale(currencyPrecision, RoundingMode.HALF_UP);
		} else if ("PERUNIT".equals(discountmode)) {
			// The per-unit discount is taken as tax-inclusive here and is not scaled by the rate:
			// quantity 10 x 1.5 gives 15.00.
			this.discountamount = quantity.multiply(discountrate).setScale(currencyPrecision, RoundingMode.HALF_UP);
		}
		// The gross is rounded before the discount is subtracted: 11.3 x 10 = 113.00, less a 0
		// discount gives 113.00.
		this.pricetaxtotal = taxunitprice.multiply(quantity).setScale(currencyPrecision, RoundingMode.HALF_UP)
				.subtract(discountamount);
		// Tax is computed at scale 10 then rounded to currency precision: 113 x 0.13 / 1.13 =
		// 13.00, leaving amount 100.00.
		this.tax = pricetaxtotal.multiply(taxrate).divide(ONE.add(taxrate), 10, RoundingMode.HALF_UP)
				.setScale(currencyPrecision, RoundingMode.HALF_UP);
		this.amount = pricetaxtotal.subtract(tax);
		// The adjustment is added last, so the actual tax-inclusive unit price below includes it
		// while tax and amount do not.
		this.pricetaxtotal = pricetaxtotal.add(adjustamt);
		if (BigDecimal.ZERO.compareTo(this.discountamount) == 0) {// 折扣额为0
			actunitprice = unitprice;
			acttaxunitprice = taxunitprice;
		} else {
			// With a discount the actual prices are recomputed from the net amount and adjusted
			// total; without one they equal the list prices.
			actunitprice = amount.divide(quantity, 10, RoundingMode.HALF_UP);
			acttaxunitprice = pricetaxtotal.divide(quantity, 10, RoundingMode.HALF_UP);
		}
	}

}
