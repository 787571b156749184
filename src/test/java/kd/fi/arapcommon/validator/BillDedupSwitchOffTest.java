package kd.fi.arapcommon.validator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

/** In a JVM of its own (the parameter cache lives as long as the JVM): pushArBusBillOnlyOnce = false lets all through. */
public class BillDedupSwitchOffTest {
    @Test
    public void switchOffSkipsTheDedupCheck() {
        JSONObject s = Scenarios.load("bill-dedup.json");
        s.getJSONObject("data").getJSONArray("ap_stdconfig").add(JSONObject.parseObject("{\"id\":2,\"key\":\"pushArBusBillOnlyOnce\",\"value\":\"FALSE\"}"));
        JSONObject result = Runner.run(s).getJSONObject("result");
        assertEquals("[701,702,703]", result.getJSONArray("successPkIds").toJSONString());
    }
}
