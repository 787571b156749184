/*
 * Scheduled job that deletes rows of T_ARAP_BILL_DEDUP on the "ar" route once their FCREATETIME
 * falls at or before a cutoff. The cutoff is now minus a configurable number of days, and the job
 * logs whether the delete succeeded.
 */
package kd.fi.arapcommon.task;

import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.arapcommon.db.DbMocker;

/**
 * @Description: 幂等数据清理定时任务
 */
public class BillDedupCleanTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(BillDedupCleanTask.class);
    private static final DBRoute DB_ROUTE = new DBRoute("ar");
    private static final String DAYS = "days";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {

        LOGGER.info("--begin execute BillDedupCleanTask--");
        //从参数中读取配置数据，没配置默认7天
        String daysStr = null == paramMap.get(DAYS) ? "7" : (String) paramMap.get(DAYS);
        // When "days" is present it must be a String; when it is absent the window is 7 days, and
        // a non-numeric value makes parseInt throw before anything is deleted.
        int days = Integer.parseInt(daysStr);
        //当前时间-days天前
        Instant endTime = Instant.now().minus(Duration.ofDays(days));

        //执行删除
        String deleteSql = "DELETE FROM T_ARAP_BILL_DEDUP WHERE FCREATETIME <= ?";
        // Rows stamped at or before the cutoff are removed, e.g. days "30" deletes everything
        // created 30×24 hours ago or earlier; the returned boolean is only logged.
        boolean result = DbMocker.execute(DB_ROUTE, deleteSql, new Object[]{Date.from(endTime)});
        LOGGER.info(MessageFormat.format("--end execute BillDedupCleanTask, result: {0}--", result));
    }
}
