/*
 * Runs the close-period check item on close-period-check.json and checks the results for each
 * organization. It then edits the request to provoke a parameter error and a missing-data error.
 */
package kd.fi.arapcommon.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class ClosePeriodCheckItemApiTest {
    @Test
    public void checksEachFinishedOrganizationOfThePeriod() {
        JSONObject data = Scenarios.run("close-period-check.json").getJSONObject("result").getJSONObject("data");
        // Overall isSuccess is false here because ORG01 fails, even though the second org passes.
        assertEquals(false, data.getBoolean("isSuccess"));
        JSONArray orgs = data.getJSONArray("orgResults");
        assertEquals(2, orgs.size());
        assertEquals("ORG01", orgs.getJSONObject(0).getString("orgNumber"));
        assertEquals(false, orgs.getJSONObject(0).getBoolean("isSuccess"));
        assertEquals(true, orgs.getJSONObject(1).getBoolean("isSuccess"));
    }

    @Test
    public void refusesUnknownCodeAndMissingPeriod() {
        JSONObject s = Scenarios.load("close-period-check.json");
        JSONObject params = s.getJSONObject("run").getJSONObject("params");
        // The code is matched case-sensitively: lower-case ar010 gives param_error, while AR010 is
        // accepted and the period 202701 then finds no data.
        params.put("checkItemCode", "ar010");
        assertEquals("param_error", Runner.run(s).getJSONObject("result").getString("errorCode"));
        params.put("checkItemCode", "AR010");
        params.put("periodNumber", "202701");
        assertEquals("no_data", Runner.run(s).getJSONObject("result").getString("errorCode"));
    }
}
