package kd.fi.arapcommon.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

public class ProfitCenterValidatorTest {
    /** Only AP-1's org has profit center on: its second row lacks the counter profit center. */
    @Test
    public void refusesTheBillsWithARowLackingAProfitCenterNamingTheRow() {
        JSONObject out = Scenarios.run("profit-center-validator.json");
        assertEquals("kd.bos.exception.KDBizException: AP-1：启用利润中心，明细第2行利润中心、对方利润中心字段为必录，请检查配置。\n", out.getString("error"));
        assertEquals("[{\"call\":\"invokeBizService\",\"service\":\"bd.ProfitCenterService.batchEnableProfitCenter\",\"params\":[[100,200]]}]",
            out.getJSONArray("calls").toJSONString());
    }
}
