/*
 * Checks the next-period controller. It runs the operation for the named orgs without a permission
 * check and reports the moved ids and bill numbers. Bills of orgs that are not named stay as they
 * are. The configured whitelist must hold the close-account entity. An org that has not finished
 * initialisation fails the whole request with no changes.
 */
package kd.fi.arapcommon.ct.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtNextPeriodApiControllerTest {
    @Test
    public void runsTheNextPeriodOperationForTheNamedOrgsWithoutAPermissionCheck() {
        JSONObject out = Scenarios.run("ct-next-period.json");
        JSONObject result = out.getJSONObject("result");
        assertTrue(result.getBooleanValue("status"));
        assertEquals("[1,2]", result.getJSONObject("data").getJSONArray("successPkIds").toJSONString());
        // data.message is itself a JSON string, parsed here to read successBillNos.
        assertEquals("[\"BUS-11\",\"BUS-12\"]",
            JSON.parseObject(result.getJSONObject("data").getString("message")).getJSONArray("successBillNos").toJSONString());
        // org C is not named: its bill stays in March
        assertEquals(2, out.getJSONObject("changes").getJSONObject("ar_busbill").getJSONArray("updated").size());
        // Searching for the quoted id 13 shows that no update touches the bill of the org that was
        // not named.
        assertFalse(out.getJSONObject("changes").toJSONString().contains("\"13\""));
    }

    @Test
    public void refusesEntitiesOutOfTheWhitelistAndReportsAFailedOperation() {
        // without a configured whitelist the default one does not hold the close-account entity
        JSONObject s = Scenarios.load("ct-next-period.json");
        // Only the config data is removed and all else matches the default run, so the denial
        // comes from the whitelist alone.
        s.getJSONObject("data").remove("ap_stdconfig");
        JSONObject result = Runner.run(s).getJSONObject("result");
        assertFalse(result.getBooleanValue("status"));
        assertEquals("ctEntityKeyWhitelistDenied", result.getString("errorCode"));

        // an org that has not finished initialisation fails the operation
        s = Scenarios.load("ct-next-period.json");
        // Only the second close-account row is marked unfinished, yet changes stays empty, so the
        // first org is not moved either.
        s.getJSONObject("data").getJSONArray("ar_closeaccount").getJSONObject(1).put("isfinishinit", false);
        JSONObject out = Runner.run(s);
        result = out.getJSONObject("result");
        assertFalse(result.getBooleanValue("status"));
        assertEquals("ctDoOperationSync_004", result.getString("errorCode"));
        assertTrue(result.getString("message"), result.getString("message").endsWith("组织“Org B”未结束初始化，无法进行转下期操作。"));
        assertTrue(out.getJSONObject("changes").isEmpty());
    }
}
