/* Stand-in for the ERP platform: one source block of a supply-chain report: the source entity its rows come from, the
 * report (repository) columns it fills from other-named fields of that entity (a column not in the map reads the
 * same-named field), and the filters that only this block's rows must pass. */
package kd.bplat.scmc.report.conf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class SrcBlockConf {
    private final String srcEntity;
    private final Map<String, String> repoColFullSrcColMap = new LinkedHashMap<>();
    private final List<QFilter> dataFs = new ArrayList<>();

    public SrcBlockConf(String srcEntity) {
        this.srcEntity = srcEntity;
    }

    public String getSrcEntity() {
        return srcEntity;
    }

    public Map<String, String> getRepoColFullSrcColMap() {
        return repoColFullSrcColMap;
    }

    public List<QFilter> getDataFs() {
        return dataFs;
    }
}
