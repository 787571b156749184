/*
 * Runs the freeze helper on synced ap_payapply bills on the group tenant. It checks the freeze
 * request sent to applicant tenant t1, the freeze state recorded on the local bill and the freeze
 * log entry. The freezeVO in the post body is a JSON string, so it is parsed a second time before
 * its ids are read. Variants switch to an entry freeze, to another bill entity, or to running as
 * t1; the last two make no call.
 */
package kd.fi.arapcommon.ct.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtFreezeHelperTest {
    @Test
    public void aGroupFreezeOfSyncedApplyBillsFreezesTheApplicantTenantsBills() {
        JSONObject out = Scenarios.run("ct-freeze-helper.json");
        JSONObject post = out.getJSONArray("calls").getJSONObject(0);
        assertEquals("t1", post.getString("tenant"));
        JSONObject vo = JSONObject.parseObject(post.getJSONObject("body").getString("freezeVO"));
        // G-2 has no source-system bill; G-1's two entries name the same source bill once
        assertEquals("[7001] [70011,70012]", vo.getJSONArray("pkIds") + " " + vo.getJSONArray("entryIds"));
        JSONArray updated = out.getJSONObject("changes").getJSONObject("ap_payapply").getJSONArray("updated");
        // Only one payment apply is updated, and its freezestate is read as the pair unfreeze then
        // allfreeze.
        assertEquals(1, updated.size());
        assertEquals("[\"unfreeze\",\"allfreeze\"]", updated.getJSONObject(0).getJSONArray("freezestate").toJSONString());
        assertEquals("overdue", out.getJSONObject("changes").getJSONObject("ap_freezelog").getJSONArray("created").getJSONObject(0).getString("freezereason"));
    }

    @Test
    public void anEntryFreezeSendsTheSourceEntriesAndOtherBillsOrTenantsSendNothing() {
        JSONObject entry = Scenarios.load("ct-freeze-helper.json");
        // An entry freeze of local entry 12 narrows the request to that entry's source entry 70012
        // under the same source bill 7001, and the state ends as partfreeze.
        entry.getJSONObject("run").getJSONArray("args").getJSONObject(0).fluentPut("entryFreeze", true).fluentPut("entryIds", new int[] {12});
        JSONObject out = Runner.run(entry);
        JSONObject vo = JSONObject.parseObject(out.getJSONArray("calls").getJSONObject(0).getJSONObject("body").getString("freezeVO"));
        assertEquals("[7001] [70012]", vo.getJSONArray("pkIds") + " " + vo.getJSONArray("entryIds"));
        assertEquals("[\"unfreeze\",\"partfreeze\"]", out.getJSONObject("changes").getJSONObject("ap_payapply").getJSONArray("updated")
            .getJSONObject(0).getJSONArray("freezestate").toJSONString());

        JSONObject other = Scenarios.load("ct-freeze-helper.json");
        // With billEntity set to ap_finapbill, no call is made at all.
        other.getJSONObject("run").getJSONArray("args").getJSONObject(0).put("billEntity", "ap_finapbill");
        assertEquals(null, Runner.run(other).getJSONArray("calls"));

        JSONObject child = Scenarios.load("ct-freeze-helper.json");
        // Run as tenant t1, the helper makes no call either.
        child.getJSONObject("context").put("tenantId", "t1");
        assertEquals(null, Runner.run(child).getJSONArray("calls"));
    }
}
