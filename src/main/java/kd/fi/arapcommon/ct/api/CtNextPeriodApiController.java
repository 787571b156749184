/*
 * Moves the bills of a whitelisted entity to the next period for the organizations listed by
 * number. Bills are loaded with the field list NextPeriodBaseOp declares and passed whole to the
 * "nextperiod" operation. Warnings, interaction prompts and rights and data-permission checks are
 * suppressed, and the call is marked as coming from the cross-tenant API. A failure from the
 * operation or its result check comes back as a failed API result.
 */
package kd.fi.arapcommon.ct.api;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.ct.helper.CtEntityWhitelistValidator;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.nextperiod.opplugin.NextPeriodBaseOp;

/**
 * 单据转下期协同api
 *
 */
@ApiController(value = "CtNextPeriodApiController", desc = "单据转下期")
public class CtNextPeriodApiController {
    private static final Log logger = LogFactory.getLog(CtNextPeriodApiController.class);

    @ApiPostMapping(value = "/nextPeriod", desc = "单据转下期")
    public CustomApiResult<@ApiResponseBody OperationResult> nextPeriod(
            @ApiParam(value = "entityKey", required = true) String entityKey,
            @ApiParam(value = "orgNumbers", required = true) List<String> orgNumbers) {

        // 白名单检查：entityKey
        if (!CtEntityWhitelistValidator.validateEntityKey(entityKey)) {
            return CustomApiResult.fail(ApiErrorCode.CT_ENTITYKEY_WHITELIST_DENIED.getCode(), ApiErrorCode.CT_ENTITYKEY_WHITELIST_DENIED.getErrorMsg());
        }

        // Organizations are matched by their number, not by id.
        QFilter filter = new QFilter("org.number", "in", orgNumbers);
        logger.info("nextPeriod params,entityKey={},orgIds={}", entityKey, orgNumbers);

        // Bills are loaded as full objects with the next-period fields, because the operation
        // below takes objects instead of ids.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityKey, NextPeriodBaseOp.NEXT_PERIOD_FIELDS.stream().collect(Collectors.joining(",")), filter.toArray());
        try {
            OperateOption option = OperateOption.create();
            // 忽略警告异常
            option.setVariableValue("ignorewarn", "true");
            // 忽略交互提示
            option.setVariableValue("ignoreinteraction", "true");
            // 跳过权限检查
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("skipCheckDataPermission", "true");
            option.setVariableValue("skipCheckSpecialDataPermission", "true");
            option.setVariableValue("IS_FROM_CT_API_INVOKE", "true");
            // Runs the fixed "nextperiod" operation; the caller chooses only the entity and the
            // organizations.
            OperationResult operationResult = OperationServiceHelper.executeOperate("nextperiod", entityKey, bills, option);
            // 校验操作结果
            OperationHelper.assertResult(operationResult);
            return CustomApiResult.success(operationResult);
        } catch (Exception e) {
            // The full stack trace is logged, but only the message reaches the caller, under the
            // shared CTDOOPERATIONSYNC_004 code.
            logger.error("CtNextPeriodApiController error", e);
            return CustomApiResult.fail(ApiErrorCode.CTDOOPERATIONSYNC_004.getCode(), ApiErrorCode.CTDOOPERATIONSYNC_004.getErrorMsg() + ":" + e.getMessage());
        }
    }

}
