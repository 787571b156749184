/*
 * Checks the receive confirmation audit in the group tenant, which asks each org's tenant to audit
 * the sources of its synced confirmations. It also holds posts, the helper the other collaboration
 * tests use to compare web API calls.
 */
package kd.fi.arapcommon.ct.opplugin;

import static org.junit.Assert.assertEquals;

import java.util.TreeSet;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

public class CtReceiveConfirmOpTest {
    /** The web API posts of a run, one "tenant url body" line each, sorted. */
    static String posts(JSONObject out) {
        // A TreeSet sorts the lines and drops exact duplicates, so the comparison ignores call
        // order.
        TreeSet<String> lines = new TreeSet<>();
        // A run without a calls array yields an empty string.
        if (out.getJSONArray("calls") != null) {
            // Only calls of kind webApi count; sync registrations and licence checks are left out.
            out.getJSONArray("calls").stream().map(c -> (JSONObject) c).filter(c -> "webApi".equals(c.getString("call")))
                .forEach(c -> lines.add(c.getString("tenant") + " " + c.getString("url") + " " + c.getJSONObject("body").toJSONString()));
        }
        return String.join("\n", lines);
    }

    @Test
    public void groupAuditAsksEachOrgTenantToAuditTheSourcesOfItsSyncedConfirmations() {
        JSONObject out = Scenarios.run("ct-receive-confirm-op.json");
        assertEquals("[1,2,3,4]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        assertEquals("t1 /v2/ap/ctDoOperationSync {\"ids\":[6001],\"operateKey\":\"audit\",\"entityKey\":\"ar_revcfmbill\"}\n"
            + "t2 /v2/ap/ctDoOperationSync {\"ids\":[6002],\"operateKey\":\"audit\",\"entityKey\":\"ar_revcfmbill\"}", posts(out));
    }
}
