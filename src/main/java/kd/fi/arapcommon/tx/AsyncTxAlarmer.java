/*
 * Raises the alarm for an asynchronous transaction step that failed. No notice service is wired
 * in, so sendMessage writes one error log line naming the step (key, group, action, task, bill id,
 * executor, run count) and its error message.
 */
package kd.fi.arapcommon.tx;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 异步任务失败告警
 */
public class AsyncTxAlarmer {

    private static final Log logger = LogFactory.getLog(AsyncTxAlarmer.class);

    public static void sendMessage(AsyncTx tx) {
        if (tx == null) {
            return;
        }
        logger.error(String.format("async tx failed: pk=%s, group=%s, action=%s, task=%s, xid=%s, executeClass=%s, executeTimes=%s, error=%s",
                tx.getPk(), tx.getGroup(), tx.getAction(), tx.getTask(), tx.getXid(), tx.getExecuteClass(),
                tx.getExecuteTimes(), tx.getErrorMessage()));
    }
}
