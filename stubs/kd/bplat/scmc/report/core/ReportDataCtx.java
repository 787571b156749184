/* Stand-in for the ERP platform: the context of one report query: its parameters by name and the quantity
 * (amount) columns it shows. */
package kd.bplat.scmc.report.core;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ReportDataCtx {
    private final Map<String, Object> params = new HashMap<>();
    private Set<String> showQtyCols = new LinkedHashSet<>();

    public Object getParam(String name) {
        return params.get(name);
    }

    public void putParam(String name, Object param) {
        params.put(name, param);
    }

    public Set<String> getShowQtyCols() {
        return showQtyCols;
    }

    public void setShowQtyCols(Set<String> showQtyCols) {
        this.showQtyCols = showQtyCols;
    }
}
