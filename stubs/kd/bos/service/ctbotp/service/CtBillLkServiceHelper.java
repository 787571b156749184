/* Stand-in for the ERP platform: the cross-tenant link tracker. The links of a run are those the scenario gives in
 * settings.ctLinks ([{"sTenantCode", "sAccountId", "sEntityKey", "sBillId", "tTenantCode", "tAccountId", "tEntityKey",
 * "tBillId"}, ...]) and those added during the run (each addition is recorded as a call). */
package kd.bos.service.ctbotp.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Calls;
import host.Settings;
import kd.bos.entity.ctbotp.apiresponse.CtBillLkRes;
import kd.bos.entity.ctbotp.link.CtAddLinkArgs;
import kd.bos.entity.ctbotp.link.CtLinkItem;
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;

public class CtBillLkServiceHelper {
    /** The links of the current run (a new run starts from its scenario's links). */
    public static List<Map<String, Object>> links() {
        return Settings.state("ctLinks", () -> {
            List<Map<String, Object>> links = new ArrayList<>();
            JSONArray given = Settings.all().getJSONArray("ctLinks");
            for (Object l : given == null ? new JSONArray() : given) {
                links.add(new LinkedHashMap<>((JSONObject) l));
            }
            return links;
        });
    }

    /** The direct downstream links of the source bills. */
    public static List<CtBillLkRes> getDirtBillLkDown(CtLkDownQueryArgs args) {
        List<CtBillLkRes> out = new ArrayList<>();
        for (Map<String, Object> l : links()) {
            if (same(l.get("sTenantCode"), args.getsTenantCode()) && same(l.get("sAccountId"), args.getsAccountId())
                    && same(l.get("sEntityKey"), args.getsEntityKey())
                    && args.getsBillIds() != null && args.getsBillIds().stream().anyMatch(id -> same(l.get("sBillId"), id))) {
                out.add(new CtBillLkRes(String.valueOf(l.get("tEntityKey")), Long.valueOf(String.valueOf(l.get("tBillId")))));
            }
        }
        return out;
    }

    public static void addCtBillLinks(CtAddLinkArgs args) {
        List<Map<String, Object>> added = new ArrayList<>();
        for (CtLinkItem item : args.getCtLinkItems()) {
            Map<String, Object> l = new LinkedHashMap<>();
            l.put("sTenantCode", args.getsTenantCode());
            l.put("sAccountId", args.getsAccountId());
            l.put("sEntityKey", item.getsLkEntityKey() == null ? args.getsEntityKey() : item.getsLkEntityKey());
            l.put("sTableId", item.getsLkTableId());
            l.put("sBillId", item.getsBillId());
            l.put("sId", item.getsId());
            l.put("tTenantCode", args.gettTenantCode());
            l.put("tAccountId", args.gettAccountId());
            l.put("tEntityKey", item.gettLkEntityKey() == null ? args.gettEntityKey() : item.gettLkEntityKey());
            l.put("tTableId", item.gettLkTableId());
            l.put("tBillId", item.gettBillId());
            l.put("tId", item.gettId());
            added.add(l);
        }
        links().addAll(added);
        Calls.record("addCtBillLinks", "links", added);
    }

    private static boolean same(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }
}
