/*
 * Checks that a registered extension plug-in can veto validator messages, both for a marked bill
 * and for a given message code, before they become errors.
 */
package kd.fi.arapcommon.validator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

/** Runs through the receivables app's example subclass kd.fi.ar.validator.FinArAmountValidator and the example
 * extension plug-in kd.fi.ext.SkipErrorsOfMarkedBills. */
public class ArApCommonValidatorTest {
    @Test
    public void anExtensionPlugInVetoesMessagesByBillAndByCode() {
        JSONObject result = Scenarios.run("arap-common-validator.json").getJSONObject("result");
        // With the plug-in, 1002 to 1004 pass and one error remains, saying the receivable amount
        // cannot be negative.
        assertEquals("[1002,1003,1004]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals(1, result.getJSONArray("errors").size());
        assertEquals("应收金额不能为负数。", result.getJSONArray("errors").getJSONObject(0).getString("message"));

        // with no plug-in registered every message is added
        JSONObject s = Scenarios.load("arap-common-validator.json");
        s.getJSONObject("settings").remove("extensions");
        result = Runner.run(s).getJSONObject("result");
        // Without the plug-in only 1004 passes, and the third error says the receivable amount is
        // zero.
        assertEquals("[1004]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("应收金额为零。", result.getJSONArray("errors").getJSONObject(2).getString("message"));
    }
}
