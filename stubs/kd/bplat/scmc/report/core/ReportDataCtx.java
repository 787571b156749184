/* Stand-in for the ERP platform: the context of one report query: its parameters by name and the quantity
 * (amount) columns it shows; for a report with a handle also the filters every block's rows must pass and whether the
 * block's entity is a column of its own. */
package kd.bplat.scmc.report.core;

import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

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

    private List<QFilter> fixedFs;
    private boolean showBlockEntity = true;

    public List<QFilter> getFixedFs() {
        return fixedFs;
    }

    public void setFixedFs(List<QFilter> fixedFs) {
        this.fixedFs = fixedFs;
    }

    public boolean isShowBlockEntity() {
        return showBlockEntity;
    }

    public void setShowBlockEntity(boolean showBlockEntity) {
        this.showBlockEntity = showBlockEntity;
    }
}
