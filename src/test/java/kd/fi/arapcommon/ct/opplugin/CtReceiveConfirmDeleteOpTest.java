/*
 * Checks the receive confirmation delete from both sides. A group delete reaches the source bills
 * in each tenant, a child delete reaches the linked group confirmation, and a child call flagged
 * IS_FROM_CT_API_INVOKE sends nothing.
 */
package kd.fi.arapcommon.ct.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtReceiveConfirmDeleteOpTest {
    /**
     * Loads the shared confirmation scenario, sets the tenant and account, runs delete with the
     * given option JSON, and sets every bill's billstatus to A before the run.
     */
    private static JSONObject delete(String tenant, String account, String option) {
        JSONObject s = Scenarios.load("ct-receive-confirm-op.json");
        s.getJSONObject("context").put("tenantId", tenant);
        s.getJSONObject("context").put("accountId", account);
        s.getJSONObject("run").put("op", "delete");
        s.getJSONObject("run").put("option", JSONObject.parseObject(option));
        s.getJSONObject("data").getJSONArray("ar_revcfmbill").forEach(b -> ((JSONObject) b).put("billstatus", "A"));
        return Runner.run(s);
    }

    @Test
    public void groupDeleteReachesTheSourcesAndChildDeleteReachesTheLinkedGroupConfirmations() {
        JSONObject out = delete("grp", "1", "{}");
        // All four confirmations are deleted locally.
        assertEquals(4, out.getJSONObject("changes").getJSONObject("ar_revcfmbill").getJSONArray("deleted").size());
        assertEquals("t1 /v2/ap/ctDoOperationSync {\"ids\":[6001],\"operateKey\":\"delete\",\"entityKey\":\"ar_revcfmbill\"}\n"
            + "t2 /v2/ap/ctDoOperationSync {\"ids\":[6002],\"operateKey\":\"delete\",\"entityKey\":\"ar_revcfmbill\"}",
            CtReceiveConfirmOpTest.posts(out));

        assertEquals("grp /v2/ap/ctDoOperationSync {\"ids\":[9003],\"operateKey\":\"delete\",\"entityKey\":\"ar_revcfmbill\"}",
            CtReceiveConfirmOpTest.posts(delete("t1", "11", "{}")));
        // With IS_FROM_CT_API_INVOKE set, the same child run makes no web API post.
        assertEquals("", CtReceiveConfirmOpTest.posts(delete("t1", "11", "{\"IS_FROM_CT_API_INVOKE\": \"true\"}")));
    }
}
