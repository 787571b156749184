package kd.fi.arapcommon.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

/** The validator builds its messages without handing them on; what shows is the one profit-center lookup it makes. */
public class ProfitCenterValidatorTest {
    @Test
    public void asksTheProfitCenterServiceOnceForTheBillsOrgs() {
        JSONObject out = Scenarios.run("profit-center-validator.json");
        assertEquals("[{\"call\":\"invokeBizService\",\"service\":\"bd.ProfitCenterService.batchEnableProfitCenter\",\"params\":[[100,200]]}]",
            out.getJSONArray("calls").toJSONString());
        assertEquals("{}", out.getJSONObject("changes").toJSONString());
    }
}
