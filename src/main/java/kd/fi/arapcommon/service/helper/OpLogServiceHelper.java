/*
 * Writes operation log entries in one batch, each stamped with the current user and organisation.
 * An entry's description is its bill number, followed by the operation's name unless the entry
 * ignores the log parameters.
 */
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.log.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.fi.arapcommon.service.log.OpLogInfo;

/**
 * 操作日志服务
 */
public class OpLogServiceHelper {

    public static void addLog(List<OpLogInfo> opLogInfos) {
        if (opLogInfos == null || opLogInfos.isEmpty()) {
            return;
        }
        RequestContext rc = RequestContext.get();
        List<AppLogInfo> logs = new ArrayList<>(opLogInfos.size());
        for (OpLogInfo info : opLogInfos) {
            AppLogInfo log = new AppLogInfo();
            log.setBizObjID(info.getEntity());
            log.setOpName(info.getOpName());
            log.setOpDescription(info.isIgnoreLogParam() ? info.getBillNo() : info.getBillNo() + " " + info.getOpName());
            log.setUserID(rc.getCurrUserId());
            log.setOrgID(rc.getOrgId());
            logs.add(log);
        }
        LogServiceHelper.addBatchLog(logs);
    }
}
