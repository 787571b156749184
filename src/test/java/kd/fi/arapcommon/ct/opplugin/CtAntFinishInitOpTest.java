package kd.fi.arapcommon.ct.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

/** The stand-in's licence check always refuses, so the tenant calls behind it cannot run here. */
public class CtAntFinishInitOpTest {
    @Test
    public void antiFinishOnTheGroupTenantStopsAtTheRefusedLicenceWithoutNotifyingTenants() {
        JSONObject out = Scenarios.run("ct-ant-finish-init.json");
        assertEquals("[1,2]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        assertEquals("[{\"call\":\"checkGrayLicense\",\"item\":\"arap_ctsy_license\",\"hasLicense\":false}]",
            out.getJSONArray("calls").toJSONString());
    }
}
