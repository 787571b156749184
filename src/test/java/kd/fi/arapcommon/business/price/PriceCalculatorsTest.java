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
        assertEquals(0, d("1000").compareTo(byTotal.getAmount()));
        assertEquals(0, d("130").compareTo(byTotal.getTax()));
    }

    @Test
    public void localFiguresMultiplyOrDivideByTheRate() {
        PriceLocalCalculator direct = new PriceLocalCalculator(
            new PriceTaxTotalCalculator(d("1"), d("113"), d("13"), "NULL", BigDecimal.ZERO, 2), d("7"), 2, "0");
        direct.calculate();
        assertEquals(d("791.00"), direct.getPriceTaxTotalLocal());
        assertEquals(d("91.00"), direct.getTaxLocal());
        assertEquals(d("700.00"), direct.getAmountLocal());
        PriceLocalCalculator indirect = new PriceLocalCalculator(
            new UnitPriceCalculator(d("1"), d("100"), d("13"), "NULL", BigDecimal.ZERO, 2), d("8"), 2, "1");
        indirect.calculate();
        assertEquals(d("12.50"), indirect.getAmountLocal());
        assertEquals(d("14.13"), indirect.getPriceTaxTotalLocal());
    }

    @Test
    public void foreignEditsKeepTheLineBalanced() {
        FxCalculator taxEdited = new FxCalculator(d("14"), d("100"), d("113"), BigDecimal.ZERO, true, true, true, false, false, false);
        taxEdited.calculate();
        assertEquals(0, d("99").compareTo(taxEdited.getAmount()));
        FxCalculator totalEdited = new FxCalculator(d("13"), d("100"), d("120"), BigDecimal.ZERO, false, false, false, false, true, false);
        totalEdited.calculate();
        assertEquals(0, d("107").compareTo(totalEdited.getAmount()));
    }
}
