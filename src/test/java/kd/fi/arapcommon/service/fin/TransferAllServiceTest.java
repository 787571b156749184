/*
 * Runs the transfer-all service, which splits source payables over transfer tags into new
 * payables, and checks the created bills, their rows and their attachments. Each source bill's
 * share of each tag's total follows its part of the source total, and the last bill and tag take
 * what is left. The new bills' status follows the isTransferasSaved setting in ap_stdconfig, whose
 * cached value is cleared before each test. An out-of-range amount or a missing source bill makes
 * the run report an error and create no payable.
 */
package kd.fi.arapcommon.service.fin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;

public class TransferAllServiceTest {
    /** The saved-only switch is read afresh by each test, not from another test's cache. */
    @Before
    public void forgetTheSwitch() {
        // Without this, a value cached by an earlier test, such as the true set by the saved-only
        // test, would carry over into the next one.
        ConfigCache.remove("ap_stdconfig", "isTransferasSaved");
    }

    @Test
    public void splitsEachBillOverTheTagsAndTheLastBillAndTagTakeTheRest() {
        JSONObject changes = Scenarios.run("transfer-all.json").getJSONObject("changes");
        JSONObject bills = changes.getJSONObject("ap_finapbill");
        JSONArray created = bills.getJSONArray("created");
        // AP-001 (60 of 100) gets 42 of tag 601's 70 and 18 of tag 602's 30; AP-002 the rest: 28 and 12
        assertEquals(4, created.size());
        // Bills split from AP-001 keep its two rows, while AP-002's have one, and the rows sum to
        // the bill total: 31.5 + 10.5 = 42.
        assertBill(created.getJSONObject(0), 601, "42", "31.5", "10.5");
        assertBill(created.getJSONObject(1), 602, "18", "13.5", "4.5");
        assertBill(created.getJSONObject(2), 601, "28", "28");
        assertBill(created.getJSONObject(3), 602, "12", "12");
        // Without the saved-only setting the bills are created in status B.
        assertEquals("B", created.getJSONObject(3).getString("billstatus"));
        // The second updated bill's istransferred goes from unset to true.
        assertEquals("[null,true]", bills.getJSONArray("updated").getJSONObject(1).getJSONArray("istransferred").toJSONString());
        // AP-001's attachment, carried by the push, goes onto both bills split from it
        JSONArray files = changes.getJSONObject("bos_attachment").getJSONArray("created");
        // The i-th attachment belongs to the i-th created bill by pkid, so the two are the bills
        // split from AP-001.
        assertEquals(2, files.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(created.getJSONObject(i).getString("id") + " attachmentpanel contract.pdf", files.getJSONObject(i).getString("pkid") + " "
                + files.getJSONObject(i).getString("attachkey") + " " + files.getJSONObject(i).getString("name"));
        }
    }

    @Test
    public void keepsTheBillsSavedWhenSetUpSoAndSavesNothingOutOfRange() {
        JSONObject s = Scenarios.load("transfer-all.json");
        // With isTransferasSaved set to true, the created bills stay in status A.
        s.getJSONObject("data").put("ap_stdconfig", JSONArray.parseArray("[{\"id\": 1, \"key\": \"isTransferasSaved\", \"value\": \"true\"}]"));
        JSONArray created = Runner.run(s).getJSONObject("changes").getJSONObject("ap_finapbill").getJSONArray("created");
        assertEquals("A", created.getJSONObject(0).getString("billstatus"));

        s = Scenarios.load("transfer-all.json");
        s.getJSONObject("data").getJSONArray("ap_transferinfo").getJSONObject(0).getJSONArray("tagentry").getJSONObject(1)
            .put("transpricetaxtotal", new BigDecimal("12345678901234"));
        JSONObject out = Runner.run(s);
        // A 14-digit total on tag 602 makes the run fail with the amount-range message.
        assertTrue(out.getString("error"), out.getString("error").contains("超出金额范围"));
        // After the failure no payable is created or updated.
        assertNull(out.getJSONObject("changes").getJSONObject("ap_finapbill"));
    }

    @Test
    public void refusesTheTransferWhenASourceBillIsMissingAndSavesNothing() {
        JSONObject s = Scenarios.load("transfer-all.json");
        // Pointing the second source entry at id 8299, which no bill has, makes the run fail with
        // an error that names that id.
        s.getJSONObject("data").getJSONArray("ap_transferinfo").getJSONObject(0).getJSONArray("entryentity").getJSONObject(1).put("id", 8299);
        JSONObject out = Runner.run(s);
        assertTrue(out.getString("error"), out.getString("error").contains("8299"));
        assertNull(out.getJSONObject("changes").getJSONObject("ap_finapbill"));
    }

    /**
     * Checks the counterparty, the bill total and the total of each detail row in order, using
     * compareTo so 42 equals 42.00; the row count must match exactly.
     */
    private static void assertBill(JSONObject bill, int asstact, String total, String... rows) {
        assertEquals(asstact, bill.getIntValue("asstact"));
        assertEquals(0, new BigDecimal(total).compareTo(bill.getBigDecimal("pricetaxtotal")));
        JSONArray entries = bill.getJSONArray("detailentry");
        assertEquals(rows.length, entries.size());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(0, new BigDecimal(rows[i]).compareTo(entries.getJSONObject(i).getBigDecimal("e_pricetaxtotal")));
        }
    }
}
