/*
 * Freezes or unfreezes payment-apply bills on behalf of another tenant. The endpoint parses a JSON
 * CtFreezeVO and rejects any billEntity other than ap_payapply with IllegalArgumentException.
 * Inside the billFreeze block of TransactionUtils, it copies the request into a FreezeVO and hands
 * it to FreezeServiceHelper in a fixed order: reload, set organisation and result fields, reload
 * with settleorg, set freeze state, then update and log. It returns success with a null body once
 * that block completes.
 */
package kd.fi.arapcommon.ct.api;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.arapcommon.ct.vo.freeze.CtFreezeVO;
import kd.fi.arapcommon.service.freeze.FreezeServiceHelper;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.util.TransactionUtils;

/**
 * 付款申请单冻结解冻
 */
@ApiController(value = "CtApplyFreezeApiController", desc = "付款申请单冻结\\解冻(跨租户业务)")
public class CtApplyFreezeApiController {
    private static final Log logger = LogFactory.getLog(CtApplyFreezeApiController.class);

    @ApiPostMapping(value = "/ctApplyFreeze", desc = "付款申请单冻结\\解冻(跨租户业务)")
    public CustomApiResult<@ApiResponseBody OperationResult> ctApplyFreeze(
        @ApiParam(value = "freezeVO", required = true) String freezeVO) {
        logger.info("ctApplyFreeze param is:{}", freezeVO);
        CtFreezeVO ctFreezeVO = JsonUtils.jsonToObj(freezeVO, CtFreezeVO.class);
        String billEntity = ctFreezeVO.getBillEntity();
        if (!billEntity.equals("ap_payapply"))
            throw new IllegalArgumentException("billEntity not supported:" + billEntity);

        TransactionUtils.runInTransaction("billFreeze", txHandle -> {
            FreezeVO targetVo = new FreezeVO();
            targetVo.setEntryIds(ctFreezeVO.getEntryIds());
            targetVo.setPkIds(ctFreezeVO.getPkIds());
            targetVo.setBillEntity(billEntity);
            targetVo.setFreezeState(ctFreezeVO.getFreezeState());
            targetVo.setEntryFreeze(ctFreezeVO.isEntryFreeze());
            targetVo.setFreezeMsg(ctFreezeVO.getFreezeMsg());
            targetVo.setFreezeOpKey(ctFreezeVO.getFreezeOpKey());
            targetVo.setEntryShow(ctFreezeVO.isEntryShow());
            targetVo.setEntryEntity(ctFreezeVO.getEntryEntity());
            targetVo.setOpType(ctFreezeVO.getOpType());
            // 首次加载需要冻结的单据信息
            FreezeServiceHelper.reloadBill(targetVo, null);

            targetVo.setOrgId(ctFreezeVO.getOrgId());
            targetVo.setSuccess(ctFreezeVO.isSuccess());
            targetVo.setMsg(ctFreezeVO.getMsg());
            // 再次重载，传入组织字段
            FreezeServiceHelper.reloadBill(targetVo, "settleorg");

            // The freeze state is written to the header field freezestate and to e_freezestate on
            // the entry entity entry before updateBillAndSaveFreezeLog persists the bill and its
            // log.
            FreezeServiceHelper.setBillFeezeState(targetVo, "freezestate", "entry", "e_freezestate");
            FreezeServiceHelper.updateBillAndSaveFreezeLog(targetVo);
        });
        return CustomApiResult.success(null);
    }
}
