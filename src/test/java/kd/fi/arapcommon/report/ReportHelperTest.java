/*
 * Checks a report helper that widens a chosen base-data list. The stored scenario's choice comes
 * back as 601 and 602, the customers that share one number.
 */
package kd.fi.arapcommon.report;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class ReportHelperTest {
    @Test
    public void aChosenCustomerStandsForEveryCustomerOfItsNumber() {
        assertEquals("[601,602]", Scenarios.run("report-helper.json").getJSONArray("result").toJSONString());
        JSONObject s = Scenarios.load("report-helper.json");
        // A bos_user choice of 11 comes back unchanged, so a user choice is not widened.
        s.getJSONObject("run").put("args", JSON.parseArray("[{'entity':'bos_user','ids':[11]}]"));
        assertEquals("[11]", Runner.run(s).getJSONArray("result").toJSONString());
    }
}
