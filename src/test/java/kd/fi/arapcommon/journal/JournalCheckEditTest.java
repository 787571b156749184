/*
 * Drives the journal-check form with scripted events and checks which ap_journal records it
 * deletes and rebuilds. runWith loads the scenario, swaps its event list and merges overrides into
 * the first arap_journalcheck and ap_init records before running. The first test runs the scenario
 * as recorded. The second covers a missing required field, a current period later than the check
 * range, repairing only a selected row, and switching the app to ar.
 */
package kd.fi.arapcommon.journal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class JournalCheckEditTest {
    /**
     * Events must be JSON array text. checkBill and init are JSON objects merged with putAll, so
     * only the named fields change, and null skips the merge. fastjson also accepts the
     * single-quoted text the tests pass.
     */
    private static JSONObject runWith(String events, String checkBill, String init) {
        JSONObject s = Scenarios.load("journal-check-edit.json");
        s.getJSONObject("run").put("events", JSON.parseArray(events));
        JSONObject data = s.getJSONObject("data");
        if (checkBill != null) {
            data.getJSONArray("arap_journalcheck").getJSONObject(0).putAll(JSON.parseObject(checkBill));
        }
        if (init != null) {
            data.getJSONArray("ap_init").getJSONObject(0).putAll(JSON.parseObject(init));
        }
        return Runner.run(s);
    }

    @Test
    public void checksTheOrgsJournalsAndRebuildsTheWrongOnes() {
        JSONObject out = Scenarios.run("journal-check-edit.json");
        JSONObject view = out.getJSONObject("result");
        // The org lookup offers only org 1.
        assertEquals("[1]", view.getJSONObject("controls").getJSONObject("org").getJSONObject("f7").getJSONArray("ids").toJSONString());
        JSONObject journals = out.getJSONObject("changes").getJSONObject("ap_journal");
        assertEquals("[\"9002\",\"9003\"]", journals.getJSONArray("deleted").toJSONString());
        JSONArray created = journals.getJSONArray("created");
        assertEquals(2, created.size());
        for (int i = 0; i < created.size(); i++) {
            JSONObject j = created.getJSONObject(i);
            // Created journals are matched by source bill rather than by position. Bill 103's
            // journal has 300 and 2026-01-20, and the other has 200 and 2026-01-15. Both carry
            // asstact 500.
            boolean bill103 = j.getLongValue("sourcebillid") == 103;
            assertEquals(bill103 ? 300 : 200, j.getIntValue("finamount"));
            assertEquals(bill103 ? "2026-01-20 00:00:00" : "2026-01-15 00:00:00", j.getString("bizdate"));
            assertEquals(500, j.getIntValue("asstact"));
        }
        // After the repair the form lists no mismatched rows.
        assertEquals(0, view.getJSONObject("values").getJSONArray("entry").size());
    }

    @Test
    public void refusesIncompleteChecksAndEarlierPeriodsAndRepairsOnlyTheChosenRows() {
        // Clearing stopdate makes the OK click stop with the required-fields message.
        JSONObject incomplete = runWith("[{'event':'click','key':'btnok'}]", "{'stopdate':null}", null).getJSONObject("result");
        assertEquals("请检查必录字段", incomplete.getJSONArray("messages").getJSONObject(0).getString("text"));

        // With the current period set to 202602, the repair is refused: the message is the second
        // one, the three mismatched rows remain and nothing is written.
        JSONObject passed = runWith("[{'event':'click','key':'btnok'},{'event':'itemClick','key':'advcontoolbarap','item':'repairjournal'}]",
            null, "{'curperiod':202602}");
        assertEquals("仅修复结算组织当前期间及之后的数据，请修改过滤条件。", passed.getJSONObject("result").getJSONArray("messages").getJSONObject(1).getString("text"));
        assertEquals(3, passed.getJSONObject("result").getJSONObject("values").getJSONArray("entry").size());
        assertEquals(0, passed.getJSONObject("changes").size());

        // Selecting row 0 and repairing only chosen rows, with formbill ap_journal, deletes
        // journal 9002 and creates no journal.
        JSONObject chosen = runWith("[{'event':'click','key':'btnok'},{'event':'select','key':'entry','rows':[0]},"
            + "{'event':'itemClick','key':'advcontoolbarap','item':'repjournalchose'}]", "{'formbill':'ap_journal'}", null);
        assertEquals("[\"9002\"]", chosen.getJSONObject("changes").getJSONObject("ap_journal").getJSONArray("deleted").toJSONString());
        // The created list is absent rather than empty.
        assertEquals(null, chosen.getJSONObject("changes").getJSONObject("ap_journal").get("created"));
        assertEquals(0, chosen.getJSONObject("result").getJSONObject("values").getJSONArray("entry").size());

        // Switching the app to ar clears formbill and reloads its combo with the ar bill types
        // plus "all". The string compare also checks their order.
        JSONObject toAr = runWith("[{'event':'setValue','key':'app','value':'ar'}]", null, null).getJSONObject("result");
        assertEquals(null, toAr.getJSONObject("values").get("formbill"));
        assertEquals("[\"ar_finarbill\",\"ar_busbill\",\"cas_recbill\",\"all\"]",
            JSON.toJSONString(toAr.getJSONObject("controls").getJSONObject("formbill").getJSONObject("comboItems").keySet()));
    }
}
