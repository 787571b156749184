/*
 * Helps amount checks tell bills that are already stored from bills still only on the page.
 */
package kd.fi.arapcommon.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArApDataRepairHelper {

    /**
     * True when every bill has an id and is found in the database; an empty array gives false.
     */
    public static boolean isInBaseData(DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return false;
        }
        Set<Long> ids = new HashSet<>(bills.length);
        for (DynamicObject bill : bills) {
            long id = bill.getLong("id");
            if (id == 0L) {
                return false;
            }
            ids.add(id);
        }
        String entity = bills[0].getDataEntityType().getName();
        return QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("id", "in", ids)}).size() == ids.size();
    }
}
