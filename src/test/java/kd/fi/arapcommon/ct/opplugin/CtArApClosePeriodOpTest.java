package kd.fi.arapcommon.ct.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

/** The stand-in's licence check always refuses, so the tenant calls behind it cannot run here. */
public class CtArApClosePeriodOpTest {
    @Test
    public void closeStopsAtTheRefusedLicenceWithoutForwardingToTenants() {
        JSONObject s = Scenarios.load("ct-licensed-ops.json");
        s.put("run", JSONObject.parseObject("{\"kind\": \"operation\", \"entity\": \"ap_init\", \"op\": \"closeperiod\", \"ids\": [1, 2]}"));
        JSONObject out = host.Runner.run(s);
        assertEquals("[1,2]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        assertEquals("[{\"call\":\"checkGrayLicense\",\"item\":\"arap_ctsy_license\",\"hasLicense\":false}]",
            out.getJSONArray("calls").toJSONString());
    }
}
