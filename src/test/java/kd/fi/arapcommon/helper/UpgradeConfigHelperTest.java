/*
 * Checks how the upgrade-config helper records and runs a data upgrade of ar_finarbill in the ap
 * tables T_ARAP_UPGRADECONFIG (head) and T_ARAP_UPGRADEENTRY (entries). With the scenario's data
 * count, the first test expects one head written anew, a single done entry flagged as a plugin
 * upgrade, and two bills updated. The second test replaces the config with a count of 200000 and
 * picks a one-month range ending today. Its head gets a 7-day interval and the range is split into
 * five entries, all done.
 */
package kd.fi.arapcommon.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class UpgradeConfigHelperTest {
    @Test
    public void replacesThePluginsTaskAndUpgradesLittleDataInOneDoneEntry() {
        JSONObject out = Scenarios.run("upgrade-config-helper.json");
        JSONObject ap = out.getJSONObject("sql").getJSONObject("ap");
        JSONArray heads = ap.getJSONArray("T_ARAP_UPGRADECONFIG");
        assertEquals(1, heads.size());
        long fid = heads.getJSONObject(0).getLongValue("FID");
        // An FID other than 9 shows that the head was written as a new row rather than left in
        // place.
        assertTrue(fid != 9);
        assertEquals("ar_finarbill", heads.getJSONObject(0).getString("FBIZOBJ"));
        // the head follows its entries
        assertEquals("C", heads.getJSONObject(0).getString("FEXECUTESTATUS"));
        JSONArray entries = ap.getJSONArray("T_ARAP_UPGRADEENTRY");
        assertEquals(1, entries.size());
        // The entry shares the head's FID, which is what links it to that head.
        assertEquals(fid, entries.getJSONObject(0).getLongValue("FID"));
        assertEquals("C", entries.getJSONObject(0).getString("FEXECUTESTATUS"));
        assertEquals(Boolean.TRUE, entries.getJSONObject(0).getBoolean("FISUPGRADEPLUGIN"));
        // bill 3 is dated after the end date
        JSONArray updated = out.getJSONObject("changes").getJSONObject("ar_finarbill").getJSONArray("updated");
        // Bills 1 and 2 are updated, in that order.
        assertEquals(2, updated.size());
        assertEquals("1", updated.getJSONObject(0).getString("id"));
        assertEquals("2", updated.getJSONObject(1).getString("id"));
    }

    @Test
    public void overmuchDataStoresTheTaskFirstAndRunsOnlyTheChosenRange() {
        JSONObject s = Scenarios.load("upgrade-config-helper.json");
        // The put replaces every ap_stdconfig record of the scenario with this single one.
        s.getJSONObject("data").put("ap_stdconfig", JSON.parseArray("[{'id': 1, 'key': 'UpgradeConfigDataCount', 'value': '200000'}]"));
        JSONObject param = s.getJSONObject("run").getJSONArray("args").getJSONObject(0);
        // The range ends on the day the test runs, so the dates the entries cover move with the
        // clock.
        param.put("dateEndTime", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        param.put("upgradeDataRange", "ONE_MONTH");
        JSONObject ap = Runner.run(s).getJSONObject("sql").getJSONObject("ap");
        JSONObject head = ap.getJSONArray("T_ARAP_UPGRADECONFIG").getJSONObject(0);
        assertEquals(7, head.getIntValue("FINTERVALDAYS"));
        // the background run finds the stored head, marks it running, then done from its entries
        assertEquals("C", head.getString("FEXECUTESTATUS"));
        JSONArray entries = ap.getJSONArray("T_ARAP_UPGRADEENTRY");
        assertEquals(5, entries.size());
        for (int i = 0; i < entries.size(); i++) {
            assertEquals("C", entries.getJSONObject(i).getString("FEXECUTESTATUS"));
            // Entries of the split run are not plugin upgrades, unlike the single entry in the
            // first test.
            assertEquals(Boolean.FALSE, entries.getJSONObject(i).getBoolean("FISUPGRADEPLUGIN"));
        }
    }
}
