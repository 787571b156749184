/*
 * Works out the full price breakdown for one line from a tax-exclusive unit price. It produces the
 * tax-inclusive unit price, the discounted net unit price, the discount amount, the net amount,
 * the tax, the total including the adjustment, and the actual tax-inclusive unit price. The
 * constructors round the inputs to 10 decimals and store them in inherited fields, and calculate()
 * writes the results back into those fields. Discounts follow the mode string: PERCENT, PERUNIT,
 * NULL, or TOTAL, where a caller-supplied discount total is spread back over the quantity.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

@SdkDeprecated
@SdkPublic
public class UnitPriceCalculator extends AbstractPriceCalculator{

	/**
	 * Quantity, price and discount rate are fixed at 10 decimals, so later products carry a steady
	 * intermediate precision. A null argument throws on setScale.
	 */
	public UnitPriceCalculator(BigDecimal quantity, BigDecimal unitprice, BigDecimal taxrate, String discountmode, BigDecimal discountrate, int currencyPrecision) {
		this.isTax = false;
		this.quantity = quantity.setScale(10, RoundingMode.HALF_UP);
		this.unitprice = unitprice.setScale (10, RoundingMode.HALF_UP);
		// The tax rate is divided by ONE_HUNDRED before storage, and calculate() uses it as the
		// fraction in (1 + taxrate).
		taxrate = taxrate.divide(ONE_HUNDRED);
		this.taxrate = taxrate.setScale(10, RoundingMode.HALF_UP);
		this.discountmode = discountmode;
		this.discountrate = discountrate.setScale(10, RoundingMode.HALF_UP);
		this.currencyPrecision = currencyPrecision;
	}
	
	/**
	 * The extra adjustamt is added unchanged into pricetaxtotal by calculate().
	 */
	public UnitPriceCalculator(BigDecimal quantity, BigDecimal unitprice, BigDecimal taxrate, String discountmode, BigDecimal discountrate, int currencyPrecision,BigDecimal adjustamt) {
		this.isTax = false;
		this.quantity = quantity.setScale(10, RoundingMode.HALF_UP);
		this.unitprice = unitprice.setScale (10, RoundingMode.HALF_UP);
		taxrate = taxrate.divide(ONE_HUNDRED);
		this.taxrate = taxrate.setScale(10, RoundingMode.HALF_UP);
		this.discountmode = discountmode;
		this.discountrate = discountrate.setScale(10, RoundingMode.HALF_UP);
		this.currencyPrecision = currencyPrecision;
		this.adjustamt = adjustamt;
	}

	public UnitPriceCalculator(BigDecimal quantity, BigDecimal unitprice, BigDecimal taxrate, String discountmode,
							   BigDecimal discountrate, int currencyPrecision, BigDecimal adjustamt, BigDecimal discountamount) {
		this.isTax = false;
		this.quantity = quantity.setScale(10, RoundingMode.HALF_UP);
		this.unitprice = unitprice.setScale (10, RoundingMode.HALF_UP);
		taxrate = taxrate.divide(ONE_HUNDRED);
		this.taxrate = taxrate.setScale(10, RoundingMode.HALF_UP);
		this.discountmode = discountmode;
		this.discountrate = discountrate.setScale(10, RoundingMode.HALF_UP);
		this.currencyPrecision = currencyPrecision;
		this.adjustamt = adjustamt;
		// 仅整单折扣模式下采用传入的折扣额
		if ("TOTAL".equals(discountmode)){
			this.discountamount = discountamount;
		}
	}


	/**
	 * Example in PERCENT mode with unitprice 100, taxrate 13 (0.13), quantity 2, discountrate 10
	 * and precision 2: taxunitprice is 113, actunitprice is 90, discount is 113×2×0.1 = 22.60,
	 * amount is 180.00, tax is 23.40, and pricetaxtotal is 203.40 plus adjustamt. taxunitprice
	 * must be computed first because the PERCENT discount uses it. The actual tax-inclusive price
	 * becomes the total itself when quantity is zero, and taxunitprice when there is no discount,
	 * which leaves adjustamt out. Otherwise it is total ÷ quantity at 10 decimals.
	 */
	@Override
	public void calculate() {
		// 含税单价
		taxunitprice = unitprice.multiply(ONE.add(taxrate)).setScale(10, RoundingMode.HALF_UP);
		
		// 折扣模式不同，实际不含税单价的计算逻辑不同
		if ("PERCENT".equals(discountmode)) {
			//  实际不含税单价 =  不含税售价 * （1 - 折扣率）
			actunitprice = unitprice.multiply(ONE.subtract(discountrate.divide(ONE_HUNDRED))).setScale(10, RoundingMode.HALF_UP);
			
			//  折扣额 = 含税售价 * 数量 * 折扣率
			discountamount = taxunitprice.multiply(quantity).multiply(discountrate.divide(ONE_HUNDRED)).setScale(currencyPrecision, RoundingMode.HALF_UP);
		} else if ("PERUNIT".equals(discountmode)) {
			//  实际不含税单价 =  不含税售价  -  折扣单价		
			actunitprice = unitprice.subtract(discountrate).setScale(10, RoundingMode.HALF_UP);
			//  折扣额 = 折扣单价 ＊ 数量 ＊( 1 + 税率 )
			discountamount = discountrate.multiply(quantity).multiply(ONE.add(taxrate)).setScale(currencyPrecision, RoundingMode.HALF_UP);
						
		} else if ("NULL".equals(discountmode)) {
			// 折扣模式为空时，把不含税售价赋值给实际不含税单价
			actunitprice = unitprice;
		}

		// 整单折扣模式：由折扣总额倒算基准金额和实际不含税单价
		if ("TOTAL".equals(discountmode) && quantity.compareTo(BigDecimal.ZERO) != 0){
			//  基准金额 = 不含税售价 * 数量 - 折扣额 / (1 + 税率) 		
			amount = unitprice.multiply(quantity).subtract(discountamount.divide(ONE.add(taxrate),10, RoundingMode.HALF_UP)).setScale(currencyPrecision, RoundingMode.HALF_UP);
			// The unit price is derived back from the rounded amount so that it times quantity
			// matches amount. For example, a discount of 22.60 at tax 0.13 removes 20 net, so 2 ×
			// 100 becomes 180.00 and 90 per unit.
			actunitprice = amount.divide(quantity,10, RoundingMode.HALF_UP);
		} else {
			// 基准金额 =  实际不含税单价  * 数量
			amount = actunitprice.multiply(quantity).setScale(currencyPrecision, RoundingMode.HALF_UP);
		}
		// 税额 = 基准金额 * 税率
		tax = amount.multiply(taxrate).setScale(currencyPrecision, RoundingMode.HALF_UP);
		// 含税合计 = 基准金额 + 税额 + 整单调整额
		pricetaxtotal = amount.add(tax).add(adjustamt);
		
		// 再计算实际含税单价
		if(BigDecimal.ZERO.compareTo(quantity)==0)
			acttaxunitprice = pricetaxtotal;
		else if(discountamount.compareTo(BigDecimal.ZERO)==0)
			acttaxunitprice = taxunitprice;
		else
			acttaxunitprice = pricetaxtotal.divide(quantity,10, RoundingMode.HALF_UP);
	}

}
