/*
 * Writes one operation log entry for a bill: the entity, the operation name and a description made
 * of the bill number (when withBillNo) and the message, stamped with the current user and
 * organisation.
 */
package kd.fi.arapcommon.service.log;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.entity.log.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

public class LogUtil {

    public static void addOpLog(String entity, String billNo, String opName, String message, boolean withBillNo) {
        RequestContext rc = RequestContext.get();
        AppLogInfo log = new AppLogInfo();
        log.setBizObjID(entity);
        log.setOpName(opName);
        log.setOpDescription(withBillNo ? billNo + " " + message : message);
        log.setUserID(rc.getCurrUserId());
        log.setOrgID(rc.getOrgId());
        LogServiceHelper.addBatchLog(Collections.singletonList(log));
    }
}
