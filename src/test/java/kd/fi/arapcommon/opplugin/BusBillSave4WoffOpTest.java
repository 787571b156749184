/*
 * Checks how saving AP business bills handles self write-off, with and without fast audit, by
 * reading the changes the runner records for each entity. An updated row holds each changed field
 * as an array whose element at index 1 is read as the new value. Before each test the cached
 * selfWoffAuditType is dropped from ConfigCache, so a value left by an earlier run cannot choose
 * the path. The second test removes ap_stdconfig from the data to take the path without fast
 * audit.
 */
package kd.fi.arapcommon.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;

public class BusBillSave4WoffOpTest {
    @Before
    public void forgetTheCachedAuditType() {
        ConfigCache.remove("ap_stdconfig", "selfWoffAuditType");
    }

    @Test
    public void fastAuditBooksAndJournalsTheSelfWriteOffBillsInTheSave() {
        JSONObject out = Scenarios.run("bus-bill-save-woff.json");
        // All three bills count as saved, even the one that is not audited in the save.
        assertEquals("[301,302,303]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        JSONArray updated = out.getJSONObject("changes").getJSONObject("ap_busbill").getJSONArray("updated");
        JSONObject b301 = updated.getJSONObject(0);
        assertEquals("C", b301.getJSONArray("billstatus").get(1));
        assertEquals(7L, b301.getJSONArray("auditor").getLongValue(1));
        // booked no earlier than the organisation's current AP close-account date
        assertEquals("2024-02-01 00:00:00", b301.getJSONArray("bookdate").get(1));
        // The third bill gets 2024-03-05, so not every bill is booked on the same date.
        assertEquals("2024-03-05 00:00:00", updated.getJSONObject(2).getJSONArray("bookdate").get(1));
        // The second updated bill has no billstatus change, so it was not audited here.
        assertNull(updated.getJSONObject(1).get("billstatus"));
        JSONArray journals = out.getJSONObject("changes").getJSONObject("ap_journal").getJSONArray("created");
        // Only two journal entries are made, and the first is sourced from bill 301.
        assertEquals(2, journals.size());
        assertEquals(301L, journals.getJSONObject(0).getLongValue("sourcebillid"));
        assertEquals(-20, journals.getJSONObject(1).getIntValue("busamount"));
    }

    @Test
    public void withoutFastAuditTheBillsAreSubmittedAndAuditedAfterTheSave() {
        JSONObject s = Scenarios.load("bus-bill-save-woff.json");
        s.getJSONObject("data").remove("ap_stdconfig");
        JSONObject changes = Runner.run(s).getJSONObject("changes");
        JSONArray updated = changes.getJSONObject("ap_busbill").getJSONArray("updated");
        // Without fast audit two bills are updated. The second is audited, with status C, but gets
        // no book date, and no journal is written at all.
        assertEquals(2, updated.size());
        assertEquals("C", updated.getJSONObject(1).getJSONArray("billstatus").get(1));
        assertNull(updated.getJSONObject(1).get("bookdate"));
        assertFalse(changes.containsKey("ap_journal"));

        // an adjustment bill left without a number fails the whole save
        s = Scenarios.load("bus-bill-save-woff.json");
        // fluentRemove returns the same object, so the isadjust flag is set on row 1 after its
        // number is removed.
        s.getJSONObject("data").getJSONArray("ap_busbill").getJSONObject(1).fluentRemove("billno").put("isadjust", true);
        JSONObject out = Runner.run(s);
        assertFalse(out.getJSONObject("result").getBooleanValue("success"));
        assertTrue(out.getJSONObject("result").getString("message").contains("暂估单"));
        // No entity shows any change, so the bills that kept their numbers are not written either.
        assertTrue(out.getJSONObject("changes").isEmpty());
    }
}
