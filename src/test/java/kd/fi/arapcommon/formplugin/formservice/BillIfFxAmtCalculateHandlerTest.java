package kd.fi.arapcommon.formplugin.formservice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

public class BillIfFxAmtCalculateHandlerTest {
    @Test
    public void aFineTunedAmountMovesTheTaxAndTheHeaderButAnAmountOutOfToleranceIsRefused() {
        JSONObject view = Scenarios.run("bill-fx-amount.json").getJSONObject("result");
        JSONObject bill = view.getJSONObject("values");
        JSONObject row = bill.getJSONArray("entry").getJSONObject(0);
        // 100.04 is taken: with a fixed price-tax total the tax absorbs it, local figures follow the rate 7
        assertEquals("100.04", row.getString("e_amount"));
        assertEquals("12.96", row.getString("e_tax"));
        assertEquals("113", row.getString("e_recamount"));
        assertEquals("700.28", row.getString("e_localamt"));
        assertEquals("90.72", row.getString("e_taxlocalamt"));
        assertEquals("100.04", row.getString("e_unconfirmamt"));
        assertEquals("100.04", bill.getString("amount"));
        assertEquals("12.96", bill.getString("tax"));
        assertEquals("700.28", bill.getString("localamt"));
        assertEquals("100.04", bill.getString("unwoffnotaxamt"));
        // 101 is 1 away from the price-based amount, beyond the 0.05 tolerance: refused, nothing changes
        assertEquals(1, view.getJSONArray("messages").size());
        assertEquals(true, view.getJSONArray("messages").getJSONObject(0).getString("text").contains("ARBUS-100"));
    }
}
