/*
 * Closes payment-apply bills (ap_payapply) by id through one REST endpoint for cross-tenant
 * callers. The handler loads the requested bills with their status, drops those whose billstatus
 * is D, and runs the closepay operation on the rest in a single call. Any KDException is mapped to
 * the AP_APPLICLOSE_004 failure code. Empty input, or input that leaves nothing to close, returns
 * success with an empty OperationResult.
 */
package kd.fi.arapcommon.ct.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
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
import kd.fi.arapcommon.helper.OperationHelper;

@ApiController(value = "CtApplyCloseApiController", desc = "付款申请关闭api")
public class CtApplyCloseApiController {
    private static final Log logger = LogFactory.getLog(CtApplyCloseApiController.class);

    /**
     * 付款申请单关闭
     */
    @ApiPostMapping(value = "/applypayclose", desc = "付款申请关闭")
    public CustomApiResult<@ApiResponseBody OperationResult> FinapplyPayClose(
        @ApiParam(value = "applyIds", required = true) List<Long> applyIds) {

        if (applyIds.size() == 0) {
            logger.info("CtApplyCloseApiController.close ids is empty");
            OperationResult operationResult = new OperationResult();
            return CustomApiResult.success(operationResult);
        }
        logger.info("CtApplyCloseApiController.ids:" + applyIds);
        // Only id and billstatus are loaded, and ids with no matching bill are absent from
        // applyBills, so they are silently skipped; for ids [1,2] where only bill 1 exists, at
        // most bill 1 is closed.
        final DynamicObject[] applyBills = BusinessDataServiceHelper.load("ap_payapply", "id,billstatus",
            new QFilter[] {new QFilter("id", "in", applyIds)});
        
        List<Long> needCloseIds = new ArrayList<>(10); // 需要关闭的付款申请单
        for(DynamicObject applyBill:applyBills) {
            //单据是“已关闭”单据不处理
            String status = applyBill.getString("billstatus");
            if(!"D".equals(status)) {
                needCloseIds.add(applyBill.getLong("id"));
            }
        }

        if(needCloseIds.isEmpty()) {
            return CustomApiResult.success(new OperationResult());
        }

        try {
            OperateOption option = OperateOption.create();
            // The mutex_ignoremodify variable is set on the option before executeOperate, so the
            // closepay operation receives it together with the ids.
            option.setVariableValue("mutex_ignoremodify", "true");
            OperationResult operationResult = OperationServiceHelper.executeOperate("closepay", "ap_payapply",
                needCloseIds.toArray(), option);

            // If executeOperate or assertResult throws a KDException, the catch below logs it and
            // returns AP_APPLICLOSE_004 with the exception's message instead of the operation
            // result.
            OperationHelper.assertResult(operationResult);
            return CustomApiResult.success(operationResult);
        } catch (KDException e) {
            logger.error("CtApplyCloseApiController error message", e);
            return CustomApiResult.fail(ApiErrorCode.AP_APPLICLOSE_004.getCode(), e.getMessage());
        }
    }
}
