/*
 * Checks the scene bill builder, which saves the bill described by a scene file into a test org
 * and audits it. The first test reads the created ap_finapbill and the fields stripped from it.
 * The second test seeds a bill that already uses today's number, gives an org number that has no
 * org yet, and finally names a scene file that does not exist.
 */
package kd.fi.arapcommon.unittest.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class AbstractBuilderTest {
    /**
     * The expected bill number embeds today's date as yyyyMMdd, so it matches on whatever day the
     * test runs.
     */
    private static final String BILLNO = "scene_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_case1";

    @Test
    public void savesTheFilesBillInTheTestOrgWithoutSystemFieldsAndAuditsIt() {
        JSONObject bill = Scenarios.run("scene-bill-builder.json").getJSONObject("changes").getJSONObject("ap_finapbill")
            .getJSONArray("created").getJSONObject(0);
        assertEquals(BILLNO, bill.getString("billno"));
        // C is the status the bill ends with after the audit.
        assertEquals("C", bill.getString("billstatus"));
        assertEquals(100, bill.getIntValue("org"));
        assertEquals(100, bill.getIntValue("pricetaxtotal"));
        JSONObject row = bill.getJSONArray("detailentry").getJSONObject(0);
        assertEquals(80, row.getIntValue("material"));
        // System, creator and settlement fields, and the billhead_lk link entry, must not be
        // carried onto the saved bill; the same goes for the row's e_settledamt.
        for (String gone : new String[] {"settleamount", "creator", "createtime", "billhead_lk"}) {
            assertFalse(gone, bill.containsKey(gone));
        }
        assertFalse(row.containsKey("e_settledamt"));
    }

    @Test
    public void replacesAnEarlierBillOfTheDayCreatesAMissingTestOrgAndNeedsTheFile() {
        JSONObject s = Scenarios.load("scene-bill-builder.json");
        // Bill id 2 already holds today's number, so it must be deleted before the new bill is
        // saved.
        s.getJSONObject("data").getJSONArray("ap_finapbill").add(JSONObject.parseObject("{\"id\": 2, \"billno\": \"" + BILLNO + "\"}"));
        // An org number with no matching bos_org makes the builder create that org, and the new
        // bill is saved under its id.
        s.getJSONObject("run").getJSONArray("args").set(0, "BU-55555555");
        JSONObject changes = Runner.run(s).getJSONObject("changes");
        assertEquals("[\"2\"]", changes.getJSONObject("ap_finapbill").getJSONArray("deleted").toJSONString());
        JSONArray orgs = changes.getJSONObject("bos_org").getJSONArray("created");
        assertEquals("BU-55555555", orgs.getJSONObject(0).getString("number"));
        assertEquals(orgs.getJSONObject(0).getIntValue("id"), changes.getJSONObject("ap_finapbill").getJSONArray("created").getJSONObject(0).getIntValue("org"));

        // Naming a scene file that does not exist ends the run with an error that ends with the
        // file's name.
        s.getJSONObject("run").getJSONArray("args").set(1, "finapbill_case9.json");
        assertTrue(Runner.run(s).getString("error").endsWith("scene file not found: finapbill_case9.json"));
    }
}
