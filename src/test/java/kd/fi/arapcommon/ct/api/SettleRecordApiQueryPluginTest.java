/*
 * Checks the settle-record query plugin. When the request carries source record ids, the plugin
 * returns the copies of those records and ignores the rest of the request's condition. Without
 * source ids, the request's own filter is used.
 */
package kd.fi.arapcommon.ct.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

public class SettleRecordApiQueryPluginTest {
    /**
     * Collects the id of each returned row, in order, as a JSON array string.
     */
    private static String ids(JSONObject out) {
        return JSONObject.toJSONString(out.getJSONObject("result").getJSONObject("data").getJSONArray("rows").stream()
            .map(r -> ((JSONObject) r).get("id")).toArray());
    }

    @Test
    public void aListBySourceRecordIdsFindsTheCopiesOfThoseRecordsWhateverElseIsAsked() {
        // the ids come as text or numbers; the other condition of the request is not applied
        assertEquals("[11,12]", ids(Scenarios.run("ct-settle-record-api-query.json")));
    }

    @Test
    public void withoutSourceRecordIdsTheRequestsOwnFilterStays() {
        // data holds only billstatus C and no source ids, so rows 11, 13 and 14 are filtered by
        // status.
        JSONObject out = Scenarios.runWith("ct-settle-record-api-query.json", "params",
            JSONObject.parseObject("{\"data\": {\"billstatus\": \"C\"}}"));
        assertEquals("[11,13,14]", ids(out));
    }
}
