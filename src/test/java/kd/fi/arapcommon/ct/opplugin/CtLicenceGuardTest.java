package kd.fi.arapcommon.ct.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

/**
 * The cross-tenant ops share one guard: the stand-in's licence check always refuses, so each op stops
 * there and no tenant is called; what shows is the local operation and the fields each op prepared before it.
 */
public class CtLicenceGuardTest {
    @Test
    public void eachOpStopsAtTheRefusedLicenceWithoutCallingTenants() {
        String[][] ops = {{"ap_init", "anticloseinit", "isfinishinit"}, {"ap_init", "initsetting", "settlemodel"},
            {"ar_init", "initsetting", "settlemodel"}, {"ap_init", "closeperiod", "periodtype"}, {"ar_init", "anticlose", "org"},
            {"ap_settlerecord", "audit", "entry.e_settleentry"}, {"ap_settlerecord", "manualsync", "settleseq"}};
        for (String[] op : ops) {
            JSONObject s = Scenarios.load("ct-licensed-ops.json");
            s.getJSONObject("run").fluentPut("entity", op[0]).put("op", op[1]);
            JSONObject out = Runner.run(s);
            assertEquals(op[1], "[1,2]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
            assertEquals(op[1], "[{\"call\":\"checkGrayLicense\",\"item\":\"arap_ctsy_license\",\"hasLicense\":false}]",
                out.getJSONArray("calls").toJSONString());
            JSONArray prepared = out.getJSONObject("prepared").getJSONArray(op[0] + "." + op[1]);
            assertEquals(op[1], op[2], prepared.getString(prepared.size() - 1));
        }
    }
}
