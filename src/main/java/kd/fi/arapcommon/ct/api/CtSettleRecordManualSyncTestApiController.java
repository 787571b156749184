/*
 * Triggers manual synchronization of chosen settle records for cross-tenant use. After a whitelist
 * check on the entity, the records are loaded with their header and entry fields and passed to the
 * CtSettleRecordManualSyncService singleton together with the environment-check flag. The
 * service's ManualSyncResult is always returned as a success. A message is attached when nothing
 * was found or when any record failed.
 */
package kd.fi.arapcommon.ct.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.ct.helper.CtEntityWhitelistValidator;
import kd.fi.arapcommon.ct.param.ManualSyncResult;
import kd.fi.arapcommon.ct.service.CtSettleRecordManualSyncService;

/**
 * 跨租户结算记录手工同步API
 * <p>
 * 使用JSON Body传入参数：
 * <pre>
 * {
 *   "settleRecordEntity": "ap_settlerecord",
 *   "settleRecordIds": [123456789],
 *   "skipEnvCheck": true
 * }
 * </pre>
 *
 */
@ApiController(value = "CtSettleRecordManualSyncTestApiController", desc = "跨租户结算记录手工同步API")
public class CtSettleRecordManualSyncTestApiController {

    private static final Log logger = LogFactory.getLog(CtSettleRecordManualSyncTestApiController.class);

    @ApiPostMapping(value = "/ctSettleRecordManualSyncTest", desc = "跨租户结算记录手工同步")
    public CustomApiResult<@ApiResponseBody ManualSyncResult> ctSettleRecordManualSyncTest(
            @ApiParam(value = "settleRecordEntity", required = true) String settleRecordEntity,
            @ApiParam(value = "settleRecordIds", required = true) List<Long> settleRecordIds,
            @ApiParam(value = "skipEnvCheck", required = false) Boolean skipEnvCheck) {

        logger.info("ctSettleRecordManualSyncTest: settleRecordEntity=" + settleRecordEntity
                + ", settleRecordIds=" + settleRecordIds + ", skipEnvCheck=" + skipEnvCheck);

        // 白名单校验
        if (!CtEntityWhitelistValidator.validateSettleRecordEntity(settleRecordEntity)) {
            // Unlike the other endpoints here, a denied entity is thrown as a KDBizException
            // instead of being returned as a failure result.
            throw new KDBizException(ApiErrorCode.CT_SETTLERECORD_WHITELIST_DENIED.getErrorMsg());
        }

        // 加载结算记录
        String selectItems = "id,settletype,autosettletype,settlerelation,settledate,maincurrency,"
                + "currency,org,billentity,mainbillid,mainbillentryid,totalsettleamt,iswrittenoff,"
                + "billno,e_corebillno,settleseq,settleentry,entry,entry."
                + "id,e_billentity,settleamt,billid,billentryid,e_settleentry";
        // Records are loaded as full objects, with their entry rows, by the requested ids; ids
        // with no record are simply absent from the array.
        QFilter filter = new QFilter("id", "in", settleRecordIds);
        DynamicObject[] settleRecords = BusinessDataServiceHelper.load(
                settleRecordEntity, selectItems, new QFilter[]{filter});

        // No matching records still counts as a success, with an empty ManualSyncResult and a
        // localized message.
        if (settleRecords == null || settleRecords.length == 0) {
            CustomApiResult<ManualSyncResult> apiResult = CustomApiResult.success(new ManualSyncResult());
            apiResult.setMessage(ResManager.loadKDString("未找到对应的结算记录",
                    "CtSettleRecordManualSyncTestApiController_0", "fi-arapcommon"));
            return apiResult;
        }

        // A missing skipEnvCheck counts as false, so the environment check runs unless the caller
        // sets it to true.
        boolean skip = skipEnvCheck != null && skipEnvCheck;

        // 执行手工同步
        ManualSyncResult result = CtSettleRecordManualSyncService.getInstance()
                .executeManualSync(settleRecordEntity, settleRecords, skip);

        // Logs the counts the service reports, for tracing partial failures.
        logger.info("ctSettleRecordManualSyncTest result: totalCount=" + result.getTotalCount()
                + ", successCount=" + result.getSuccessCount()
                + ", failCount=" + result.getFailCount());

        CustomApiResult<ManualSyncResult> apiResult = CustomApiResult.success(result);
        // Partial failures are still returned as success; only the message built by the result
        // carries the failure details.
        if (result.getFailCount() > 0) {
            apiResult.setMessage(result.buildFailMessage());
        }
        return apiResult;
    }
}
