/* Stand-in for the ERP platform: the operation log, kept in the store as "bos_log_operation" objects
 * (bizobj, opname, opdescription, user, org). */
package kd.bos.servicehelper.log;

import java.util.List;

import host.Meta;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.log.AppLogInfo;

public class LogServiceHelper {

    public static void addBatchLog(List<AppLogInfo> logs) {
        for (AppLogInfo info : logs) {
            DynamicObject log = new DynamicObject(Meta.type("bos_log_operation"));
            log.set("bizobj", info.getBizObjID());
            log.set("opname", info.getOpName());
            log.set("opdescription", info.getOpDescription());
            log.set("user", info.getUserID());
            log.set("org", info.getOrgID());
            Store.save(log);
        }
    }
}
