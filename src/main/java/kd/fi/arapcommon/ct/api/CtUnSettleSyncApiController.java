/*
 * Reverses, through the platform's "unsettle" operation, the local settle records that an earlier
 * sync created. It finds those records by their stored srcsettlerecordid. Errors during the
 * operation are turned into a failure result with the exception text rather than thrown.
 */
package kd.fi.arapcommon.ct.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.ct.helper.CtEntityWhitelistValidator;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.tx.TXMocker;

/**
 * <p>反结算api</p>.
 *
 */
@ApiController(value = "CtUnSettleSyncApiController", desc = "反结算同步api")
public class CtUnSettleSyncApiController {
    private static final Log logger = LogFactory.getLog(CtUnSettleSyncApiController.class);
    @ApiPostMapping(value = "/ctUnSettleSync", desc = "反结算同步")
    public CustomApiResult<@ApiResponseBody OperationResult> ctUnSettleSync(@ApiParam(value = "settleRecordEntity", required = true) String settleRecordEntity,
                                                                            @ApiParam(value = "srcSettleRecordIdList", required = false) List<Long> srcSettleRecordIdList,
                                                                            @ApiParam(value = "claimParamList", required = false) List<Map<String, String>> claimParamList) {
        // The entity name is checked before it is used as the query and operation target.
        if (!CtEntityWhitelistValidator.validateSettleRecordEntity(settleRecordEntity)) {
            return CustomApiResult.fail(ApiErrorCode.CT_SETTLERECORD_WHITELIST_DENIED.getCode(), ApiErrorCode.CT_SETTLERECORD_WHITELIST_DENIED.getErrorMsg());
        }
        List<Object> settleRecordIdList = new ArrayList<>(2);
        // Records are found only by srcsettlerecordid. With no ids, or no matching records,
        // nothing is executed and success is returned with a null body.
        if (!ObjectUtils.isEmpty(srcSettleRecordIdList)) {
            List<Object> idListBySrc = QueryServiceHelper.queryPrimaryKeys(settleRecordEntity, new QFilter[]{new QFilter("srcsettlerecordid", "in", srcSettleRecordIdList)}, "", -1);
            settleRecordIdList.addAll(idListBySrc);
        }
        if (ObjectUtils.isEmpty(settleRecordIdList)) {
            return CustomApiResult.success(null);
        }
        try (TXHandle tx = TXMocker.required()) {
            try {
                // These option variables are passed through to the unsettle operation unchanged.
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                option.setVariableValue("isfromapi", "true");
                OperationResult unsettleResult = OperationServiceHelper.executeOperate("unsettle", settleRecordEntity, settleRecordIdList.toArray(), option);
                // If assertResult throws, the catch below marks rollback and reports
                // CTUNSETTLESYNC_002 instead of returning the operation result.
                OperationHelper.assertResult(unsettleResult);
                return CustomApiResult.success(unsettleResult);
            } catch (Exception e){
                //出现异常一定要回滚事务
                tx.markRollback();
                // Unlike the settle endpoint, which rethrows, this path returns a fail result, so
                // callers only see the error through the code and message.
                logger.info("CtUnSettleSyncApiController error message:" + e.toString());
                return CustomApiResult.fail(ApiErrorCode.CTUNSETTLESYNC_002.getCode(), ApiErrorCode.CTUNSETTLESYNC_002.getErrorMsg() + ":" + e.toString());
            }
        }
    }
}
