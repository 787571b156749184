/*
 * Checks that deriving a line from its unit price and deriving it from its price-tax total agree.
 * Quantity 10 at price 100 gives amount 1000.00, tax 130.00 at 13 and total 1130.00. Starting
 * instead from the 1130 total at the same rate gives back amount 1000 and tax 130.
 */
package kd.fi.arapcommon.business.price;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

public class PriceCalculatorsTest {
    private static BigDecimal d(String v) {
        return new BigDecimal(v);
    }

    @Test
    public void unitPriceAndTotalDeriveTheSameLine() {
        UnitPriceCalculator byPrice = new UnitPriceCalculator(d("10"), d("100"), d("13"), "NULL", BigDecimal.ZERO, 2);
        byPrice.calculate();
        assertEquals(d("1000.00"), byPrice.getAmount());
        assertEquals(d("130.00"), byPrice.getTax());
        assertEquals(d("1130.00"), byPrice.getPricetaxtotal());
        PriceTaxTotalCalculator byTotal = new PriceTaxTotalCalculator(d("10"), d("1130"), d("13"), "NULL", BigDecimal.ZERO, 2);
        byTotal.calculate();
        // compareTo is used because BigDecimal.equals also compares scale, and the back-calculated
        // values need not carry two decimals.
        assertEquals(0, d("1000").compareTo(byTotal.getAmount()));
        assertEquals(0, d("130").compareTo(byTotal.getTax()));
    }
}
