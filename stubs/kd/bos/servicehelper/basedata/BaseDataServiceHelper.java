/* Stand-in for the ERP platform: base data as an organisation sees it. An org sees the objects it created, those the
 * root org (settings.rootOrgId) created, and those that name no creating org (field "createorg"). */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BaseDataServiceHelper {
    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String select) {
        return Query.query(entity, select, new QFilter[] {filter, getBaseDataFilter(entity, orgId)}, null, -1);
    }

    /** The filter that keeps the objects of the entity that the org sees. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : Query.find(entity, null)) {
            Object creator = o.containsProperty("createorg") ? o.get("createorg") : null;
            Object creatorId = creator instanceof DynamicObject ? ((DynamicObject) creator).getPkValue() : creator;
            if (creatorId == null || String.valueOf(creatorId).equals(String.valueOf(orgId))
                || String.valueOf(creatorId).equals(String.valueOf(OrgUnitServiceHelper.getRootOrgId()))) {
                ids.add(o.getPkValue());
            }
        }
        return new QFilter("id", "in", ids);
    }
}
