/* Stand-in for the ERP platform: the open API's check of an operation result; a failed result becomes an exception
 * carrying the result's message and each error message. */
package kd.bos.open.v3.core.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class OperationHelper {

    public static void check(OperationResult result) {
        if (result.isSuccess() && result.getAllErrorInfo().isEmpty()) {
            return;
        }
        List<String> lines = new ArrayList<>();
        if (result.getMessage() != null) {
            lines.add(result.getMessage());
        }
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            lines.add(info.getMessage());
        }
        throw new KDBizException(String.join("\n", lines));
    }
}
