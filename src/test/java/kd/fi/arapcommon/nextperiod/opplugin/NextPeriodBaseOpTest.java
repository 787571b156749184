/*
 * Checks the next-period operation, which moves the open bills of each org to the first day of the
 * next period. A run's result carries success and a JSON message with the moved bill numbers and
 * the failures per org. Its changes list the created and updated records per entity. updates turns
 * those changes into the new field values, keyed by "entity id". runChanged edits one value of the
 * loaded scenario by a slash path before running. The tests cover a normal run, checks that block
 * an org, a failing task and the payables variant.
 */
package kd.fi.arapcommon.nextperiod.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class NextPeriodBaseOpTest {
    /** Fields updated per "entity id": field -> new value. */
    private static Map<String, JSONObject> updates(JSONObject out) {
        // Each updated record holds its id plus, for each field, an array from which only element
        // 1 is kept as the new value. Example: {"id":"11","bizdate":[a,b]} under ar_busbill
        // becomes key "ar_busbill 11" with {"id":"11","bizdate":b}.
        Map<String, JSONObject> m = new HashMap<>();
        for (Map.Entry<String, Object> e : out.getJSONObject("changes").entrySet()) {
            JSONArray updated = ((JSONObject) e.getValue()).getJSONArray("updated");
            // The null check in the loop condition skips entities that have only created or
            // deleted records.
            for (int i = 0; updated != null && i < updated.size(); i++) {
                JSONObject u = updated.getJSONObject(i);
                JSONObject now = new JSONObject();
                for (String k : u.keySet()) {
                    now.put(k, "id".equals(k) ? u.get(k) : u.getJSONArray(k).get(1));
                }
                m.put(e.getKey() + " " + u.getString("id"), now);
            }
        }
        return m;
    }

    @Test
    public void movesTheOpenBillsOfEachOrgToTheNextPeriodsFirstDay() {
        JSONObject out = Scenarios.run("next-period.json");
        JSONObject result = out.getJSONObject("result");
        assertTrue(result.getBooleanValue("success"));
        JSONObject message = JSON.parseObject(result.getString("message"));
        // The JSONArray equals is order-sensitive, so the order in which bills were moved is
        // checked too.
        assertEquals(JSON.parseArray("[\"BUS-11\",\"BUS-12\",\"LQ-31\",\"AR-21\",\"AR-23\",\"BUS-15\"]"), message.getJSONArray("successBillNos"));
        assertEquals(1, message.getIntValue("totalFailureCount"));
        // Failure details are grouped by org name, with one message per failed bill.
        assertEquals("财务应收单 单据编号AR-22 单据已结算无法自动转下期。", message.getJSONObject("totalFailureDetails").getJSONArray("Org A").getString(0));

        Map<String, JSONObject> up = updates(out);
        // org A moves book, business and (when earlier) due dates; org B's parameter moves the book date only
        assertEquals("2024-04-01 00:00:00", up.get("ar_busbill 11").getString("bizdate"));
        assertEquals("2024-04-01 00:00:00", up.get("ar_busbill 11").getString("duedate"));
        assertEquals("2024-04-01 00:00:00", up.get("ar_busbill 12").getString("bookdate"));
        // A missing key shows that the field was not written at all, not that it kept its old
        // value.
        assertFalse(up.get("ar_busbill 12").containsKey("duedate"));
        assertEquals("2024-04-01 00:00:00", up.get("ar_busbill 15").getString("bookdate"));
        assertFalse(up.get("ar_busbill 15").containsKey("bizdate"));
        // audited bills and bills of another period stay; a settled financial bill is not saved
        assertNull(up.get("ar_busbill 13"));
        assertNull(up.get("ar_busbill 14"));
        assertNull(up.get("ar_finarbill 22"));
        assertEquals("2024-04-01 00:00:00", up.get("ar_liquidation 31").getString("liquidationdate"));
        // one operation log per bill
        JSONArray logs = out.getJSONObject("changes").getJSONObject("bos_log_operation").getJSONArray("created");
        // There are seven logs: one for each of the six moved bills and one for AR-22, which
        // failed.
        assertEquals(7, logs.size());
        assertTrue(logs.toJSONString().contains("AR-22 单据转下期失败。：财务应收单 单据编号AR-22 单据已结算无法自动转下期。"));
    }

    private static JSONObject runChanged(String path, Object value) {
        JSONObject s = Scenarios.load("next-period.json");
        // Segments are object keys, except where the current node is a JSONArray, where they are
        // parsed as indices. For example, "data/ar_closeaccount/1/isfinishinit" walks data,
        // ar_closeaccount and element 1, then sets isfinishinit. The last segment must name a key
        // of a JSONObject.
        String[] keys = path.split("/");
        Object cur = s;
        for (int i = 0; i < keys.length - 1; i++) {
            cur = cur instanceof JSONArray ? ((JSONArray) cur).get(Integer.parseInt(keys[i])) : ((JSONObject) cur).get(keys[i]);
        }
        ((JSONObject) cur).put(keys[keys.length - 1], value);
        return Runner.run(s);
    }

    @Test
    public void stopsWithoutTouchingBillsWhenAnOrgCannotMoveOn() {
        // Each case holds a path, the new value as JSON text and the expected message. JSON.parse
        // turns "\"300\"" into the string 300, "202404" into a number and "[]" into an empty
        // array.
        String[][] cases = {
            {"data/ar_closeaccount/1/isfinishinit", "false", "组织“Org B”未结束初始化，无法进行转下期操作。"},
            {"settings/permissions/1/org", "\"300\"", "当前用户没有【Org B】组织【单据转下期】权限，请重新选择！"},
            {"data/ar_init/1/curperiod", "202404", "获取组织Org B的下一期间失败。"},
            {"data/fcm_checkitem", "[]", "所选组织无法进行单据转下期：请检查结账监控-结账检查项-单据在途校验（生效且有检查条件）。"},
        };
        for (String[] c : cases) {
            JSONObject out = runChanged(c[0], JSON.parse(c[1]));
            assertFalse(c[0], out.getJSONObject("result").getBooleanValue("success"));
            assertEquals(c[0], c[2], out.getJSONObject("result").getString("message"));
            // Every case must leave changes empty, so the blocking checks run before any bill is
            // written.
            assertTrue(c[0], out.getJSONObject("changes").isEmpty());
        }
    }

    @Test
    public void failsWhenATaskOfAnOrgFails() {
        // without its date parameter, org B's business-bill task cannot run
        JSONObject s = Scenarios.load("next-period.json");
        // Replacing org 200's entry under this app-parameter key with an empty object removes its
        // date parameter.
        s.getJSONObject("settings").getJSONObject("appParams").getJSONObject("/BBRH+122=39").put("200", new JSONObject());
        assertFalse(Runner.run(s).getJSONObject("result").getBooleanValue("success"));
    }

    @Test
    public void payableBillsAreCheckedForLocksOnTheirDetailRows() {
        // the payables app's operation (examples/ ApNextPeriodOp) reads app parameters and bills of its own
        JSONObject out = Scenarios.run("next-period-ap.json");
        JSONObject message = JSON.parseObject(out.getJSONObject("result").getString("message"));
        // Only AP-21 and AP-23 move. The settled AP-22 fails and gets no update.
        assertEquals("[\"AP-21\",\"AP-23\"]", message.getJSONArray("successBillNos").toJSONString());
        assertEquals("财务应付单 单据编号AP-22 单据已结算无法自动转下期。", message.getJSONObject("totalFailureDetails").getJSONArray("Org A").getString(0));
        Map<String, JSONObject> up = updates(out);
        assertEquals("2024-04-01 00:00:00", up.get("ap_finapbill 23").getString("bizdate"));
        assertNull(up.get("ap_finapbill 22"));
    }
}
