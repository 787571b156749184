/* Stand-in for the ERP platform: an organisation's finance system status (period type, start and current period),
 * read from its record in the store entity "bd_systemstatusctrol" (fields org, periodtype, startperiod, currentperiod). */
package kd.bos.ext.fi.botp.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemStatusCtrolHelper {

    public static DynamicObject getSystemStatusCtrol(long orgId) {
        return BusinessDataServiceHelper.loadSingle("bd_systemstatusctrol", "id,org,periodtype,startperiod,currentperiod",
            new QFilter[] {new QFilter("org", "=", orgId)});
    }

    private static DynamicObject field(long orgId, String name) {
        DynamicObject status = getSystemStatusCtrol(orgId);
        return status == null ? null : status.getDynamicObject(name);
    }

    public static DynamicObject getPeriodType(long orgId) {
        return field(orgId, "periodtype");
    }

    public static DynamicObject getStartPeriod(long orgId) {
        return field(orgId, "startperiod");
    }

    public static DynamicObject getCurrentPeriod(long orgId) {
        return field(orgId, "currentperiod");
    }
}
