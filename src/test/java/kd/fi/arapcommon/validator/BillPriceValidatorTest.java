/*
 * Checks the price validator on ap_finapbill. On submit it refuses rows with a negative unit price
 * and rows whose quantity, tax, amount and discount mix signs; on save it checks only the price.
 */
package kd.fi.arapcommon.validator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class BillPriceValidatorTest {
    @Test
    public void submitKeepsOutBillsWithNegativePriceOrMixedSigns() {
        JSONObject result = Scenarios.run("bill-price-submit.json").getJSONObject("result");
        assertEquals("[601]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        assertEquals(2, errors.size());
        // The message reads: detail row 1, the unit price must be greater than or equal to 0.
        assertEquals("“明细”第1行：单价要大于等于0。", errors.getJSONObject(0).getString("message"));
        assertEquals(true, errors.getJSONObject(1).getString("message").startsWith("“明细”第2行，数量、税额、金额、折扣额"));
    }

    @Test
    public void saveChecksPriceButNotSigns() {
        JSONObject s = Scenarios.load("bill-price-submit.json");
        // Save is given the same operation settings as submit, so the missing sign check comes
        // from the operation itself and not from its settings.
        s.getJSONObject("settings").getJSONObject("operations").getJSONObject("ap_finapbill")
            .put("save", s.getJSONObject("settings").getJSONObject("operations").getJSONObject("ap_finapbill").get("submit"));
        s.getJSONObject("run").put("op", "save");
        JSONArray errors = Runner.run(s).getJSONObject("result").getJSONArray("errors");
        assertEquals(1, errors.size());
        assertEquals("“明细”第1行：单价要大于等于0。", errors.getJSONObject(0).getString("message"));
    }
}
