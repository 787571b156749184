/* Stand-in for the ERP platform: users. A user's departments are the "dpt" of the rows of the user's entry "entryentity"
 * in the store (bos_user). */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class UserServiceHelper {
    public static List<Long> getUserDepartments(long userId, boolean includeSub, boolean onlyEnabled) {
        List<Long> ids = new ArrayList<>();
        DynamicObject user = Store.get("bos_user", userId);
        if (user != null && user.containsProperty("entryentity")) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                Object dpt = row.get("dpt");
                Object id = dpt instanceof DynamicObject ? ((DynamicObject) dpt).getPkValue() : dpt;
                if (id != null) {
                    ids.add(host.Convert.toLong(id));
                }
            }
        }
        return ids;
    }
}
