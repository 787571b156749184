/*
 * Checks the ap_journal records created from settle records, each carrying the settled amounts
 * negated. The created list is read by position, so the converter's output order is part of what
 * is checked: the main fin-bill journal first, then one journal per pay-bill row, then record
 * 802's journal.
 */
package kd.fi.arapcommon.journal.convert;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

public class SettleRecordPushJournalConverterTest {
    @Test
    public void writesNegatedSettledAmountsOnTheMainAndRowJournals() {
        JSONArray created = Scenarios.run("settle-record-push-journal.json").getJSONObject("changes")
            .getJSONObject("ap_journal").getJSONArray("created");
        // record 801: main fin bill journal and one per pay-bill row; record 802: its clearing-bill row gives none
        assertEquals(4, created.size());
        JSONObject main = created.getJSONObject(0);
        // Amounts are negated: 100 settled gives -100, and its local amount gives -700. The main
        // journal has bill type 61 and description fin_woff.
        assertEquals(-100, main.getIntValue("finamount"));
        assertEquals(-700, main.getIntValue("localfinamount"));
        assertEquals(500, main.getIntValue("asstact"));
        assertEquals("fin_woff", main.getString("bizdescription"));
        assertEquals(61, main.getIntValue("billtype"));
        // The first pay-bill row journal takes its source entry 8011 and has bill type 62, with
        // precasamount -60.
        JSONObject paidRow = created.getJSONObject(1);
        assertEquals(-60, paidRow.getIntValue("precasamount"));
        assertEquals(8011, paidRow.getIntValue("sourceentryid"));
        assertEquals("paid_woff", paidRow.getString("bizdescription"));
        assertEquals(62, paidRow.getIntValue("billtype"));
        assertEquals("pay_woff", created.getJSONObject(2).getString("bizdescription"));
        // The second row journal belongs to another account, asstact 502, and is described as
        // pay_woff.
        assertEquals(502, created.getJSONObject(2).getIntValue("asstact"));
        // The fourth journal comes from record 802 and carries -30.
        JSONObject liquidation = created.getJSONObject(3);
        assertEquals(802, liquidation.getIntValue("sourcebillid"));
        assertEquals(-30, liquidation.getIntValue("finamount"));
    }
}
