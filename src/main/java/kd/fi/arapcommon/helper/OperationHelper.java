/*
 * Turns a failed operation result into a business exception, so callers can run an operation and
 * stop at the first failure. A result fails when it is not marked successful or carries any error
 * or validation message; the exception text is the result message followed by each message on its
 * own line. The entity variant puts the entity key in front of that text.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

/**
 * 操作结果校验
 */
public class OperationHelper {

    public static void assertResult(OperationResult result) {
        String message = getErrorMessage(result);
        if (message != null) {
            throw new KDBizException(message);
        }
    }

    public static void assertResult(String entityKey, OperationResult result) {
        String message = getErrorMessage(result);
        if (message != null) {
            throw new KDBizException(entityKey + ": " + message);
        }
    }

    /**
     * Null when the result passed.
     */
    private static String getErrorMessage(OperationResult result) {
        List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
        if (result.isSuccess() && (infos == null || infos.isEmpty())) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        if (result.getMessage() != null && !result.getMessage().isEmpty()) {
            lines.add(result.getMessage());
        }
        if (infos != null) {
            for (IOperateInfo info : infos) {
                lines.add(info.getMessage());
            }
        }
        return String.join("\r\n", lines);
    }
}
