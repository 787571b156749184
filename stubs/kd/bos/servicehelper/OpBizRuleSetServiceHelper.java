/* Stand-in for the ERP platform: the business rules an entity's operations run, kept in the store as
 * "bos_opbizruleset" objects (bizobj, bizrule, operations as a comma list in the order given). */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import host.Meta;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class OpBizRuleSetServiceHelper {
    private static final String ENTITY = "bos_opbizruleset";

    public static void saveOpBizRuleSet(String entityNumber, String bizRule, List<String> operations) {
        DynamicObject set = new DynamicObject(Meta.type(ENTITY));
        set.set("bizobj", entityNumber);
        set.set("bizrule", bizRule);
        set.set("operations", String.join(",", operations));
        Store.save(set);
    }

    public static void deleteOpBizRuleSet(String entityNumber, String bizRule) {
        for (DynamicObject set : new ArrayList<>(Store.rows(ENTITY))) {
            if (entityNumber.equals(set.getString("bizobj")) && bizRule.equals(set.getString("bizrule"))) {
                Store.delete(ENTITY, set.getPkValue());
            }
        }
    }
}
