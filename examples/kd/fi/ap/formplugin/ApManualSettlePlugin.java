/*
 * Example of the payables app's part: its manual settlement form over the common ManualSettleBasePlugin. The payables
 * app is not here; this example offers the orgs whose payables have finished initialization, keeps its records as
 * ap_settlerecord and settles through the payables settle service ApPaySettleService.
 */
package kd.fi.ap.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.settle.ApPaySettleService;
import kd.fi.arapcommon.form.ManualSettleBasePlugin;
import kd.fi.arapcommon.service.IManualSettleService;

public class ApManualSettlePlugin extends ManualSettleBasePlugin {
    @Override
    protected List<Long> getOrgIdList() {
        List<Long> orgIds = new ArrayList<>(4);
        for (DynamicObject init : QueryServiceHelper.query("ap_init", "org", new QFilter[] {new QFilter("isfinishinit", "=", Boolean.TRUE)})) {
            orgIds.add(init.getLong("org"));
        }
        return orgIds;
    }

    @Override
    protected String getSettleRecordEntity() {
        return "ap_settlerecord";
    }

    @Override
    protected IManualSettleService getService() {
        return new ApPaySettleService();
    }
}
