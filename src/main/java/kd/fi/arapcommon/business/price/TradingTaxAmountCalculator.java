/*
 * Recomputes the discount amount, tax-inclusive total, tax unit price and actual prices from the
 * tax and amount the caller supplies. Inputs are stored unrounded, and the tax and discount rates
 * stay percentages that are turned into four-place fractions only inside the discount step. Prices
 * round to pricePrecision and amounts to currencyPrecision. A zero quantity sets the prices to
 * zero instead of returning early.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TradingTaxAmountCalculator extends AbstractPriceCalculator {

	/**
	 * 价格小数精度
	 */
	protected int pricePrecision = 2;

	public TradingTaxAmountCalculator(BigDecimal tax, BigDecimal amount, BigDecimal priceTaxTotal,
			BigDecimal quantity, BigDecimal taxRate, String discountMode, BigDecimal discountRate,
			BigDecimal unitPrice, BigDecimal taxUnitPrice, BigDecimal discountAmount, int precision,
			int pricePrecision) {
		// Values are stored unrounded; taxRate is kept as a percentage, unlike the other
		// calculators in this package.
		this.tax = tax;
		this.amount = amount;
		this.pricetaxtotal = priceTaxTotal;
		this.quantity = quantity;
		this.taxrate = taxRate;
		this.discountmode = discountMode;
		this.discountrate = discountRate;
		this.unitprice = unitPrice;
		this.taxunitprice = taxUnitPrice;
		this.discountamount = discountAmount;
		this.currencyPrecision = precision;
		this.pricePrecision = pricePrecision;
	}

	@Override
	public void calculate() {

		// The discount must be set first because the tax unit price below adds it back.
		this.calculateDiscountAmount();

		// Any total passed in is replaced by amount plus tax.
		this.pricetaxtotal = this.amount.add(this.tax);

		// Example: amount 100, tax 13, discount 10, quantity 10, pricePrecision 2 gives (113 + 10)
		// / 10 = 12.30.
		if(this.quantity.compareTo(BigDecimal.ZERO)!= 0){ //数量为0时含税单价为0
			// 含税单价=（含税总价+折扣额）/数量
			this.taxunitprice = (this.pricetaxtotal.add(this.discountamount)).divide(this.quantity,
					this.pricePrecision, RoundingMode.HALF_UP);
		}else{
			this.taxunitprice = BigDecimal.ZERO;
		}
		
		
		// 当数量为零的时候，actunitprice  acttaxunitprice数值为0，以防异常
		if(this.quantity.compareTo(BigDecimal.ZERO)!= 0){
			// The choice depends on discountrate, not on discountamount, so a TOTAL discount with
			// a zero or null rate leaves the actual prices equal to the list prices.
			if (this.discountrate != null && this.discountrate.compareTo(BigDecimal.ZERO) != 0) {
				this.actunitprice = this.amount.divide(this.quantity, pricePrecision,
						RoundingMode.HALF_UP);
			} else { // 折扣率为零的时候，实际单价 等于 单价
				this.actunitprice = this.unitprice;
			}
			if (this.discountrate != null && this.discountrate.compareTo(BigDecimal.ZERO) != 0) {
				this.acttaxunitprice = this.pricetaxtotal.divide(this.quantity,
						pricePrecision, RoundingMode.HALF_UP);
			} else { // 折扣率为零的时候，实际含税单价 等于 含税单价
				this.acttaxunitprice = this.taxunitprice;
			}
		}else{
			this.actunitprice = BigDecimal.ZERO;
			this.acttaxunitprice = BigDecimal.ZERO;
		}
		

	}
	
	
	/**
	 * 根据折扣方式计算折扣金额
	 */
	private void calculateDiscountAmount(){
		BigDecimal discountRateDecimal;
		// A null mode is replaced in the field by "NULL", which reaches the last branch and zeroes
		// the discount.
		if(this.discountmode == null){
			//无折扣方式时按NULL处理
			this.discountmode = "NULL";
		}
		if ("PERCENT".equals(this.discountmode)) { // 折扣率
			// Example: rate 10 becomes 0.1000; unit price 10, tax rate 13, quantity 10 gives 10 x
			// 1.13 x 10 x 0.1 = 11.30.
			discountRateDecimal = this.discountrate.divide(ONE_HUNDRED,4, RoundingMode.HALF_UP);
			// 含税折扣金额 = 单价*数量*（1+税率）*折扣率
			this.discountamount = this.unitprice
					.multiply(ONE.add(this.taxrate.divide(ONE_HUNDRED,4, RoundingMode.HALF_UP)))
					.multiply(this.quantity)
					.multiply(discountRateDecimal)
					.setScale(this.currencyPrecision, RoundingMode.HALF_UP);
			
		} else if ("PERUNIT".equals(this.discountmode)) { // 折扣额
			// 含税折扣金额 = 单位折扣额*数量*（1+税率）
			this.discountamount = this.discountrate.multiply(this.quantity)
					.multiply(ONE.add(this.taxrate.divide(ONE_HUNDRED,4, RoundingMode.HALF_UP)))
					.setScale(this.currencyPrecision, RoundingMode.HALF_UP);
			
		} else if (!"TOTAL".equals(this.discountmode)) { // 总额时使用传入的折扣金额，其余折扣额为0
			// TOTAL keeps the discount amount passed in; every other unknown mode zeroes it.
			this.discountamount = BigDecimal.ZERO;
		}
	}

}
