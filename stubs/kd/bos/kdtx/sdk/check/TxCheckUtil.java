/* Stand-in for the ERP platform: which EC transactions are still unfinished, and for which business ids. The unfinished
 * transactions of a run are those the scenario gives in settings.unfinishedTx ({"<tx no>": {"businessType": "...",
 * "businessInfo": [ids]}}) and the ones whose branch service failed during the run. */
package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Settings;

public class TxCheckUtil {
    /** tx no -> {business type, business ids} of the run's unfinished transactions. */
    private static Map<String, Object[]> unfinished() {
        return Settings.state("unfinishedTx", () -> {
            Map<String, Object[]> unfinished = new LinkedHashMap<>();
            JSONObject given = Settings.all().getJSONObject("unfinishedTx");
            for (String txNo : given == null ? new ArrayList<String>() : given.keySet()) {
                JSONObject tx = given.getJSONObject(txNo);
                List<String> info = tx.getJSONArray("businessInfo") == null ? new ArrayList<>() : tx.getJSONArray("businessInfo").toJavaList(String.class);
                unfinished.put(txNo, new Object[] {tx.getString("businessType"), info});
            }
            return unfinished;
        });
    }

    /** Marks a transaction of the run unfinished (its branch failed). */
    public static synchronized void addUnfinished(String txNo, String businessType, List<String> businessInfo) {
        unfinished().put(txNo, new Object[] {businessType, new ArrayList<>(businessInfo)});
    }

    /** tx no -> the given business ids it holds, for each unfinished transaction holding any of them. */
    @SuppressWarnings("unchecked")
    public static Map<String, List<String>> loadUnfinishedTxBusinessInfo(List<String> businessIds) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object[]> tx : unfinished().entrySet()) {
            List<String> hit = new ArrayList<>();
            for (String id : businessIds) {
                if (((List<String>) tx.getValue()[1]).contains(id) && !hit.contains(id)) {
                    hit.add(id);
                }
            }
            if (!hit.isEmpty()) {
                out.put(tx.getKey(), hit);
            }
        }
        return out;
    }

    /** The given business ids held by an unfinished transaction of that business type. */
    @SuppressWarnings("unchecked")
    public static List<String> loadUnfinishedTx(String businessType, List<String> businessIds) {
        List<String> out = new ArrayList<>();
        for (Object[] tx : unfinished().values()) {
            if (businessType.equals(tx[0])) {
                for (String id : businessIds) {
                    if (((List<String>) tx[1]).contains(id) && !out.contains(id)) {
                        out.add(id);
                    }
                }
            }
        }
        return out;
    }
}
