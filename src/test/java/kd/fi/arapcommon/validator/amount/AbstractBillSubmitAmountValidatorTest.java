/*
 * Checks the submit amount validator on payable bills. A row, or a head, whose tax-inclusive total
 * differs from amount plus tax is refused. Bill 903 instead passes with its head total corrected
 * to the sum of its rows.
 */
package kd.fi.arapcommon.validator.amount;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

/** Runs through the payables app's example subclass, kd.fi.ap.validator.FinApBillSubmitAmountValidator. */
public class AbstractBillSubmitAmountValidatorTest {
    @Test
    public void refusesRowAndTotalMismatchesAndCorrectsAHeadTotalToTheRowSum() {
        JSONObject out = Scenarios.run("bill-submit-amount.json");
        JSONObject result = out.getJSONObject("result");
        assertEquals("[901,903]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        assertEquals("detailentry第2行,价税合计不等于金额加税额。", errors.getJSONObject(0).getString("message"));
        assertEquals(904L, errors.getJSONObject(1).getLongValue("pk"));
        assertEquals("价税合计不等于金额加税额。", errors.getJSONObject(1).getString("message"));
        JSONObject b903 = out.getJSONObject("changes").getJSONObject("ap_finapbill").getJSONArray("updated").getJSONObject(1);
        // The second value of 903's updated pricetaxtotal, 169.5, is the row sum it was corrected
        // to.
        assertEquals("169.5", b903.getJSONArray("pricetaxtotal").getString(1));
    }
}
