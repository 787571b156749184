/* Stand-in for the ERP platform: runs an operation on the host with the plug-ins configured for it. */
package kd.bos.servicehelper.operation;

import host.Operations;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String op, String entity, Object[] pks, OperateOption option) {
        return Operations.run(op, entity, pks, option);
    }

    public static OperationResult executeOperate(String op, String entity, DynamicObject[] objs, OperateOption option) {
        return Operations.run(op, entity, objs, option, new OperationResult());
    }

    public static OperationResult executeOperate(String op, String entity, DynamicObject[] objs) {
        return executeOperate(op, entity, objs, OperateOption.create());
    }
}
