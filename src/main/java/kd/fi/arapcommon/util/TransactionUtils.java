/*
 * Runs a caller's work inside a TX.required transaction handle, marking it for rollback and
 * rethrowing when the work fails.
 */
package kd.fi.arapcommon.util;

import java.util.function.Consumer;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TransactionUtils {

    private static final Log logger = LogFactory.getLog(TransactionUtils.class);

    /**
     * 在事务中执行，出现异常时标记回滚并重新抛出
     */
    public static void runInTransaction(String tag, Consumer<TXHandle> txHandleConsumer) {
        try (TXHandle txHandle = TX.required(tag)) {
            try {
                txHandleConsumer.accept(txHandle);
            } catch (Exception ex) {
                logger.error("runInTransaction encountered exception and auto rollback:" + tag, ex);
                // Rollback is marked before try-with-resources closes the handle, and the original
                // exception is rethrown so callers still see the failure.
                txHandle.markRollback();
                throw ex;
            }
        }
    }
}
