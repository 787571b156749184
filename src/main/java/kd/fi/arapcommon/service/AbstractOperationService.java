/*
 * Runs a named platform operation on a batch of bills described by a request map and returns the
 * primary keys that succeeded, along with a formatted timestamp. executeOperation fixes the order
 * of steps: validate, convert the ids, build the option, execute, check, call the success hook,
 * then build the result. Subclasses change behaviour only through the protected hooks.
 */
package kd.fi.arapcommon.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.core.util.OperationHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 操作执行基类
 * <p>
 * 封装标准操作执行流程：
 * 1. 使用 OperationServiceHelper.executeOperate 执行标准对应的操作
 * 2. 使用 OperationHelper.check(operationResult) 检查操作结果
 * 3. 使用 OperationResult.getSuccessPkIds() 获取操作成功的单据 pkId 列表
 */
public abstract class AbstractOperationService implements IOperationService {

    private static final Log logger = LogFactory.getLog(AbstractOperationService.class);

    /**
     * PARAM_ID and RESULT_ID share the key "id": the request carries the ids to process, and the
     * response carries the ids that succeeded.
     */
    protected static final String PARAM_ID = "id";
    protected static final String PARAM_BILL_TYPE = "billtype";
    protected static final String PARAM_OPERATION = "operation";
    protected static final String RESULT_ID = "id";
    protected static final String RESULT_MODIFY_TIME = "modify_time";

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> executeOperation(Map<String, Object> requestBody) {
        logger.info(getClass().getSimpleName() + ".executeOperation requestBody: " + requestBody);
        validateParams(requestBody);
        // The cast is only reached after validateParams, so a non-List id is reported as
        // IllegalArgumentException rather than ClassCastException; overriding validateParams must
        // keep that check.
        List<?> idList = (List<?>) requestBody.get(PARAM_ID);
        Object[] ids = toObjectArray(idList);
        String billtype = (String) requestBody.get(PARAM_BILL_TYPE);
        String operation = (String) requestBody.get(PARAM_OPERATION);
        logger.info(getClass().getSimpleName() + ".executeOperation: billtype=" + billtype + ", operation=" + operation + ", ids.size=" + ids.length);

        // 构造操作选项（可扩展覆盖）
        OperateOption option = buildOperateOption(requestBody);

        // 1. 执行标准对应的操作
        OperationResult operationResult = OperationServiceHelper.executeOperate(operation, billtype, ids, option);

        // 2. 使用 OperationHelper.check 检查操作结果
        OperationHelper.check(operationResult);

        // 3. 获取操作成功的单据 pkId 列表
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        logger.info(getClass().getSimpleName() + ".executeOperation result: successCount=" + successPkIds.size() + ", billtype=" + billtype + ", operation=" + operation);

        // 子类扩展点：操作成功后的额外处理
        onOperationSuccess(operationResult, requestBody);

        return buildResult(successPkIds);
    }

    /**
     * 校验请求参数
     */
    protected void validateParams(Map<String, Object> requestBody) {
        Object idObj = requestBody.get(PARAM_ID);
        // A billtype or operation that is present but not a String throws ClassCastException here,
        // not IllegalArgumentException.
        String billtype = (String) requestBody.get(PARAM_BILL_TYPE);
        String operation = (String) requestBody.get(PARAM_OPERATION);
        if (idObj == null) {
            throw new IllegalArgumentException("parameter '" + PARAM_ID + "' is required");
        }
        if (!(idObj instanceof List)) {
            throw new IllegalArgumentException("parameter '" + PARAM_ID + "' must be a List");
        }
        if (billtype == null || billtype.isEmpty()) {
            throw new IllegalArgumentException("parameter '" + PARAM_BILL_TYPE + "' is required");
        }
        if (operation == null || operation.isEmpty()) {
            throw new IllegalArgumentException("parameter '" + PARAM_OPERATION + "' is required");
        }
        List<?> idList = (List<?>) idObj;
        // The empty-list test comes after the instanceof check, so the cast above it cannot fail.
        if (idList.isEmpty()) {
            throw new IllegalArgumentException("parameter '" + PARAM_ID + "' must not be empty");
        }
    }

    /**
     * 构造操作选项，子类可覆盖以添加自定义参数
     */
    protected OperateOption buildOperateOption(Map<String, Object> requestBody) {
        return OperateOption.create();
    }

    /**
     * 操作成功后的扩展处理，子类可覆盖
     */
    protected void onOperationSuccess(OperationResult operationResult, Map<String, Object> requestBody) {
        // 默认无额外处理
    }

    /**
     * 将 List 转换为 Object[]
     */
    protected Object[] toObjectArray(List<?> idList) {
        // Element order is kept, and each element passes through toLong, so one unconvertible id
        // aborts the whole request before any operation runs.
        Object[] ids = new Object[idList.size()];
        for (int i = 0; i < idList.size(); i++) {
            ids[i] = toLong(idList.get(i));
        }
        return ids;
    }

    /**
     * 转换 id 为 Long
     */
    protected Long toLong(Object idObj) {
        // Integer 5 becomes 5L through the Number branch, and a double 3.9 is truncated to 3. The
        // string "123" is parsed to 123, while "abc" throws NumberFormatException and a null
        // element fails in toString.
        if (idObj instanceof Long) {
            return (Long) idObj;
        }
        if (idObj instanceof Number) {
            return ((Number) idObj).longValue();
        }
        return Long.parseLong(idObj.toString());
    }

    /**
     * 构建返回结果
     */
    protected Map<String, Object> buildResult(List<Object> successPkIds) {
        Map<String, Object> result = new HashMap<>(4);
        result.put(RESULT_ID, successPkIds);
        // A new SimpleDateFormat per call avoids sharing a non-thread-safe formatter. modify_time
        // is the server time when the result is built, not a time read from the bills.
        result.put(RESULT_MODIFY_TIME, new SimpleDateFormat(DATE_FORMAT).format(new Date()));
        return result;
    }

}
