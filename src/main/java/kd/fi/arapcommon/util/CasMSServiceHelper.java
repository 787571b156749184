/*
 * Asks the cash-management domain to refresh the book date of bills, either for the bills matched
 * by a query filter or for a list of bill IDs, through a remote business-service call. Both
 * methods return at once unless the date field key is "bookdate" and there is something to
 * refresh. They log the request and response through the shared logger, and turn a false answer
 * into a KDBizException that stops the calling business.
 */
package kd.fi.arapcommon.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * describe :资金域调用另一个域  工具类
 *
 */
public class CasMSServiceHelper   {

    protected static final Log logger = LogFactory.getLog(CasMSServiceHelper.class);

    /**
     * 按过滤条件调用出纳接口刷新记账日期
     *
     */
    public static void refreshBookDate(String dateFieldKey, String billEntity, QFilter qFilter) {
        // Any other date field, or a null filter, is a silent no-op, so callers may call this for
        // every date field without checking first.
        if (!"bookdate".equals(dateFieldKey) || null == qFilter) {
            return;
        }
        // 给记账日期赋值函数
        StringBuilder buf = new StringBuilder(500);
        buf.append("request : BookDateUpdateService.upgradeBookDateQueryFilter: qFilter = [");
        buf.append(qFilter.toString()).append(",");
        buf.append("], billType = [").append(billEntity).append("]");
        logger.info(buf.toString());
        Object[] params = new Object[]{qFilter, billEntity};
        // The service is reached as app "cas" in cloud "fi", and its answer is cast to Boolean and
        // unboxed.
        boolean result = (Boolean) DispatchServiceHelper.invokeBizService("fi", "cas", "BookDateUpdateService", "upgradeBookDateQueryFilter", params);
        logger.info("response : BookDateUpdateService.upgradeBookDateQueryFilter: result = [" + result + "]");
        if (!result) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s单，单据ID为“%2$s”的记账日期为空，且调用出纳接口刷新记账日期失败，不允许继续业务。", "CASUpdateBookDate_0", "fi-arapcommon"), billEntity,
                    qFilter.toString()));
        }
    }


    /**
     * 按单据ID调用出纳接口刷新记账日期
     *
     */
    public static void refreshBookDate(String dateFieldKey, String billEntity, List<Long> billIds) {
        // A null or empty ID list does nothing, so the service is never called with an empty set.
        if (!"bookdate".equals(dateFieldKey) || null == billIds || billIds.size() == 0) {
            return;
        }
        // 给记账日期赋值函数
        StringBuilder buf = new StringBuilder(500);
        // The set drops duplicate IDs before the call, while idStr keeps every ID for the log and
        // the error text: [5, 5, 7] sends {5, 7} but reports "5,5,7,".
        Set<Long> ids = new HashSet<>(billIds.size());
        buf.append("request : BookDateUpdateService.upgradeBookDateByIds: ids = [");
        StringBuilder idStr = new StringBuilder(300);
        for (Long billId : billIds) {
            idStr.append(billId).append(",");
            ids.add(billId);
        }
        buf.append(idStr);
        buf.append("], billType = [").append(billEntity).append("]");
        logger.info(buf.toString());
        Object[] params = new Object[]{ids, billEntity};
        boolean result = (Boolean) DispatchServiceHelper.invokeBizService("fi", "cas", "BookDateUpdateService", "upgradeBookDateByIds", params);
        logger.info("response : BookDateUpdateService.upgradeBookDateByIds: result = [" + result + "]");
        if (!result) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s单，单据ID为“%2$s”的记账日期为空，且调用出纳接口刷新记账日期失败，不允许继续业务。", "CASUpdateBookDate_0", "fi-arapcommon"), billEntity,
                    idStr));
        }
    }
}
