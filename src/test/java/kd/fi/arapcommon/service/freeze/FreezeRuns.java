package kd.fi.arapcommon.service.freeze;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

/** Runs a prepay freeze service on prepay-freeze.json and tells which payables changed freeze state. */
final class FreezeRuns {
    private FreezeRuns() {
    }

    static JSONObject scenario(String service, String args) {
        JSONObject s = Scenarios.load("prepay-freeze.json");
        s.getJSONObject("run").put("class", "kd.fi.arapcommon.service.freeze." + service);
        s.getJSONObject("run").put("args", JSON.parseArray(args));
        return s;
    }

    /** "bill id: new state" of each payable whose freeze state changed. */
    static String frozen(JSONObject scenario) {
        JSONObject changes = Runner.run(scenario).getJSONObject("changes");
        List<String> out = new ArrayList<>();
        JSONObject bills = changes.getJSONObject("ap_finapbill");
        for (Object u : bills == null ? new ArrayList<>() : bills.getJSONArray("updated")) {
            JSONObject bill = (JSONObject) u;
            if (bill.containsKey("freezestate")) {
                out.add(bill.getString("id") + ": " + bill.getJSONArray("freezestate").getString(1));
            }
        }
        return String.join(", ", out);
    }

    /** Marks AP-1 as frozen automatically, as a freeze service left it. */
    static JSONObject withAp1AutoFrozen(JSONObject s) {
        JSONObject bill = s.getJSONObject("data").getJSONArray("ap_finapbill").getJSONObject(0);
        bill.put("freezestate", "allfreeze");
        bill.getJSONArray("planentity").getJSONObject(0).put("e_freezestate", "allfreeze");
        s.getJSONObject("data").put("ap_freezelog", JSON.parseArray("[{\"id\": 1, \"billid\": \"11\", \"businessop\": \"allfreeze\", \"optype\": \"auto\"}]"));
        return s;
    }
}
