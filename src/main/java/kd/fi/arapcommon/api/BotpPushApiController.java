/*
 * Pushes selected source bills to a target bill type through a BOTP conversion rule, saves the
 * generated bills, and returns the saved ids with a timestamp. botpPush validates sourceEntity,
 * targetEntity, ruleId and sourceBillIds and checks both entities against fixed whitelists. It
 * converts the ids with parseSourceBillIds and wraps each one as a ListSelectedRow for PushArgs.
 * Only after ConvertServiceHelper.push succeeds are the target objects loaded with reference data
 * and passed to a save operation. Any failure along the way is caught at the end and returned as a
 * fail result with code botp_push_error.
 */
package kd.fi.arapcommon.api;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * BOTP下推单据API控制器
 * <p>
 * 基于自定义API规范(customApi)，提供单据下推能力。
 * 通过源单实体标识、目标单实体标识、转换规则ID、源单ID数组，即可执行单据下推，
 * 并将目标单据保存到系统中。
 */
@ApiController(value = "BotpPushApiController", desc = "BOTP下推单据API")
public class BotpPushApiController {

    private static final Log logger = LogFactory.getLog(BotpPushApiController.class);

    /** 允许下推的源单实体标识白名单 */
    private static final Set<String> ALLOWED_SOURCE_ENTITIES = new HashSet<>(Arrays.asList(
            "ap_finapbill",
            "ar_finarbill",
            "ap_payapply", "ap_busbill", "ar_busbill", "im_purinbill", "pm_purorderbill"));

    /** 允许下推的目标单实体标识白名单 */
    private static final Set<String> ALLOWED_TARGET_ENTITIES = new HashSet<>(Arrays.asList(
            "cas_paybill",
            "cas_recbill",
            "ap_payapply",
            "ap_finapbill",
            "ar_finarbill", "ar_revcfmbill"));

    /**
     * 执行BOTP下推单据并保存到系统
     *
     * @param params 请求参数，包含:
     *               - sourceEntity: 源单实体标识(必填)，如 ap_finapbill, ar_finarbill 等
     *               - targetEntity: 目标单实体标识(必填)，如 cas_paybill, cas_recbill 等
     *               - ruleId: 转换规则ID(必填)
     *               - sourceBillIds: 源单ID列表(必填)，支持逗号分隔的字符串、单个数字或数组形式，如 "123456,789012" 或 [123456, 789012]
     * @return 下推结果，包含:
     *         - target_bill_ids: 目标单据ID列表
     *         - create_time: 下推时间
     */
    @ApiPostMapping(value = "/botpPush/push", desc = "BOTP下推并保存")
    public CustomApiResult<@ApiResponseBody Map<String, Object>> botpPush(
            @ApiParam(value = "params", required = true) Map<String, Object> params) {

        logger.info("BotpPushApiController.botpPush start, params=" + params);
        // Presence checks run first, then the two whitelist checks, and only then are the ids
        // parsed. ruleId is checked only for presence and is passed through as text.
        try {
            // 参数校验与解析
            String sourceEntity = validateAndGetString(params, "sourceEntity",
                    ResManager.loadKDString("源单实体标识不能为空", "BotpPushApiController_0", "fi-arapcommon", new Object[0]));
            String targetEntity = validateAndGetString(params, "targetEntity",
                    ResManager.loadKDString("目标单实体标识不能为空", "BotpPushApiController_1", "fi-arapcommon", new Object[0]));
            String ruleId = validateAndGetString(params, "ruleId",
                    ResManager.loadKDString("转换规则ID不能为空", "BotpPushApiController_2", "fi-arapcommon", new Object[0]));
            Object sourceBillIdsObj = params.get("sourceBillIds");
            if (ObjectUtils.isEmpty(sourceBillIdsObj)) {
                throw new KDBizException(ResManager.loadKDString("源单ID列表不能为空", "BotpPushApiController_3", "fi-arapcommon", new Object[0]));
            }

            // 源单实体白名单校验
            if (!ALLOWED_SOURCE_ENTITIES.contains(sourceEntity)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("不支持的源单类型: %1$s，允许的源单类型: %2$s", "BotpPushApiController_4", "fi-arapcommon", new Object[0]),
                        sourceEntity, ALLOWED_SOURCE_ENTITIES));
            }

            // 目标单实体白名单校验
            if (!ALLOWED_TARGET_ENTITIES.contains(targetEntity)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("不支持的目标单类型: %1$s，允许的目标单类型: %2$s", "BotpPushApiController_5", "fi-arapcommon", new Object[0]),
                        targetEntity, ALLOWED_TARGET_ENTITIES));
            }

            // 解析源单ID列表
            List<Long> sourceBillIds = parseSourceBillIds(sourceBillIdsObj);
            // Reached when every element was dropped, for example " , " or a list of nulls, since
            // parseSourceBillIds skips those silently.
            if (sourceBillIds.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("源单ID列表解析结果为空", "BotpPushApiController_6", "fi-arapcommon", new Object[0]));
            }

            logger.info("BotpPushApiController: sourceEntity=" + sourceEntity
                    + ", targetEntity=" + targetEntity
                    + ", ruleId=" + ruleId
                    + ", sourceBillIds=" + sourceBillIds);

            // 构造参与转换的源单集合
            List<ListSelectedRow> selectedRows = new ArrayList<>(sourceBillIds.size());
            // One row is built per parsed id, in request order, each carrying only its primary
            // key; a repeated id yields a repeated row.
            for (Long srcPk : sourceBillIds) {
                ListSelectedRow row = new ListSelectedRow();
                row.setPrimaryKeyValue(srcPk);
                selectedRows.add(row);
            }

            // 构建转换参数并执行转换
            PushArgs args = new PushArgs();
            args.setSourceEntityNumber(sourceEntity);
            args.setTargetEntityNumber(targetEntity);
            args.setRuleId(ruleId);
            args.setSelectedRows(selectedRows);

            logger.info("BotpPushApiController: invoke ConvertServiceHelper.push");
            ConvertOperationResult pushResult = ConvertServiceHelper.push(args);
            logger.info("BotpPushApiController: ConvertServiceHelper.push finished, success=" + pushResult.isSuccess());

            // When the push fails, the message gathers the fail text of every unsuccessful source
            // bill report, one per line, and this method has not yet called save.
            if (!pushResult.isSuccess()) {
                StringBuilder errMessage = new StringBuilder(ResManager.loadKDString("BOTP下推失败: ", "BotpPushApiController_7", "fi-arapcommon", new Object[0]));
                for (SourceBillReport billReport : pushResult.getBillReports()) {
                    if (!billReport.isSuccess()) {
                        errMessage.append('\n').append(billReport.getFailMessage());
                    }
                }
                throw new KDBizException(errMessage.toString());
            }

            // 加载目标单据并保存
            IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                    BusinessDataServiceHelper.loadRefence(objs, dType);
                }
            };
            MainEntityType targetMainType = MetadataServiceHelper.getDataEntityType(targetEntity);
            List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(refDataProvider, targetMainType);

            logger.info("BotpPushApiController: loadTargetDataObjects success, count=" + targetBillObjs.size());

            // 保存目标单据
            OperateOption option = OperateOption.create();
            OperationResult saveResult = OperationServiceHelper.executeOperate(
                    "save",
                    targetEntity,
                    targetBillObjs.toArray(new DynamicObject[0]),
                    option);

            logger.info("BotpPushApiController: executeOperate save finished, success=" + saveResult.isSuccess());

            // A failed save aborts with the overall message followed by each error or validation
            // message on its own line. In that case the ids of any bills that did save are not
            // returned.
            if (!saveResult.isSuccess()) {
                StringBuilder errMessage = new StringBuilder(ResManager.loadKDString("目标单保存失败: ", "BotpPushApiController_8", "fi-arapcommon", new Object[0]));
                errMessage.append(saveResult.getMessage());
                for (IOperateInfo errInfo : saveResult.getAllErrorOrValidateInfo()) {
                    errMessage.append('\n').append(errInfo.getMessage());
                }
                throw new KDBizException(errMessage.toString());
            }

            // 组装返回结果
            List<String> targetBillIds = new ArrayList<>(saveResult.getSuccessPkIds().size());
            // target_bill_ids lists, as strings, the keys the save reported as successful, in the
            // order getSuccessPkIds returns them.
            for (Object pk : saveResult.getSuccessPkIds()) {
                targetBillIds.add(pk.toString());
            }

            Map<String, Object> result = new HashMap<>(4);
            result.put("target_bill_ids", targetBillIds);
            // A new formatter is built on each call, so no SimpleDateFormat instance is shared
            // between requests. The time is the server's local time when the result is assembled.
            result.put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

            logger.info("BotpPushApiController.botpPush success, targetBillIds=" + targetBillIds);
            return CustomApiResult.success(result);
        } catch (KDBizException e) {
            logger.info("BotpPushApiController.botpPush biz error: " + e.getMessage());
            return CustomApiResult.fail("botp_push_error", e.getMessage());
        } catch (Exception e) {
            logger.info("BotpPushApiController.botpPush exception: " + e.getMessage());
            return CustomApiResult.fail("botp_push_error",
                    String.format(ResManager.loadKDString("BOTP下推异常: %s", "BotpPushApiController_9", "fi-arapcommon", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 校验并获取String类型参数
     */
    private String validateAndGetString(Map<String, Object> params, String key, String errorMsg) {
        // Any non-empty value is converted with toString, so a numeric ruleId such as 42 becomes
        // "42".
        Object value = params.get(key);
        if (ObjectUtils.isEmpty(value)) {
            throw new KDBizException(errorMsg);
        }
        return value.toString();
    }

    /**
     * 解析源单ID列表
     * <p>
     * 支持三种格式:
     * 1. String类型: 逗号分隔的ID字符串，如 "123456,789012"
     * 2. Number类型: 单个ID
     * 3. List类型: 数组格式，如 [123456, 789012]，元素可为 Number 或 String
     */
    private List<Long> parseSourceBillIds(Object sourceBillIdsObj) {
        // "123, ,456" gives [123, 456]; the number 12.9 gives [12] because longValue truncates;
        // ["7", 8, null] gives [7, 8]. Any other top-level type yields an empty list.
        List<Long> result = new ArrayList<>(8);
        if (sourceBillIdsObj instanceof String) {
            String[] parts = ((String) sourceBillIdsObj).split(",");
            for (String part : parts) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    // Long.parseLong throws NumberFormatException for text such as "12a" or for
                    // values outside the long range, and nothing here wraps it.
                    result.add(Long.parseLong(trimmed));
                }
            }
        } else if (sourceBillIdsObj instanceof Number) {
            result.add(((Number) sourceBillIdsObj).longValue());
        } else if (sourceBillIdsObj instanceof List) {
            for (Object item : (List<?>) sourceBillIdsObj) {
                // List elements that are neither Number nor String, including null, are skipped
                // without error.
                if (item instanceof Number) {
                    result.add(((Number) item).longValue());
                } else if (item instanceof String) {
                    String trimmed = ((String) item).trim();
                    if (!trimmed.isEmpty()) {
                        result.add(Long.parseLong(trimmed));
                    }
                }
            }
        }
        return result;
    }
}
