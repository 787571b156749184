/* Stand-in for the ERP platform: the indicator service. It keeps, for one run, the periods still to be calculated per
 * indicator code (from settings.indicatorPeriods: code -> list of periods), the values pushed to it and the codes whose
 * schedule is disabled; each call is recorded. */
package kd.bd.gbs.servicehelper.indicat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Calls;
import host.Settings;
import kd.bd.gbs.core.common.args.IndicatBizArgs;

public class IndicatBizServiceHelper {
    private static Map<String, List<String>> pending() {
        return Settings.state("indicator.pending", () -> {
            Map<String, List<String>> m = new LinkedHashMap<>();
            Object all = Settings.get("indicatorPeriods");
            if (all instanceof Map) {
                for (Object code : ((Map<?, ?>) all).keySet()) {
                    m.put(String.valueOf(code), new ArrayList<>(Settings.list("indicatorPeriods", String.valueOf(code))));
                }
            }
            return m;
        });
    }

    /** The periods still to calculate for each of the given codes that has any. */
    public static Map<String, String[]> getIndicatPeriodRange(String[] codes) {
        Calls.record("indicator.getIndicatPeriodRange", "codes", codes.length);
        Map<String, String[]> out = new LinkedHashMap<>();
        Set<String> asked = new HashSet<>(Arrays.asList(codes));
        for (Map.Entry<String, List<String>> e : pending().entrySet()) {
            if (asked.contains(e.getKey()) && !e.getValue().isEmpty()) {
                out.put(e.getKey(), e.getValue().toArray(new String[0]));
            }
        }
        return out;
    }

    /** Takes the values; refuses (false) a batch holding a value for a code or period the service has not asked for. */
    public static boolean pushIndicatData(List<IndicatBizArgs> data) {
        boolean ok = true;
        for (IndicatBizArgs a : data) {
            List<String> periods = pending().get(a.getIndicatCode());
            ok &= periods != null && periods.contains(a.getPeriod());
        }
        Calls.record("indicator.pushIndicatData", "accepted", ok, "data", new ArrayList<>(data));
        return ok;
    }

    public static boolean disableSchedule(String[] codes) {
        Calls.record("indicator.disableSchedule", "codes", codes);
        return true;
    }

    /** Removes the given periods from the codes' ranges still to calculate. */
    public static boolean cleanIndicatPeriodRange(Map<String, String[]> range) {
        for (Map.Entry<String, String[]> e : range.entrySet()) {
            List<String> periods = pending().get(e.getKey());
            if (periods != null) {
                periods.removeAll(Arrays.asList(e.getValue()));
            }
        }
        Calls.record("indicator.cleanIndicatPeriodRange", "codes", range.keySet());
        return true;
    }
}
