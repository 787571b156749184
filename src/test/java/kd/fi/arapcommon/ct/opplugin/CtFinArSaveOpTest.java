/*
 * Checks the finance receivable bill save under cross-tenant collaboration. Synced bills get their
 * header source id, entry source ids and link rows pointed at local sources, the write-off is
 * reported to the group, and a transfer source gets locked amounts. Further tests add a bill that
 * is not from collaboration, switch the cross-tenant parameter off, and break the input in ways
 * that must fail the whole save. assertRefused and linked turn the output into short strings for
 * comparison.
 */
package kd.fi.arapcommon.ct.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtFinArSaveOpTest {
    @Test
    public void linksSyncedBillsToLocalSourcesReportsWriteOffAndLocksTransferSources() {
        JSONObject out = Scenarios.run("ct-finar-save.json");
        assertEquals("[1,2]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        // The first two updated rows are the saved bills; the third, at index 2, is a bill whose
        // entry carries the locked amounts.
        JSONArray updated = out.getJSONObject("changes").getJSONObject("ar_finarbill").getJSONArray("updated");
        // AR-1 from the business bill 900, AR-2 transferred from the local finance bill 3
        assertEquals("900 900/901 900/901", linked(updated.getJSONObject(0)));
        assertEquals("3 3/31 3/31", linked(updated.getJSONObject(1)));
        // Changed fields come as arrays and index 1 is the element read, as linked also does.
        JSONObject src = updated.getJSONObject(2).getJSONArray("entry").getJSONArray(1).getJSONObject(0);
        // The source entry ends with 30 locked and 70 still unlocked.
        assertEquals("30 70", src.getString("e_lockedamt") + " " + src.getString("e_unlockamt"));
        JSONArray calls = out.getJSONArray("calls");
        assertEquals(1, calls.size());
        // The only call reports GAR-1 to tenant grp.
        assertEquals("grp /v2/ar/finArWriteOff [\"GAR-1\"]", calls.getJSONObject(0).getString("tenant") + " " + calls.getJSONObject(0).getString("url")
            + " " + calls.getJSONObject(0).getJSONObject("body").getJSONArray("billNos").toJSONString());
    }

    @Test
    public void aBillNotFromCollaborationSavedAlongsideKeepsItsSourceIdsAndGetsNoLink() {
        JSONObject s = Scenarios.load("ct-finar-save.json");
        // Bill 5 has plain e_srcid and e_srcentryid but no source-system ids.
        s.getJSONObject("data").getJSONArray("ar_finarbill").add(JSONObject.parseObject(
            "{\"id\": 5, \"billno\": \"AR-5\", \"org\": 101, \"entry\": [{\"id\": 51, \"e_srcid\": \"8900\", \"e_srcentryid\": \"8901\"}]}"));
        // Adding 5 to the run's ids saves it alongside bills 1 and 2.
        s.getJSONObject("run").put("ids", JSONArray.parseArray("[1, 2, 5]"));
        JSONArray updated = Runner.run(s).getJSONObject("changes").getJSONObject("ar_finarbill").getJSONArray("updated");
        // It comes fourth in the updated list, after the two saved bills and the locked source.
        assertEquals(5, updated.getJSONObject(3).getIntValue("id"));
        JSONObject entry = updated.getJSONObject(3).getJSONArray("entry").getJSONArray(1).getJSONObject(0);
        // Its source ids stay 8900/8901 and its entry_lk list is empty.
        assertEquals("8900/8901 []", entry.getString("e_srcid") + "/" + entry.getString("e_srcentryid") + " " + entry.getJSONArray("entry_lk"));
    }

    @Test
    public void withoutCollaborationTheBillsSavePlainly() {
        JSONObject s = Scenarios.load("ct-finar-save.json");
        // Setting arap_cross_tenant to false in the app parameters turns collaboration off.
        s.getJSONObject("settings").getJSONObject("appParams").getJSONObject("4K+3K873AB93").getJSONObject("1").put("arap_cross_tenant", false);
        JSONObject out = Runner.run(s);
        assertEquals("[1,2]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        // The output must have neither calls nor ar_finarbill changes; the whole output is passed
        // as the failure message.
        assertFalse(out.toJSONString(), out.containsKey("calls") || out.getJSONObject("changes").containsKey("ar_finarbill"));
    }

    @Test
    public void duplicateSyncsAndRefusedWriteOffsStopTheSave() {
        JSONObject s = Scenarios.load("ct-finar-save.json");
        // Bill 4 reuses source-system bill 7001 and entry 7011, making a duplicate sync that must
        // refuse the save.
        s.getJSONObject("data").getJSONArray("ar_finarbill").add(JSONObject.parseObject(
            "{\"id\": 4, \"billno\": \"AR-4\", \"org\": 101, \"entry\": [{\"id\": 41, \"e_srcsysbillid\": \"7001\", \"e_srcsysbillentryid\": \"7011\"}]}"));
        // Only the refusal is checked here, not its message.
        assertRefused(Runner.run(s), null);

        s = Scenarios.load("ct-finar-save.json");
        // Removing the source-system entry id from the second bill's first entry fails the save
        // with a message naming that field.
        s.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(1).getJSONArray("entry").getJSONObject(0).remove("e_srcsysbillentryid");
        assertRefused(Runner.run(s), "来源系统单据分录id");

        s = Scenarios.load("ct-finar-save.json");
        // Replacing the whole replies object makes the write-off report return status false.
        s.getJSONObject("settings").put("replies", JSONObject.parseObject("{\"/v2/ar/finArWriteOff\": {\"status\": false, \"message\": \"GAR-1 not found\"}}"));
        assertRefused(Runner.run(s), "GAR-1 not found");

        s = Scenarios.load("ct-finar-save.json");
        s.getJSONObject("settings").remove("replies"); // no tenant serves the write-off
        // With no reply configured, the runner reports that no tenant serves the url, and that
        // text ends up in the failure message.
        assertRefused(Runner.run(s), "no tenant serves /v2/ar/finArWriteOff");
    }

    /**
     * A refused save has success false, an empty success list and no ar_finarbill changes. The
     * message is checked as a substring only when one is given, and the whole output is used as
     * the assertion message.
     */
    private static void assertRefused(JSONObject out, String message) {
        JSONObject result = out.getJSONObject("result");
        assertEquals(out.toJSONString(), "false []", result.getString("success") + " " + result.getJSONArray("successPkIds").toJSONString());
        if (message != null) {
            assertTrue(result.getString("message"), result.getString("message").contains(message));
        }
        assertNull(out.getJSONObject("changes").get("ar_finarbill"));
    }

    /** A saved bill's header source id, its entry's source bill/entry ids and its link row's source bill/entry ids. */
    private static String linked(JSONObject bill) {
        JSONObject entry = bill.getJSONArray("entry").getJSONArray(1).getJSONObject(0);
        // The first link row of the entry is the one compared.
        JSONObject link = entry.getJSONArray("entry_lk").getJSONObject(0);
        return bill.getJSONArray("sourcebillid").getString(1) + " " + entry.getString("e_srcid") + "/" + entry.getString("e_srcentryid") + " "
            + link.getString("entry_lk_sbillid") + "/" + link.getString("entry_lk_sid");
    }
}
