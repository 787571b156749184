/*
 * Derives unit prices, discount amount, tax and tax-inclusive total for one line, starting from a
 * tax-exclusive amount. Constructors round inputs into the inherited fields and turn the tax rate
 * from a percentage into a fraction; calculate() then fills the output fields. Discount amounts
 * are kept tax-inclusive: PERCENT takes them from the tax-inclusive unit price, PERUNIT scales by
 * one plus the rate, and TOTAL divides the given amount by it. The adjustment amount enters only
 * the total, after tax.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 无税且关联选择为金额进行的计算
 * 
 */
@SdkDeprecated
@SdkPublic
public class PriceTotalCalculator extends AbstractPriceCalculator {

	public PriceTotalCalculator(BigDecimal quantity, BigDecimal amount, BigDecimal taxrate, String discountmode,
			BigDecimal discountrate, int currencyPrecision) {
		super();
		this.isTax = false;
		this.quantity = quantity.setScale(10, RoundingMode.HALF_UP);
		this.amount = amount.setScale(currencyPrecision, RoundingMode.HALF_UP);
		// The percentage tax rate becomes a fraction, e.g. 13 becomes 0.13.
		taxrate = taxrate.divide(ONE_HUNDRED);
		this.taxrate = taxrate.setScale(10, RoundingMode.HALF_UP);
		this.discountmode = discountmode;
		this.discountrate = discountrate.setScale(10, RoundingMode.HALF_UP);
		this.currencyPrecision = currencyPrecision;
	}

	public PriceTotalCalculator(BigDecimal quantity, BigDecimal amount, BigDecimal taxrate, String discountmode,
			BigDecimal discountrate, int currencyPrecision, BigDecimal adjustamt) {
		super();
		this.isTax = false;
		this.quantity = quantity.setScale(10, RoundingMode.HALF_UP);
		this.amount = amount.setScale(currencyPrecision, RoundingMode.HALF_UP);
		taxrate = taxrate.divide(ONE_HUNDRED);
		this.taxrate = taxrate.setScale(10, RoundingMode.HALF_UP);
		this.discountmode = discountmode;
		this.discountrate = discountrate.setScale(10, RoundingMode.HALF_UP);
		this.currencyPrecision = currencyPrecision;
		this.adjustamt = adjustamt;
	}

	public PriceTotalCalculator(BigDecimal quantity, BigDecimal amount, BigDecimal taxrate, String discountmode,
			BigDecimal discountrate, int currencyPrecision, BigDecimal adjustamt, BigDecimal discountamt) {
		super();
		this.isTax = false;
		this.quantity = quantity.setScale(10, RoundingMode.HALF_UP);
		this.amount = amount.setScale(currencyPrecision, RoundingMode.HALF_UP);
		taxrate = taxrate.divide(ONE_HUNDRED);
		this.taxrate = taxrate.setScale(10, RoundingMode.HALF_UP);
		this.discountmode = discountmode;
		this.discountrate = discountrate.setScale(10, RoundingMode.HALF_UP);
		this.currencyPrecision = currencyPrecision;
		this.adjustamt = adjustamt;
		// 当折扣方式为总额时，传入折扣金额
		if ("TOTAL".equals(discountmode)) {
			this.discountamount = discountamt;
		}
	}

	@Override
	public void calculate() {
		// A zero quantity returns before dividing by it; outputs keep their previous values.
		if (BigDecimal.ZERO.compareTo(this.quantity) == 0) {
			return;
		}
		// UI展示：单价=金额/数量/（1-折扣率）
		if ("PERCENT".equals(discountmode)) {
			BigDecimal discountRate = discountrate.divide(ONE_HUNDRED);
			// A 100% discount makes the divisor below zero, so it is always rejected here, with no
			// exemption for pushed lines.
			if (ONE.compareTo(discountRate) == 0) {
				throw new KDBizException(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算单价，请修改。",
						"PriceTotalCalculator_0", "fi-arapcommon", new Object[0]));
			}
			// Example: amount 90, quantity 10, 10%, taxrate 0.13 gives unit price 9 / 0.9 = 10,
			// tax unit price 11.3 and discount 11.3 x 10 x 0.1 = 11.30.
			unitprice = amount.divide(quantity, 10, RoundingMode.HALF_UP).divide(ONE.subtract(discountRate), 10,
					RoundingMode.HALF_UP);
			taxunitprice = unitprice.multiply(ONE.add(taxrate)).setScale(10, RoundingMode.HALF_UP);
			discountamount = taxunitprice.multiply(quantity).multiply(discountRate).setScale(currencyPrecision,
					RoundingMode.HALF_UP);
		} else if ("PERUNIT".equals(discountmode)) {
			// discountrate为单位折扣额(率),UI展示：单价=金额/数量+单位折扣
			unitprice = amount.divide(quantity, 10, RoundingMode.HALF_UP).add(discountrate);
			taxunitprice = unitprice.multiply(ONE.add(taxrate)).setScale(10, RoundingMode.HALF_UP);
			// The per-unit discount is tax-exclusive, so it is scaled by one plus the rate to give
			// a tax-inclusive discount amount.
			discountamount = discountrate.multiply(quantity).multiply(ONE.add(taxrate)).setScale(currencyPrecision,
					RoundingMode.HALF_UP);
		} else {
			// 单价=（金额+折扣额/（1+税率））/数量，含税单价=单价x（1+税率）
			unitprice = amount.add(discountamount.divide(ONE.add(taxrate), 10, RoundingMode.HALF_UP)).divide(quantity,
					10, RoundingMode.HALF_UP);
			// Example: amount 100, discount 11.3, taxrate 0.13, quantity 10 gives unit price (100
			// + 10) / 10 = 11 and tax unit price 12.43.
			taxunitprice = unitprice.multiply(ONE.add(taxrate)).setScale(10, RoundingMode.HALF_UP);
		}
		// Tax is computed on the amount itself, e.g. 100 x 0.13 = 13.00, so it is independent of
		// the discount mode.
		tax = amount.multiply(taxrate).setScale(currencyPrecision, RoundingMode.HALF_UP);
		// The adjustment is added after tax, so it changes the total but not the tax.
		pricetaxtotal = amount.add(tax).add(adjustamt);
		if (BigDecimal.ZERO.compareTo(discountamount) == 0) {// 折扣额为0
			actunitprice = unitprice;
			acttaxunitprice = taxunitprice;
		} else {
			actunitprice = amount.divide(quantity, 10, RoundingMode.HALF_UP);
			// The adjustment is removed again so the actual tax-inclusive unit price reflects only
			// amount plus tax.
			acttaxunitprice = pricetaxtotal.subtract(adjustamt).divide(quantity, 10, RoundingMode.HALF_UP);
		}
	}

}
