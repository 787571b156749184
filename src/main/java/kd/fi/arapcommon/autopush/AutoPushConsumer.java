/*
 * Handles queued async-transaction messages. Each message is turned into an AsyncTx, executed,
 * marked successful and acknowledged, all inside the handle opened by TXMocker.required(). If that
 * fails, the outer handle is flagged for rollback, and the failure is recorded and acknowledged
 * under a second handle. A message that yields no AsyncTx is logged and acknowledged without
 * running anything.
 */
package kd.fi.arapcommon.autopush;

import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.db.tx.TXHandle;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.fi.arapcommon.tx.AsyncTx;
import kd.fi.arapcommon.tx.AsyncTxService;
import kd.fi.arapcommon.tx.TXMocker;

public class AutoPushConsumer implements MessageConsumer {

    private static final Logger logger = Logger.getLogger(AutoPushConsumer.class.getName());

    @Override
    public void onMessage(Object message, String messageId, boolean isResend, MessageAcker messageAcker) {
        try (TXHandle txHandle = TXMocker.required()) {
            AsyncTxService asyncTxService = new AsyncTxService();
            AsyncTx asyncTx = resolveAsyncTx(message, asyncTxService);

            // Null comes from two cases: a primary key that loaded nothing, or a payload of
            // unrecognised type. Both are acknowledged with no work done.
            if (asyncTx == null) {
                logger.log(Level.WARNING, "AsyncTx not found for message: {0}, skipping.", messageId);
                messageAcker.ack(messageId);
                return;
            }
            try {
                asyncTxService.execute(asyncTx);
                // The ack below is reached only when both execute and handleSuccess return
                // normally. An exception from either one goes to the catch.
                asyncTxService.handleSuccess(asyncTx);
                messageAcker.ack(messageId);
            } catch (Exception exception) {
                // Rollback is flagged on the outer handle before the failure is written. Whatever
                // execute or handleSuccess did under it is therefore not kept, while
                // handleException runs under its own handle.
                txHandle.markRollback();
                // record the failure in a separate transaction so it survives the rollback
                try (TXHandle txh = TXMocker.requiresNew()) {
                    asyncTxService.handleException(asyncTx, exception);
                    messageAcker.ack(messageId);
                }
            }
        }
    }

    /**
     * A Long is treated as a primary key and loaded through the service. An AsyncTx is returned as
     * given. Any other type is logged at SEVERE and gives null.
     */
    private AsyncTx resolveAsyncTx(Object message, AsyncTxService asyncTxService) {
        if (message instanceof Long) {
            return asyncTxService.loadByPk((Long) message);
        }
        if (message instanceof AsyncTx) {
            return (AsyncTx) message;
        }
        logger.log(Level.SEVERE, "Unknown message type: {0}", message.getClass().getName());
        return null;
    }
}
