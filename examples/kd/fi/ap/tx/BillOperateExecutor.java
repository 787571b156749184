/*
 * Example of the payables app's part: an executor of queued async-transaction steps, named by a step's executeclass.
 * The payables app is not here; this example runs the step's action as an operation on the bill whose id is the
 * step's xid, in the entity that is the step's group, and fails the step when the operation does not succeed.
 */
package kd.fi.ap.tx;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.tx.AsyncTx;
import kd.fi.arapcommon.tx.IAsyncExecutor;

public class BillOperateExecutor implements IAsyncExecutor {
    @Override
    public void execute(AsyncTx tx) {
        OperationResult result = OperationServiceHelper.executeOperate(tx.getAction(), tx.getGroup(),
            new Object[] {Long.valueOf(tx.getXid())}, OperateOption.create());
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder(tx.getAction() + " failed:");
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                msg.append(' ').append(info.getMessage());
            }
            throw new KDBizException(msg.toString());
        }
    }
}
