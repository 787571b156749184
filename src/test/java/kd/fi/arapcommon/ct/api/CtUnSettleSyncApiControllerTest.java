/*
 * Checks the unsettle sync controller, which finds the records synced from the given source record
 * ids and unsettles them. An unlisted entity is refused. Unknown sources give success with no
 * data. One record whose unsettle is refused fails the whole request with CTUNSETTLESYNC_002.
 */
package kd.fi.arapcommon.ct.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

public class CtUnSettleSyncApiControllerTest {
    /**
     * Runs the scenario with the given entity and source ids under params and returns only the
     * result part.
     */
    private static JSONObject unsettle(String entity, Long... srcIds) {
        JSONObject p = new JSONObject();
        p.put("settleRecordEntity", entity);
        p.put("srcSettleRecordIdList", Arrays.asList(srcIds));
        return Scenarios.runWith("ct-unsettle-sync.json", "params", p).getJSONObject("result");
    }

    @Test
    public void unsettlesTheRecordsSyncedFromTheGivenSourceRecords() {
        JSONObject result = Scenarios.run("ct-unsettle-sync.json").getJSONObject("result");
        assertEquals(true, result.getBoolean("status"));
        assertEquals("[31,32]", result.getJSONObject("data").getJSONArray("successPkIds").toJSONString());
    }

    @Test
    public void refusesUnlistedEntityIgnoresUnknownSourcesAndReportsRefusedUnsettle() {
        JSONObject denied = unsettle("ap_finapbill", 901L);
        assertEquals(ApiErrorCode.CT_SETTLERECORD_WHITELIST_DENIED.getCode(), denied.getString("errorCode"));
        // 999 matches no synced record, which gives status true with data absent, not an empty
        // list.
        JSONObject none = unsettle("ap_settlerecord", 999L);
        assertEquals(true, none.getBoolean("status"));
        assertNull(none.get("data"));
        // Adding 903 beside 901 fails the request with a message that contains 红冲.
        JSONObject writtenOff = unsettle("ap_settlerecord", 901L, 903L);
        assertEquals(ApiErrorCode.CTUNSETTLESYNC_002.getCode(), writtenOff.getString("errorCode"));
        assertTrue(writtenOff.getString("message"), writtenOff.getString("message").contains("红冲"));
    }
}
