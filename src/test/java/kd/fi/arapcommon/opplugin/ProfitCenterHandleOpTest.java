/*
 * Checks which profit-center fields a submit prepares, reported under "entity.op" in the runner's
 * prepared output. The test runs an ar_receivedbill, then moves the data to ap_finapbill and
 * changes only run.entity before running again.
 */
package kd.fi.arapcommon.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class ProfitCenterHandleOpTest {
    @Test
    public void preparesTheProfitCenterFieldsUnderTheNamesOfTheBill() {
        JSONObject out = Scenarios.run("profit-center-handle.json");
        assertEquals("[601,602]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        // The received bill's entry fields carry the e_ prefix; the two plan fields have no prefix
        // in either run.
        assertEquals("[\"e_profitcenter\",\"e_cprofitcenter\",\"planprofitcenter\",\"plancprofitcenter\"]",
            out.getJSONObject("prepared").getJSONArray("ar_receivedbill.submit").toJSONString());

        // a finance bill names its entry fields without the e_ prefix
        JSONObject s = Scenarios.load("profit-center-handle.json");
        s.getJSONObject("data").put("ap_finapbill", s.getJSONObject("data").remove("ar_receivedbill"));
        s.getJSONObject("run").put("entity", "ap_finapbill");
        // Only the two entry fields lose their prefix; the plan fields stay as they were.
        assertEquals("[\"profitcenter\",\"cprofitcenter\",\"planprofitcenter\",\"plancprofitcenter\"]",
            Runner.run(s).getJSONObject("prepared").getJSONArray("ap_finapbill.submit").toJSONString());
    }
}
