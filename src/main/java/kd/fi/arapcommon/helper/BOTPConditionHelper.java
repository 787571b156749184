/*
 * Static entry to BOTPConditionService for conditions stored as CRCondition JSON: whether one bill
 * matches a condition, and which fields a condition reads. The bill's own entity type is the
 * metadata for a match; isAllRowMatch says whether every entry row or any one row must match.
 */
package kd.fi.arapcommon.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.BOTPConditionService;

public class BOTPConditionHelper {

    public static boolean isMatch(DynamicObject bill, String conditionJson, boolean isAllRowMatch) {
        if (bill == null) {
            return true;
        }
        return new BOTPConditionService(bill.getDataEntityType().getName(), isAllRowMatch).isMatch(bill, conditionJson);
    }

    public static Set<String> getFormulaFieldsName(String entityName, String conditionJson) {
        return new BOTPConditionService(entityName, true).getFormulaFieldsName(conditionJson);
    }
}
