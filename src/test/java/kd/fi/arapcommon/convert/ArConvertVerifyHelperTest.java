/*
 * Checks the verify helper run before receivables are converted. For the scenario's default
 * target, selected bills already linked to an invoicing request are refused in one error that
 * lists their numbers joined with "、". An ar_invoice target gets its own KDBizException naming the
 * linked bill. Other targets, and scenarios without links, pass.
 */
package kd.fi.arapcommon.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class ArConvertVerifyHelperTest {
    @Test
    public void refusesSelectedBillsAlreadyPushedToAnInvoicingRequest() {
        String error = Scenarios.run("ar-convert-verify.json").getString("error");
        // The error string is passed as the assertion message so a failure shows what was actually
        // thrown.
        assertTrue(error, error.contains("已通过开票申请进行开票"));
        assertTrue(error.contains("AR-11") && error.contains("AR-12") && error.contains("、"));
        // AR-13 has no invoicing link, so it is not listed.
        assertFalse(error.contains("AR-13"));
    }

    @Test
    public void checksInvoicesWithTheirOwnMessageAndLetsOtherTargetsAndUnlinkedBillsThrough() {
        String error = Scenarios.runWith("ar-convert-verify.json", "args", args("ar_invoice")).getString("error");
        assertEquals("kd.bos.exception.KDBizException: 单据：AR-11，已通过开票单进行开票，请检查。", error);

        JSONObject other = Scenarios.runWith("ar-convert-verify.json", "args", args("ar_finarbill"));
        assertNull(other.get("error"));

        JSONObject unlinked = Scenarios.load("ar-convert-verify.json");
        // Without the "links" data no bill counts as already pushed, so nothing is refused.
        unlinked.remove("links");
        assertNull(Runner.run(unlinked).get("error"));
    }

    private static JSONArray args(String target) {
        JSONArray args = Scenarios.load("ar-convert-verify.json").getJSONObject("run").getJSONArray("args");
        // Index 2 of the run arguments is the target entity, replaced here on a fresh copy of the
        // scenario's args.
        args.set(2, target);
        return args;
    }
}
