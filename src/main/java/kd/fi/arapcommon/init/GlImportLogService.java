/*
 * Keeps the log of one run of a general-ledger import scheme (ar_glimportlog): the app, the
 * scheme and its use organisation, who started it and when, one entry row per bill entity with the
 * number of bills imported, the errors of the run, and whether the run is still going ("0") or
 * complete ("1") with its end time. Every change is saved at once, so the log shows how far a run
 * got even when it stops on an error.
 */
package kd.fi.arapcommon.init;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 总账导入日志服务
 */
public class GlImportLogService {

    private static final String GL_IMPORT_LOG = "ar_glimportlog";

    public static DynamicObject newImportLog(DynamicObject scheme, long userId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(GL_IMPORT_LOG);
        log.set("appid", scheme.getString("appid"));
        log.set("org", scheme.getDynamicObject("useorg"));
        log.set("schemeid", scheme.getPkValue());
        log.set("creator", userId);
        log.set("createtime", new Date());
        log.set("progress", "0");
        save(log);
        return log;
    }

    public static void updateSuccDataCount(DynamicObject log, String entityKey, int count) {
        DynamicObject row = log.getDynamicObjectCollection("entryentity").stream()
                .filter(r -> entityKey.equals(r.getString("entitykey"))).findFirst().orElse(null);
        if (row == null) {
            row = log.getDynamicObjectCollection("entryentity").addNew();
            row.set("entitykey", entityKey);
        }
        row.set("succcount", count);
        save(log);
    }

    public static void updateErrorInfo(DynamicObject log, String errorInfo) {
        log.set("errorinfo", errorInfo);
        save(log);
    }

    public static void updateProgressComplete(DynamicObject log) {
        log.set("progress", "1");
        log.set("endtime", new Date());
        save(log);
    }

    private static void save(DynamicObject log) {
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
