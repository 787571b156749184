/*
 * Example of the payables app's part: a period-close check item on the group tenant comparing the
 * payable financial bills synced from member tenants (billsrctype "21") with the members' bills.
 * The payables app is not here; this example picks the org's synced bills of the period, saved or
 * audited (B or C), by business date.
 */
package kd.fi.ap.opplugin.checkitem;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.ct.checkitem.AbstractGroupBillECCheckPlugin;

public class ApFinBillGroupECCheckPlugin extends AbstractGroupBillECCheckPlugin {
    @Override
    protected List<DynamicObject> getBills(CheckContext context) {
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and("billsrctype", "=", "21");
        filter.and("billstatus", "in", new String[]{"B", "C"});
        filter.and("bizdate", ">=", context.getPeriodStartDate());
        filter.and("bizdate", "<=", context.getPeriodEndDate());
        return new ArrayList<>(QueryServiceHelper.query(getEntity(), "id,billno", filter.toArray()));
    }

    @Override
    protected List<Long> getBillIds(CheckContext context) {
        return getBills(context).stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
    }

    @Override
    protected String getEntity() {
        return "ap_finapbill";
    }
}
