/*
 * Exposes one POST endpoint that runs a whitelisted operation on bills of a whitelisted entity
 * through OperationServiceHelper.executeOperate, then reports which ids succeeded. execute reads
 * entityName, operationKey and billIds from the request map and rejects missing or unlisted
 * values. It then turns billIds into Long keys with parseBillIds and parseLong and builds a result
 * map from the OperationResult. Every validation failure is raised as KDBizException and caught at
 * the end of execute, so callers always get a CustomApiResult: success with the map, or fail with
 * code bill_operate_error. The helper methods keep no state, and the two whitelists are fixed,
 * unmodifiable sets.
 */
package kd.fi.arapcommon.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 通用单据操作API控制器
 * <p>
 * 基于自定义API规范(customApi)，提供通用的单据操作能力。
 * 通过单据实体标识、操作key、单据pk id数组，即可执行对应的单据操作，然后返回执行结果。
 */
@ApiController(value = "BillOperateApiController", desc = "通用单据操作API")
public class BillOperateApiController {

    private static final Log logger = LogFactory.getLog(BillOperateApiController.class);

    /** 允许操作的单据实体标识白名单 */
    private static final Set<String> ALLOWED_ENTITIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "ap_finapbill",
            "ar_finarbill",
            "ap_busbill",
            "ar_busbill",
            "ap_invoice",
            "ap_invoicematch",
            "ap_payapply",
            "cas_paybill",
            "cas_recbill",
            "pur_order",
            "pur_instock"
    )));

    /** 允许执行的操作key白名单 */
    private static final Set<String> ALLOWED_OPERATIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "save",              // 保存
            "submit",            // 提交
            "unsubmit",          // 撤销提交
            "audit",             // 审核
            "unaudit",           // 反审核
            "assign",            // 分配
            "unassign",          // 取消分配
            "delete",            // 删除
            "confirmfinap"       // 确认应付
    )));

    /**
     * 执行单据操作
     *
     * @param params 请求参数，包含:
     *               - entityName: 单据实体标识(必填)，如 ap_finapbill, ar_finarbill 等
     *               - operationKey: 操作标识(必填)，如 save, submit, audit 等
     *               - billIds: 单据ID列表(必填)，支持逗号分隔的字符串、单个数字或数组形式，如 "123456,789012" 或 [123456, 789012]
     * @return 操作结果，包含:
     *         - success: 操作是否成功
     *         - success_bill_ids: 操作成功的单据ID列表
     *         - fail_bill_ids: 操作失败的单据ID列表
     *         - error_messages: 错误信息列表
     *         - operation_key: 执行的操作key
     *         - entity_name: 单据实体标识
     */
    @ApiPostMapping(value = "/billOperate/execute", desc = "执行单据操作")
    public CustomApiResult<@ApiResponseBody Map<String, Object>> execute(
            @ApiParam(value = "params", required = true) Map<String, Object> params) {

        logger.info("BillOperateApiController.execute start, params=" + params);
        // Presence checks run before the whitelist checks, so a missing key reports its own
        // message rather than an unsupported-type message. The whitelist checks then run before
        // the ids are parsed, so an unlisted entity or operation is refused even when billIds is
        // malformed.
        try {
            // 参数校验与解析
            String entityName = validateAndGetString(params, "entityName",
                    ResManager.loadKDString("单据实体标识不能为空", "BillOperateApiController_0", "fi-arapcommon", new Object[0]));
            String operationKey = validateAndGetString(params, "operationKey",
                    ResManager.loadKDString("操作key不能为空", "BillOperateApiController_1", "fi-arapcommon", new Object[0]));
            Object billIdsObj = params.get("billIds");
            // This rejects only a value that ObjectUtils.isEmpty treats as empty. A non-empty
            // value of an unsupported type, or a string such as " , ", passes here and is caught
            // by the parsed-length check below instead.
            if (ObjectUtils.isEmpty(billIdsObj)) {
                throw new KDBizException(
                        ResManager.loadKDString("单据ID列表不能为空", "BillOperateApiController_2", "fi-arapcommon", new Object[0]));
            }

            // 实体白名单校验
            if (!ALLOWED_ENTITIES.contains(entityName)) {
                // The message lists the whole whitelist in HashSet iteration order, which need not
                // match the declaration order.
                throw new KDBizException(String.format(
                        ResManager.loadKDString("不支持的单据类型: %1$s，允许的类型: %2$s", "BillOperateApiController_3", "fi-arapcommon", new Object[0]),
                        entityName, ALLOWED_ENTITIES));
            }

            // 操作key白名单校验
            if (!ALLOWED_OPERATIONS.contains(operationKey)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("不支持的操作: %1$s，允许的操作: %2$s", "BillOperateApiController_4", "fi-arapcommon", new Object[0]),
                        operationKey, ALLOWED_OPERATIONS));
            }

            // 解析单据ID数组
            Object[] billIds = parseBillIds(billIdsObj);
            // Reached when every element was dropped, for example billIds = " , " or a list
            // holding only nulls or maps, since parseBillIds skips those silently.
            if (billIds.length == 0) {
                throw new KDBizException(
                        ResManager.loadKDString("单据ID列表解析结果为空", "BillOperateApiController_5", "fi-arapcommon", new Object[0]));
            }

            logger.info("BillOperateApiController: entityName=" + entityName + ", operationKey=" + operationKey
                    + ", billIds=" + Arrays.toString(billIds));

            // 执行操作
            OperateOption option = OperateOption.create();
            // The same Long array is later walked to work out which requested ids failed.
            OperationResult opResult = OperationServiceHelper.executeOperate(operationKey, entityName, billIds, option);

            logger.info("BillOperateApiController: executeOperate finished, success=" + opResult.isSuccess());

            // 组装返回结果
            Map<String, Object> result = new HashMap<>(8);
            // The map has the same keys whether or not the operation succeeded; an unsuccessful
            // operation still returns CustomApiResult.success with success set to false, not a
            // fail result.
            result.put("success", opResult.isSuccess());
            result.put("operation_key", operationKey);
            result.put("entity_name", entityName);

            // 成功的单据ID
            List<String> successBillIds = new ArrayList<>(opResult.getSuccessPkIds().size());
            for (Object pk : opResult.getSuccessPkIds()) {
                successBillIds.add(String.valueOf(pk));
            }
            result.put("success_bill_ids", successBillIds);

            // 失败的单据ID（请求ID中不在成功列表中的）
            Set<Object> successPkSet = new HashSet<>(opResult.getSuccessPkIds());
            List<String> failBillIds = new ArrayList<>(4);
            // Failed ids are derived from the request, not from the operation result. With billIds
            // [101, 102, 103] and success keys {101, 103}, fail_bill_ids becomes ["102"]. A key
            // matches only when equals holds, and a repeated request id is listed once for each
            // time it was sent.
            for (Object id : billIds) {
                if (!successPkSet.contains(id)) {
                    failBillIds.add(String.valueOf(id));
                }
            }
            result.put("fail_bill_ids", failBillIds);

            // 错误信息
            List<String> errorMessages = new ArrayList<>(4);
            // The overall message comes first, then each per-bill error or validation message;
            // null or empty texts are skipped, so the list holds only non-empty entries.
            if (opResult.getMessage() != null && !opResult.getMessage().isEmpty()) {
                errorMessages.add(opResult.getMessage());
            }
            for (IOperateInfo errInfo : opResult.getAllErrorOrValidateInfo()) {
                String errMsg = errInfo.getMessage();
                if (errMsg != null && !errMsg.isEmpty()) {
                    errorMessages.add(errMsg);
                }
            }
            result.put("error_messages", errorMessages);

            logger.info("BillOperateApiController.execute finished, success=" + opResult.isSuccess()
                    + ", successCount=" + successBillIds.size() + ", failCount=" + failBillIds.size());

            return CustomApiResult.success(result);
        } catch (KDBizException e) {
            logger.warn("BillOperateApiController.execute biz error: " + e.getMessage());
            return CustomApiResult.fail("bill_operate_error", e.getMessage());
        } catch (Exception e) {
            logger.error("BillOperateApiController.execute exception", e);
            return CustomApiResult.fail("bill_operate_error",
                    String.format(ResManager.loadKDString("单据操作异常: %s", "BillOperateApiController_6", "fi-arapcommon", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 校验并获取String类型参数
     */
    private String validateAndGetString(Map<String, Object> params, String key, String errorMsg) {
        // Any non-empty value is converted with toString, so a number such as 5 becomes "5" and is
        // then matched against the whitelist as text.
        Object value = params.get(key);
        if (ObjectUtils.isEmpty(value)) {
            throw new KDBizException(errorMsg);
        }
        return value.toString();
    }

    /**
     * 解析单据ID数组
     * <p>
     * 支持三种格式:
     * 1. String类型: 逗号分隔的ID字符串，如 "123456,789012"
     * 2. Number类型: 单个ID
     * 3. List类型: 数组格式，如 [123456, 789012]，元素可为 Number 或 String
     */
    private Object[] parseBillIds(Object billIdsObj) {
        // Each accepted form yields Long elements. "123, ,456" gives [123, 456]; the number 12.9
        // gives [12] because longValue truncates; ["7", 8, null] gives [7, 8]. Any other top-level
        // type yields an empty array.
        List<Object> result = new ArrayList<>(8);
        if (billIdsObj instanceof String) {
            String[] parts = ((String) billIdsObj).split(",");
            for (String part : parts) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    result.add(Long.valueOf(parseLong(trimmed)));
                }
            }
        } else if (billIdsObj instanceof Number) {
            result.add(Long.valueOf(((Number) billIdsObj).longValue()));
        } else if (billIdsObj instanceof List) {
            for (Object item : (List<?>) billIdsObj) {
                // List elements that are neither Number nor String, including null, are skipped
                // without error.
                if (item instanceof Number) {
                    result.add(Long.valueOf(((Number) item).longValue()));
                } else if (item instanceof String) {
                    String trimmed = ((String) item).trim();
                    if (!trimmed.isEmpty()) {
                        result.add(Long.valueOf(parseLong(trimmed)));
                    }
                }
            }
        }
        return result.toArray();
    }

    /**
     * 将字符串解析为Long
     */
    private long parseLong(String value) {
        // A NumberFormatException is turned into KDBizException, so execute reports a bad value
        // such as "12a" through its business-error branch rather than the generic one.
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("无法将值转为Long: %s", "BillOperateApiController_7", "fi-arapcommon", new Object[0]), value));
        }
    }
}
