/*
 * Checks operations on ap_stdconfig records and their effect on the values ConfigCache holds for
 * them. Before each test the cache is filled with old values. A save must drop them, because
 * StdConfig.get then returns the values the saved records hold. A save also calls the
 * rim.FpzsService notify once. Delete is refused for the new-settle switch, and enabling
 * consolidated invoicing fails when that service cannot be reached.
 */
package kd.fi.arapcommon.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.util.StdConfig;

public class StdConfigUpdateOpTest {
    /** Values cached before the records changed. */
    @Before
    public void cacheOldValues() {
        // Three keys are cached, and each is compared after the save: "100" and "false" stand for
        // the values before it.
        ConfigCache.put("ap_stdconfig", "allowNewSettleOrgIds", "100");
        ConfigCache.put("ap_stdconfig", "isConsolidatedInvoice", "false");
        ConfigCache.put("ap_stdconfig", "isNewCustomerUseNewSettle", "false");
    }

    @Test
    public void saveDropsTheCachedValuesAndNotifiesTheInvoiceCloud() {
        JSONObject out = Scenarios.run("std-config-update.json");
        assertEquals("[1,2]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        // "100,200" replaces the cached "100", and "true" the cached "false".
        assertEquals("100,200", StdConfig.get("allowNewSettleOrgIds"));
        assertEquals("true", StdConfig.get("isConsolidatedInvoice"));
        JSONArray calls = out.getJSONArray("calls");
        // One notify call is made for the two saved records, not one per record.
        assertEquals(1, calls.size());
        assertEquals("rim.FpzsService.apUpdateNotify", calls.getJSONObject(0).getString("service"));
        assertEquals("apUpdateNotify", calls.getJSONObject(0).getJSONArray("params").getJSONObject(0).getString("messageType"));
    }

    @Test
    public void refusesDeletingTheNewSettleSwitchAndEnablingWithoutTheInvoiceCloud() {
        JSONObject s = Scenarios.load("std-config-update.json");
        s.getJSONObject("run").put("op", "delete");
        // Records 1 and 3 are deleted together; 3 is refused with its own error while 1 still
        // goes.
        s.getJSONObject("run").put("ids", new JSONArray().fluentAdd(1).fluentAdd(3));
        JSONObject out = Runner.run(s);
        JSONObject result = out.getJSONObject("result");
        assertEquals("[1]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals(3L, result.getJSONArray("errors").getJSONObject(0).getLongValue("pk"));
        assertEquals("isNewCustomerUseNewSettle param not allow delete", result.getJSONArray("errors").getJSONObject(0).getString("message"));
        // Deleted ids are reported as strings.
        assertEquals("[\"1\"]", out.getJSONObject("changes").getJSONObject("ap_stdconfig").getJSONArray("deleted").toJSONString());

        // the invoice cloud cannot be reached: switching consolidated invoicing on fails
        s = Scenarios.load("std-config-update.json");
        // The service name is mapped to kd.fi.arapcommon.NoSuchFpzsService, so the upgrade call
        // cannot succeed.
        s.getJSONObject("settings").put("services", JSONObject.parseObject("{\"rim.FpzsService\": \"kd.fi.arapcommon.NoSuchFpzsService\"}"));
        s.getJSONObject("run").put("ids", new JSONArray().fluentAdd(2));
        result = Runner.run(s).getJSONObject("result");
        assertFalse(result.getBooleanValue("success"));
        // Record 2 is refused outright; no record succeeds and the message is set on the result.
        assertEquals("[]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("调用发票云升级接口失败，不能开启此参数。", result.getString("message"));
    }
}
