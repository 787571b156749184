/* Stand-in for the ERP platform: a collaboration tenant's record (entity ctsy_tenant in the store) by tenant and account. */
package kd.bos.service.ctbotp.utils;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class CtBotpTenantUtils {
    public static DynamicObject getTenantInfoById(String tenantCode, String accountId) {
        for (DynamicObject t : Store.rows("ctsy_tenant")) {
            if (String.valueOf(tenantCode).equals(t.getString("tenantid")) && String.valueOf(accountId).equals(t.getString("accountid"))) {
                return t;
            }
        }
        return null;
    }
}
