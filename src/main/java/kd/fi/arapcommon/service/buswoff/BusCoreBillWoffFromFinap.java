/*
 * Core-bill write-off triggered from payable finance bills (ap_finapbill) against payable
 * estimated bills (ap_busbill): a finance row writes off the estimated rows of the same core bill
 * row (corebillentryid), of the same organization, currency and counterparty. The organizations
 * taking part are those whose payable parameter ap_004 is set to ap_0042, their estimated bills
 * narrowed by that option's condition.
 */
package kd.fi.arapcommon.service.buswoff;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.service.bus.WoffModeEnum;

public class BusCoreBillWoffFromFinap extends AbstractBusWoffService {

    @Override
    protected void initBusWoffParam(Set<Long> billIds) {
        initParam("ap_finapbill", "ap_busbill", WoffModeEnum.COREBILL, billIds);
    }

    @Override
    protected Map<Long, QFilter> getQFilterByAppParameters(List<Long> orgIds) {
        return BusWoffHelper.getQFilterByAppParameters(Boolean.FALSE, orgIds,
                "ap_004", "ap_0042", "ap0042_conditionvalue", busWoffParam.getBusEntity());
    }

    @Override
    protected void initFinMatchSelector(List<String> finMatchFields) {
        coreBillMatchFields(finMatchFields, finModel.HEAD_ORG, finModel.HEAD_CURRENCY, finModel.HEAD_ASSTACT);
    }

    @Override
    protected void initBusMatchSelector(List<String> busMatchFields) {
        coreBillMatchFields(busMatchFields, busModel.HEAD_ORG, busModel.HEAD_CURRENCY, busModel.HEAD_ASSTACT);
    }

    static void coreBillMatchFields(List<String> matchFields, String org, String currency, String asstact) {
        matchFields.add(org);
        matchFields.add(currency);
        matchFields.add(asstact);
    }

    @Override
    protected Map<String, String> getOtherMatchField() {
        Map<String, String> matchFieldMap = super.getOtherMatchField();
        matchFieldMap.put(finModel.ENTRY + "." + finModel.E_COREBILLENTRYID, busModel.ENTRY + "." + busModel.E_COREBILLENTRYID);
        return matchFieldMap;
    }

    /** The estimated bills with a row of a core bill row of the finance rows; null when they have none. */
    @Override
    protected QFilter getSrcBusQFilter(DataSet finDataSet) {
        return coreBillFilter(super.getSrcBusQFilter(finDataSet), finDataSet, finModel.ENTRY + "." + finModel.E_COREBILLENTRYID,
                busModel.ENTRY + "." + busModel.E_COREBILLENTRYID);
    }

    static QFilter coreBillFilter(QFilter filter, DataSet finDataSet, String finField, String busField) {
        Set<Long> coreEntryIds = new HashSet<>(8);
        for (Row row : finDataSet.copy()) {
            Long coreEntryId = row.getLong(finField);
            if (coreEntryId != null && coreEntryId != 0L) {
                coreEntryIds.add(coreEntryId);
            }
        }
        return coreEntryIds.isEmpty() ? null : filter.and(busField, "in", coreEntryIds);
    }
}
