/*
 * Runs group-mode write-off for receivable finance bills. It reuses the core-bill flow, switches
 * the mode to group after the parent initialisation and reads the receivable application
 * parameters. It also adds the group number and the group sequence as match fields, and limits the
 * estimated bill query to the groups found on the finance entries.
 */
package kd.fi.arapcommon.service.buswoff;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.service.bus.WoffHelper;
import kd.fi.arapcommon.service.bus.WoffModeEnum;

/**
 * Group write-off triggered from receivable finance bills
 **/
public class BusGroupWoffFromFinar extends BusCoreBillWoffFromFinar {

    @Override
    protected void initBusWoffParam(Set<Long> billIds) {
        super.initBusWoffParam(billIds);
        // Set after the parent initialisation, so this is the last mode applied.
        this.busWoffParam.setWoffMode(WoffModeEnum.GROUPCOREBILL);
    }

    @Override
    protected Map<Long, QFilter> getQFilterByAppParameters(List<Long> orgIds) {
        // Reads the application parameters ar_004, ar_0041 and ar0041_conditionvalue for the given
        // orgs, with the TRUE flag, into a map of filters keyed by Long.
        return BusWoffHelper.getQFilterByAppParameters(Boolean.TRUE, orgIds,
                "ar_004", "ar_0041","ar0041_conditionvalue", busWoffParam.getBusEntity());
    }

    /**
     * Gets the other business match fields; includes the entry group number and group sequence.
     */
    @Override
    protected Map<String, String> getOtherMatchField() {
        Map<String, String> matchFieldMapCommon = super.getOtherMatchField();
        Map<String, String> matchFieldMap = new HashMap<>(2);
        matchFieldMap.put(finModel.ENTRY + ".groupnumber", busModel.ENTRY + ".groupnumber");
        matchFieldMap.put(finModel.ENTRY + ".groupseq", busModel.ENTRY + ".groupseq");
        // Inherited fields are added last, so on a key clash they replace the group fields.
        matchFieldMap.putAll(matchFieldMapCommon);
        return matchFieldMap;
    }

    /**
     * Adds the group number and group sequence conditions to the write-off scope; without them the filter never matches.
     *
     * @param finDataSet
     * @return
     */
    @Override
    protected QFilter getSrcBusQFilter(DataSet finDataSet) {
        QFilter filter = super.getSrcBusQFilter(finDataSet);
        // A null parent filter gives no scope, so the never-true filter is returned.
        if (filter == null) {
            return WoffHelper.NEVER_TRUE_FILTER;
        }

        Set<String> groupNumberSet = new HashSet<>(8);
        Set<String> groupSeqSet = new HashSet<>(8);
        for (Row row : finDataSet.copy()) {
            String groupnumber = row.getString(finModel.ENTRY + ".groupnumber");
            String groupseq = row.getString(finModel.ENTRY + ".groupseq");
            // Only entries that have both a group number and a group sequence contribute values.
            if (!StringUtils.isEmpty(groupnumber) && !StringUtils.isEmpty(groupseq)) {
                groupNumberSet.add(groupnumber);
                groupSeqSet.add(groupseq);
            }
        }

        if (!ObjectUtils.isEmpty(groupNumberSet) && !ObjectUtils.isEmpty(groupSeqSet)) {
            // The two IN conditions are independent: finance rows (G1, 1) and (G2, 2) also admit
            // an estimated entry with G1 and 2.
            filter.and(busModel.ENTRY + ".groupnumber", "in", groupNumberSet)
                    .and(busModel.ENTRY + ".groupseq", "in", groupSeqSet);
        } else {
            // With no complete group on any finance entry, the never-true filter keeps every
            // estimated bill out of scope.
            filter = WoffHelper.NEVER_TRUE_FILTER;
        }
        return filter;
    }

}
