/*
 * Derives tax, net amount, unit prices and discount amount for one line, starting from a
 * tax-inclusive total. Each constructor rounds its inputs into the inherited fields: quantity and
 * rates to scale 10, the total to currency precision, and the tax rate from a percentage to a
 * fraction. calculate() then reads those fields and overwrites the output fields, so callers
 * construct first and call calculate() after. The push constructor also supplies unit prices and
 * sets a flag that keeps the supplied unitprice and allows a 100% percent discount.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 含税且关联选择为含税金额和含税总价进行的计算
 * 
 */
@SdkDeprecated
@SdkPublic
public class PriceTaxTotalCalculator extends AbstractPriceCalculator {

	/**
	 * When true, calculate() keeps the unitprice passed in instead of deriving it, and does not
	 * throw on a 100% percent discount; only the eleven-argument constructor sets it.
	 */
	protected boolean ispushNew = false; // 新单下推标识

	public PriceTaxTotalCalculator(BigDecimal quantity, BigDecimal pricetaxtotal, BigDecimal taxrate,
			String discountmode, BigDecimal discountrate, int currencyPrecision) {

		super();
		this.isTax = true;
		this.quantity = quantity.setScale(10, RoundingMode.HALF_UP);
		this.pricetaxtotal = pricetaxtotal.setScale(currencyPrecision, RoundingMode.HALF_UP);
		// The tax rate arrives as a percentage and is stored as a fraction, e.g. 13 becomes 0.13
		// before rounding to scale 10.
		taxrate = taxrate.divide(ONE_HUNDRED);
		this.taxrate = taxrate.setScale(10, RoundingMode.HALF_UP);
		this.discountmode = discountmode;
		this.discountrate = discountrate.setScale(10, RoundingMode.HALF_UP);
		this.currencyPrecision = currencyPrecision;
	}

	public PriceTaxTotalCalculator(BigDecimal quantity, BigDecimal pricetaxtotal, BigDecimal taxrate,
			String discountmode, BigDecimal discountrate, int currencyPrecision, BigDecimal adjustamt) {

		super();
		this.isTax = true;
		this.quantity = quantity.setScale(10, RoundingMode.HALF_UP);
		this.pricetaxtotal = pricetaxtotal.setScale(currencyPrecision, RoundingMode.HALF_UP);
		this.adjustamt = adjustamt;
		taxrate = taxrate.divide(ONE_HUNDRED);
		this.taxrate = taxrate.setScale(10, RoundingMode.HALF_UP);
		this.discountmode = discountmode;
		this.discountrate = discountrate.setScale(10, RoundingMode.HALF_UP);
		this.currencyPrecision = currencyPrecision;
	}

	public PriceTaxTotalCalculator(BigDecimal quantity, BigDecimal pricetaxtotal, BigDecimal taxrate,
			String discountmode, BigDecimal discountrate, int currencyPrecision, BigDecimal adjustamt,
			BigDecimal discountAmt) {

		super();
		this.isTax = true;
		this.quantity = quantity.setScale(10, RoundingMode.HALF_UP);
		this.pricetaxtotal = pricetaxtotal.setScale(currencyPrecision, RoundingMode.HALF_UP);
		this.adjustamt = adjustamt;
		taxrate = taxrate.divide(ONE_HUNDRED);
		this.taxrate = taxrate.setScale(10, RoundingMode.HALF_UP);
		this.discountmode = discountmode;
		this.discountrate = discountrate.setScale(10, RoundingMode.HALF_UP);
		this.currencyPrecision = currencyPrecision;
		// Only TOTAL mode keeps the given discount amount; in PERCENT and PERUNIT modes
		// calculate() derives it itself.
		if ("TOTAL".equals(discountmode)) {// 折扣方式为总额时，传入折扣金额
			this.discountamount = discountAmt;
		}
	}

	public PriceTaxTotalCalculator(boolean isbotpPush, BigDecimal unitPrice, BigDecimal taxUnitPrice,
			BigDecimal quantity, BigDecimal pricetaxtotal, BigDecimal taxrate, String discountmode,
			BigDecimal discountrate, int currencyPrecision, BigDecimal adjustamt, BigDecimal discountAmt) {
		super();
		this.ispushNew = isbotpPush;
		this.isTax = true;
		this.quantity = quantity.setScale(10, RoundingMode.HALF_UP);
		// The given unit prices are stored without rounding; in push mode calculate() may replace
		// taxunitprice but never replaces unitprice.
		this.taxunitprice = taxUnitPrice;
		this.unitprice = unitPrice;
		this.pricetaxtotal = pricetaxtotal.setScale(currencyPrecision, RoundingMode.HALF_UP);
		this.adjustamt = adjustamt;
		taxrate = taxrate.divide(ONE_HUNDRED);
		this.taxrate = taxrate.setScale(10, RoundingMode.HALF_UP);
		this.discountmode = discountmode;
		this.discountrate = discountrate.setScale(10, RoundingMode.HALF_UP);
		this.currencyPrecision = currencyPrecision;
		if ("TOTAL".equals(discountmode)) {// 折扣方式为总额时，传入折扣金额
			this.discountamount = discountAmt;
		}
	}

	@Override
	public void calculate() {
		// A zero quantity returns before any division by it, leaving all outputs at their previous
		// values.
		if (BigDecimal.ZERO.compareTo(this.quantity) == 0) {
			return;
		}
		BigDecimal actPriceTaxTotal = this.pricetaxtotal.subtract(this.adjustamt); // 去除了调整金额的含税总金额
		// 先计算实际含税金额（含税总价-调整金额），从实际税额开始
		// 税额 = 实际含税金额 x 税率 /（1+税率）
		tax = actPriceTaxTotal.multiply(taxrate).divide(ONE.add(taxrate), currencyPrecision, RoundingMode.HALF_UP);
		amount = actPriceTaxTotal.subtract(tax);

		// In PERCENT mode discountrate is a percentage and is divided again here; PERUNIT uses the
		// undivided discountrate as a per-unit amount.
		BigDecimal discountRate = discountrate.divide(ONE_HUNDRED);
		if ("PERCENT".equals(discountmode)) {// 折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算含税单价，非下推新单时直接抛错
			// At 100% the divisor 1 - discountRate below is zero, so outside push mode the line is
			// rejected.
			if (ONE.compareTo(discountRate) == 0 && !ispushNew) {
				throw new KDBizException(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算含税单价，请修改",
						"PriceTaxTotalCalculator_0", "fi-arapcommon", new Object[0]));
			}
			// In push mode with a 100% discount the division is skipped and the taxunitprice
			// passed to the constructor is used for the discount.
			if (ONE.compareTo(discountRate) != 0) {
				// 含税单价=含税总价/数量/（1-折扣率/100）
				taxunitprice = actPriceTaxTotal.divide(quantity, 10, RoundingMode.HALF_UP).divide(ONE.subtract(discountRate),
						10, RoundingMode.HALF_UP);
			}

			// Example: actual total 90, quantity 10, 10% gives tax unit price 9 / 0.9 = 10 and
			// discount 10 x 10 x 0.1 = 10.00.
			discountamount = taxunitprice.multiply(quantity).multiply(discountRate).setScale(currencyPrecision,
					RoundingMode.HALF_UP);
		} else if ("PERUNIT".equals(discountmode)) {
			// UI展示：含税单价=含税总价/数量+单位折扣
			taxunitprice = actPriceTaxTotal.divide(quantity, 10, RoundingMode.HALF_UP).add(discountrate);
			// The per-unit discount is applied to tax-inclusive prices, so it is not scaled by the
			// tax rate.
			discountamount = discountrate.multiply(quantity).setScale(currencyPrecision, RoundingMode.HALF_UP);
		} else {
			// TOTAL and any other mode add the discount amount back before spreading over
			// quantity: 90 + 10 over 10 gives 10.
			taxunitprice = actPriceTaxTotal.add(discountamount).divide(quantity, 10, RoundingMode.HALF_UP);
		}
		if (!ispushNew) {// 非下推新单时由含税单价反算单价
			unitprice = taxunitprice.divide(ONE.add(taxrate), 10, RoundingMode.HALF_UP);
		}
		// With no discount the actual prices equal the list prices; otherwise they are recomputed
		// from the net amount and the actual total, which exclude the discount.
		if (BigDecimal.ZERO.compareTo(discountamount) == 0) {// 折扣额为0
			actunitprice = unitprice;
			acttaxunitprice = taxunitprice;
		} else {// 实际单价（本期实际无税金额/数量）、实际含税单价（本期实际含税金额/数量）
			actunitprice = amount.divide(quantity, 10, RoundingMode.HALF_UP);
			acttaxunitprice = actPriceTaxTotal.divide(quantity, 10, RoundingMode.HALF_UP);
		}
	}

}
