/*
 * Checks that the org-reset helper moves preset rows in the ar database to a new root org. orgs
 * flattens the recorded SQL state into "FID:FCREATEORGID/FORGID" for each T_AR_PAYPROPERTY row,
 * followed by the FORGID of the first T_AR_RPASCHEMEORGENTRY row.
 */
package kd.fi.arapcommon.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class ArApResetOrgIdEventHelperTest {
    private static String orgs(JSONObject out) {
        JSONObject ar = out.getJSONObject("sql").getJSONObject("ar");
        StringBuilder b = new StringBuilder();
        for (Object r : ar.getJSONArray("T_AR_PAYPROPERTY")) {
            JSONObject row = (JSONObject) r;
            b.append(row.getString("FID")).append(':').append(row.getString("FCREATEORGID")).append('/').append(row.getString("FORGID")).append(' ');
        }
        return b.append(ar.getJSONArray("T_AR_RPASCHEMEORGENTRY").getJSONObject(0).getString("FORGID")).toString();
    }

    @Test
    public void movesThePresetRowsToTheNewRootOrgAndLeavesOthers() {
        // Row 7 keeps 100000, while the preset row 503272215320499200 and the scheme entry both
        // move to 9.
        assertEquals("7:100000/100000 503272215320499200:9/9 9", orgs(Scenarios.run("reset-org-id.json")));
        // outside the org event, root 100000 is left as it is
        JSONObject s = Scenarios.load("reset-org-id.json");
        // Setting the third argument's ar_payproperty entry to 100000 leaves the preset row at
        // 100000, while the scheme entry still becomes 9.
        s.getJSONObject("run").getJSONArray("args").getJSONObject(2).put("ar_payproperty", 100000);
        assertEquals("7:100000/100000 503272215320499200:100000/100000 9", orgs(Runner.run(s)));
    }
}
