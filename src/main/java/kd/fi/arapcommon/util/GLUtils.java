/*
 * Reads general ledger data an AR/AP organisation depends on: its master account book
 * (gl_accountbook, the enabled book marked as main book of the organisation).
 */
package kd.fi.arapcommon.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GLUtils {

    /**
     * 获取组织已启用的会计主账簿，没有则返回null
     */
    public static DynamicObject getAccountBook4Master(long orgId) {
        QFilter filter = new QFilter("org", "=", orgId)
                .and("ismainbook", "=", Boolean.TRUE)
                .and("enable", "=", Boolean.TRUE);
        return BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook",
                "id,org,isendinit,periodtype,startperiod,curperiod", new QFilter[]{filter});
    }
}
