/*
 * Core-bill write-off triggered from receivable finance bills (ar_finarbill) against receivable
 * estimated bills (ar_busbill): a finance row writes off the estimated rows of the same core bill
 * row (corebillentryid), of the same organization, currency and counterparty. The organizations
 * taking part are those whose receivable parameter ar_004 is set to ar_0042, their estimated bills
 * narrowed by that option's condition.
 */
package kd.fi.arapcommon.service.buswoff;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.service.bus.WoffModeEnum;

public class BusCoreBillWoffFromFinar extends AbstractBusWoffService {

    @Override
    protected void initBusWoffParam(Set<Long> billIds) {
        initParam("ar_finarbill", "ar_busbill", WoffModeEnum.COREBILL, billIds);
    }

    @Override
    protected Map<Long, QFilter> getQFilterByAppParameters(List<Long> orgIds) {
        return BusWoffHelper.getQFilterByAppParameters(Boolean.TRUE, orgIds,
                "ar_004", "ar_0042", "ar0042_conditionvalue", busWoffParam.getBusEntity());
    }

    @Override
    protected void initFinMatchSelector(List<String> finMatchFields) {
        BusCoreBillWoffFromFinap.coreBillMatchFields(finMatchFields, finModel.HEAD_ORG, finModel.HEAD_CURRENCY, finModel.HEAD_ASSTACT);
    }

    @Override
    protected void initBusMatchSelector(List<String> busMatchFields) {
        BusCoreBillWoffFromFinap.coreBillMatchFields(busMatchFields, busModel.HEAD_ORG, busModel.HEAD_CURRENCY, busModel.HEAD_ASSTACT);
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
        return BusCoreBillWoffFromFinap.coreBillFilter(super.getSrcBusQFilter(finDataSet), finDataSet, finModel.ENTRY + "." + finModel.E_COREBILLENTRYID,
                busModel.ENTRY + "." + busModel.E_COREBILLENTRYID);
    }
}
