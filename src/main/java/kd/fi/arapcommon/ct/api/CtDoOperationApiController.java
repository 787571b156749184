/*
 * Runs a named bill operation for a cross-tenant caller, after whitelist checks on the entity and
 * the operation key. ctDoOperationSync skips bills that already have the status the operation
 * leads to, found by a status query. ctDoPremiumOpSync finds premium payable bills by their source
 * bill ids and filters them by status in getNeedDoOpBillIds. Both endpoints build an OperateOption
 * that marks the call as a cross-tenant sync and suppresses warnings, interaction prompts and
 * rights checks, then call OperationServiceHelper.executeOperate. An empty list of bills to act on
 * returns success with an empty OperationResult, and the operation is not run.
 */
package kd.fi.arapcommon.ct.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexBaseInfo;
import kd.bos.mutex.impl.MutexLockDataInfo;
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

/**
 * 多租户协同调用操作api
 *
 */
@ApiController(value = "CtDoOperationApiController", desc = "多租户协同调用操作")
public class CtDoOperationApiController {
    private static final Log logger = LogFactory.getLog(CtDoOperationApiController.class);

    /**
     * Runs operateKey on the entityKey bills in ids and returns the platform's OperationResult.
     * Delete takes every id as given. Other keys first drop ids whose bills already have the
     * target status: audit on ids 1, 2 and 3 where bill 2 is already "C" runs the operation on 1
     * and 3 only. Unsubmit also fails outright if any bill it would skip is still locked by a
     * submit.
     */
    @ApiPostMapping(value = "/ctDoOperationSync", desc = "多租户协同调用操作")
    public CustomApiResult<@ApiResponseBody OperationResult> ctDoOperationSync(
            @ApiParam(value = "entityKey", required = true) String entityKey,
            @ApiParam(value = "operateKey", required = true) String operateKey,
            @ApiParam(value = "ids", required = true) List<Long> ids) {

        // 白名单检查：entityKey
        if (!CtEntityWhitelistValidator.validateEntityKey(entityKey)) {
            // Rejection happens before any query, so a key off the whitelist never reaches the
            // database.
            return CustomApiResult.fail(ApiErrorCode.CT_ENTITYKEY_WHITELIST_DENIED.getCode(), ApiErrorCode.CT_ENTITYKEY_WHITELIST_DENIED.getErrorMsg());
        }

        // 白名单检查：operateKey
        if (!CtEntityWhitelistValidator.validateOperateKey(operateKey)) {
            return CustomApiResult.fail(ApiErrorCode.CT_OPERATEKEY_WHITELIST_DENIED.getCode(), ApiErrorCode.CT_OPERATEKEY_WHITELIST_DENIED.getErrorMsg());
        }

        // Collects the ids that are actually handed to the operation; it stays empty when every
        // bill is skipped.
        List<Long> needDoOpBillIds = new ArrayList<>(ids.size());
        DynamicObjectCollection bills;
        List<Long> needRemoveIds;
        // Delete has no target status to compare against, so no query is made and every requested
        // id goes forward.
        if ("delete".equals(operateKey)) {
            needDoOpBillIds.addAll(ids);
        } else {
            // Maps each operation to the status its bills end in: audit to "C", unaudit and
            // unsubmit to "A", submit to "B", invalid to "D". For any other key the string stays
            // empty and no status condition is added below.
            String billstatus = "";
            if ("audit".equals(operateKey)) {
                billstatus = "C";
            } else if ("unaudit".equals(operateKey) || "unsubmit".equals(operateKey)) {
                billstatus = "A";
            } else if ("submit".equals(operateKey)) {
                billstatus = "B";
            } else if ("invalid".equals(operateKey)) {
                billstatus = "D";
            }
            QFilter filter = new QFilter("id", "in", ids);
            // With a status set, the query returns only bills that are already in that status;
            // these are the bills to skip.
            if (!ObjectUtils.isEmpty(billstatus)) {
                // 查出已处于操作目标状态的单据
                filter.and(new QFilter("billstatus", "in", billstatus));
            }
            // Only id and billno are read: id builds the skip list, and billno names the bill in
            // the mutex error message.
            bills = QueryServiceHelper.query(entityKey, "id,billno", filter.toArray());
            // 需跳过操作的单据id
            needRemoveIds = bills.stream().map(k -> k.getLong("id")).collect(Collectors.toList());
            logger.info("CtDoOperationApiController needRemoveIds:" + needRemoveIds);

            // 撤销提交时校验单据是否存在“提交”操作的网络互斥，存在则直接返回错误
            if ("unsubmit".equals(operateKey) && !ObjectUtils.isEmpty(needRemoveIds)) {
                // For unsubmit, the bills about to be skipped as already in "A" are checked for a
                // live lock in the "default_netctrl" group, keyed by bill id and entity.
                DataMutex dataMutex = DataMutex.create();
                List<MutexBaseInfo> mutexBaseInfoList = new ArrayList<>(needRemoveIds.size());
                for (Long needRemoveId : needRemoveIds) {
                    MutexBaseInfo mutexInfo = new MutexBaseInfo(String.valueOf(needRemoveId), entityKey, "default_netctrl");
                    mutexBaseInfoList.add(mutexInfo);
                }
                // Returns the locks currently held on those bills; an empty result lets the
                // request go on.
                List<MutexLockDataInfo> lockInfoList = dataMutex.getLockInfo(mutexBaseInfoList);
                if (!ObjectUtils.isEmpty(lockInfoList)) {
                    StringBuilder logInfo = new StringBuilder();
                    for (MutexLockDataInfo lockInfo : lockInfoList) {
                        logInfo.append(lockInfo.getEntityNumber()).append("-").append(lockInfo.getOperationKey()).append("-").append(lockInfo.getDataObjId());
                        logInfo.append("\n");
                    }
                    logger.info("lockInfoList:" + logInfo);
                    // Only locks held by a submit stop the request; locks from other operations
                    // are only logged.
                    List<MutexLockDataInfo> submitLockList = lockInfoList.stream().filter(item -> "submit".equals(item.getOperationKey())).collect(Collectors.toList());
                    if (!ObjectUtils.isEmpty(submitLockList)) {
                        // Keyed by id as a String, so it matches the String returned by
                        // getDataObjId and the bill number can be found for each lock.
                        Map<String, DynamicObject> billByIdMap = bills.stream().collect(Collectors.toMap(k -> k.getString("id"), v -> v));
                        StringBuilder strBuilder = new StringBuilder();
                        for (MutexLockDataInfo lockInfo : submitLockList) {
                            String dataObjId = lockInfo.getDataObjId();
                            DynamicObject billObj = billByIdMap.get(dataObjId);
                            // Adds one localized line per locked bill, naming its bill number.
                            strBuilder.append(ResManager.loadKDString("单据“%s”的“提交”操作存在网络互斥，执行“撤销”失败，请稍后再试。", "CtDoOperationApiController_0", "fi-arapcommon", billObj.getString("billno")));
                            strBuilder.append('\n');
                        }
                        // Every locked bill is reported in one failure, and no operation runs for
                        // any of the ids.
                        return CustomApiResult.fail(ApiErrorCode.CTDOOPERATIONSYNC_004.getCode(), ApiErrorCode.CTDOOPERATIONSYNC_004.getErrorMsg() + ":" + strBuilder);
                    }
                }
            }
            // This changes the caller's ids list in place. Ids 1, 2 and 3 with skip list [2] leave
            // 1 and 3, and both are copied into needDoOpBillIds.
            ids.removeAll(needRemoveIds);
            needDoOpBillIds.addAll(ids);
        }
        OperationResult opResult = new OperationResult();
        // When every bill is skipped there is nothing to run, so the call counts as a success.
        if (needDoOpBillIds.size() == 0) {
            logger.info("CtDoOperationApiController.needDoOpBillIds is empty");
            return CustomApiResult.success(opResult);
        }
        logger.info("CtDoOperationApiController.operateKey:" + operateKey + ",needDoOpBillIds:" + needDoOpBillIds);
        try {
            // Flags read by the operation pipeline: the sync marker, the rights and
            // data-permission skips, and the cross-tenant API marker.
            OperateOption option = OperateOption.create();
            // 标记为多租户协同操作
            option.setVariableValue("ctSyncOp", "true");
            option.setVariableValue("ischeckctbotplk", "false");
            // 视为已有权限
            option.setVariableValue("ishasright", "true");
            // 忽略数据修改检查
            option.setVariableValue("mutex_ignoremodify", "true");
            // 忽略警告异常
            option.setVariableValue("ignorewarn", "true");
            // 忽略交互提示
            option.setVariableValue("ignoreinteraction", "true");
            // 跳过权限检查
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("skipCheckDataPermission", "true");
            option.setVariableValue("skipCheckSpecialDataPermission", "true");
            // 多租户API调用标识
            option.setVariableValue("IS_FROM_CT_API_INVOKE", "true");
            // The operation receives the filtered ids as an Object array, not loaded bills.
            opResult = OperationServiceHelper.executeOperate(operateKey, entityKey, needDoOpBillIds.toArray(), option);
            // 校验操作结果
            OperationHelper.assertResult(opResult);
            return CustomApiResult.success(opResult);
        } catch (Exception e) {
            // Any exception from the operation or from the result check is logged and returned as
            // CTDOOPERATIONSYNC_004, with the exception message appended.
            logger.info("CtDoOperationApiController error message:" + e.getMessage());
            return CustomApiResult.fail(ApiErrorCode.CTDOOPERATIONSYNC_004.getCode(), ApiErrorCode.CTDOOPERATIONSYNC_004.getErrorMsg() + ":" + e.getMessage());
        }
    }

    /**
     * The ids here are source bill ids, not premium bill ids. The premium bills are looked up in
     * ap_finapbill, and the operation then runs under entityKey on the ids found there.
     */
    @ApiPostMapping(value = "/ctDoPremiumOpSync", desc = "多租户质保金单据协同调用操作")
    public CustomApiResult<@ApiResponseBody OperationResult> ctDoPremiumOpSync(
            @ApiParam(value = "entityKey", required = true) String entityKey,
            @ApiParam(value = "operateKey", required = true) String operateKey,
            @ApiParam(value = "ids", required = true) List<Long> ids) {

        // 白名单检查：质保金entityKey
        if (!CtEntityWhitelistValidator.validatePremiumEntityKey(entityKey)) {
            // Uses the premium-specific whitelist, not the general entity whitelist.
            return CustomApiResult.fail(ApiErrorCode.CT_ENTITYKEY_WHITELIST_DENIED.getCode(), ApiErrorCode.CT_ENTITYKEY_WHITELIST_DENIED.getErrorMsg());
        }

        // 按来源单据id查询质保金应付单
        DynamicObjectCollection bills = QueryServiceHelper.query("ap_finapbill", "id,billstatus", new QFilter[]{new QFilter("sourcebillid", "in", ids), new QFilter("ispremium", "=", Boolean.TRUE)});
        // 过滤出需要执行的质保金单据id
        List<Long> needDoOpBillIds = getNeedDoOpBillIds(operateKey, bills);
        // Returned as is when no premium bill needs the operation.
        OperationResult opResult = new OperationResult();
        if (needDoOpBillIds.size() == 0) {
            logger.info("CtDoOperationApiController.ctSyncDoPremiumOp is empty");
            return CustomApiResult.success(opResult);
        }
        logger.info("CtDoOperationApiController.operateKey:" + operateKey + ",ctSyncDoPremiumOp:" + needDoOpBillIds);
        try {
            OperateOption option = OperateOption.create();
            // 标记为多租户协同操作
            option.setVariableValue("ctSyncOp", "true");
            option.setVariableValue("ischeckctbotplk", "false");
            // 视为已有权限
            option.setVariableValue("ishasright", "true");
            // 忽略数据修改检查
            option.setVariableValue("mutex_ignoremodify", "true");
            // 忽略警告异常
            option.setVariableValue("ignorewarn", "true");
            // 忽略交互提示
            option.setVariableValue("ignoreinteraction", "true");
            // Unlike ctDoOperationSync, no data-permission skip flags and no API-invoke flag are
            // set before this call.
            opResult = OperationServiceHelper.executeOperate(operateKey, entityKey, needDoOpBillIds.toArray(), option);
            // 校验操作结果
            OperationHelper.assertResult(opResult);
            return CustomApiResult.success(opResult);
        } catch (Exception e) {
            logger.info("CtDoOperationApiController error message:" + e.getMessage());
            // Failures here use CTDOPREMIUMOPSYNC_003, so callers can tell them apart from
            // ctDoOperationSync failures.
            return CustomApiResult.fail(ApiErrorCode.CTDOPREMIUMOPSYNC_003.getCode(), ApiErrorCode.CTDOPREMIUMOPSYNC_003.getErrorMsg() + ":" + e.getMessage());
        }
    }

    /**
     * Keeps the ids of bills whose billstatus differs from the status the operation leads to;
     * delete keeps every bill. For audit on bills with status "A", "B" and "C", the first two are
     * kept. The operation keys are distinct, so at most one check matches a bill. Any key not
     * tested here, invalid included, keeps no bill, and the endpoint then returns an empty
     * success.
     */
    private List<Long> getNeedDoOpBillIds(String operateKey, DynamicObjectCollection bills) {
        List<Long> needDoOpBillIds = new ArrayList<>(bills.size());
        // 检查操作条件
        for (DynamicObject bill : bills) {
            String billstatus = bill.getString("billstatus");
            long id = bill.getLong("id");
            // 未审核并且需要审核
            if ("audit".equals(operateKey) && !"C".equals(billstatus)) {
                needDoOpBillIds.add(id);
            }
            // 非暂存并且需要反审核
            if ("unaudit".equals(operateKey) && !"A".equals(billstatus)) {
                needDoOpBillIds.add(id);
            }
            // 非暂存并且需要撤销提交
            if ("unsubmit".equals(operateKey) && !"A".equals(billstatus)) {
                needDoOpBillIds.add(id);
            }
            // 非已提交并且需要提交
            if ("submit".equals(operateKey) && !"B".equals(billstatus)) {
                needDoOpBillIds.add(id);
            }
            // 每个单据都需要删除
            if ("delete".equals(operateKey)) {
                needDoOpBillIds.add(id);
            }
        }
        return needDoOpBillIds;
    }

}
