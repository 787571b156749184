/*
 * Checks that the sync-status convert step creates two ar_finarbill copies and posts exactly one
 * web API call. That call is the status update to tenant grp, with two entries in updateParam, so
 * no source-id write-back is sent.
 */
package kd.fi.arapcommon.ct.convert;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

public class CtSyncStatusConvertPluginTest {
    @Test
    public void reportsTheSyncStatusOnlyAndLeavesTheSourceIdsAlone() {
        JSONObject out = Scenarios.run("ct-sync-status-convert.json");
        assertEquals(2, out.getJSONObject("changes").getJSONObject("ar_finarbill").getJSONArray("created").size());
        JSONArray posts = new JSONArray();
        // Calls of any other kind are filtered out, so that only webApi posts are counted.
        for (Object c : out.getJSONArray("calls")) {
            if ("webApi".equals(((JSONObject) c).getString("call"))) {
                posts.add(c);
            }
        }
        assertEquals(1, posts.size());
        JSONObject status = posts.getJSONObject(0);
        assertEquals("/v2/ap/updateCoopStatus", status.getString("url"));
        assertEquals("grp", status.getString("tenant"));
        assertEquals(2, status.getJSONObject("body").getJSONObject("updateParam").size());
    }
}
