/*
 * Tests freezing and unfreezing of payable finance bills on finap-bill-freeze.json, where run arg
 * 0 lists the targets and arg 1 set to false unfreezes. states reads the bill and row freeze
 * states from the updated bills, and logs reads the created freeze log rows. Each joins its
 * findings into one string so the assertions stay compact.
 */
package kd.fi.arapcommon.api.freeze;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class AbstractBillFrezzeServiceTest {
    @Test
    public void freezesWholeBillsAndSingleRowsAndLogsEach() {
        JSONObject out = Scenarios.run("finap-bill-freeze.json");
        // bill 11 frozen whole; bill 12 only row 122, so the bill is part frozen
        assertEquals("11 allfreeze [allfreeze, allfreeze]; 12 partfreeze [unfreeze, allfreeze]", states(out));
        // Bill 11 logs one bill-range entry, and bill 12 logs one entry-range entry for its row
        // 122.
        assertEquals("11 - bill allfreeze auto in-transit prepayment; 12 122 entry allfreeze auto in-transit prepayment", logs(out));
    }

    @Test
    public void unfreezingRowsDerivesTheBillStateFromAllRows() {
        JSONObject s = Scenarios.load("finap-bill-freeze.json");
        for (Object b : s.getJSONObject("data").getJSONArray("ap_finapbill")) {
            JSONObject bill = (JSONObject) b;
            // Starts every bill and plan row fully frozen so that unfreezing has something to
            // change.
            bill.put("freezestate", "allfreeze");
            for (Object r : bill.getJSONArray("planentity")) {
                ((JSONObject) r).put("e_freezestate", "allfreeze");
            }
        }
        s.getJSONObject("run").getJSONArray("args").set(1, false);
        JSONObject out = Runner.run(s);
        // unfreezing one row of two leaves bill 12 part frozen, not unfrozen
        assertEquals("11 unfreeze [unfreeze, unfreeze]; 12 partfreeze [allfreeze, unfreeze]", states(out));

        // An empty target list must change nothing, which gives an empty change set.
        s.getJSONObject("run").getJSONArray("args").set(0, new JSONArray());
        assertEquals("{}", Runner.run(s).getJSONObject("changes").toString());
    }

    private static String states(JSONObject out) {
        List<String> states = new ArrayList<>();
        for (Object u : out.getJSONObject("changes").getJSONObject("ap_finapbill").getJSONArray("updated")) {
            JSONObject bill = (JSONObject) u;
            List<String> rows = new ArrayList<>();
            // Each changed field is recorded as a pair, and index 1 is read as the resulting
            // value, both for the planentity rows and for freezestate.
            for (Object r : bill.getJSONArray("planentity").getJSONArray(1)) {
                rows.add(((JSONObject) r).getString("e_freezestate"));
            }
            states.add(bill.getString("id") + " " + bill.getJSONArray("freezestate").getString(1) + " " + rows);
        }
        return String.join("; ", states);
    }

    private static String logs(JSONObject out) {
        List<String> logs = new ArrayList<>();
        for (Object c : out.getJSONObject("changes").getJSONObject("ap_freezelog").getJSONArray("created")) {
            JSONObject log = (JSONObject) c;
            // A whole-bill log has an empty billentryid, which is shown as a dash; the other
            // fields follow in a fixed order.
            logs.add(log.getString("billid") + " " + (log.getString("billentryid").isEmpty() ? "-" : log.getString("billentryid")) + " "
                + log.getString("oprange") + " " + log.getString("businessop") + " " + log.getString("optype") + " " + log.getString("freezereason"));
        }
        return String.join("; ", logs);
    }
}
