/*
 * Shared cross-tenant utilities. A predicate and a query filter recognise bills synced from
 * another tenant. Group-tenant routines split such bills by target tenant and run an operation or
 * callback for each tenant. Other methods check a gray license and cover both sides of write-off
 * unaudit: invokeCTUnAuditApi sends and writeOffUnAudit receives. invokeCTWriteOffApi reports
 * written-off source numbers to the group. Tenant detection, tenant lookup and remote calls all go
 * through CtBotpHelper.
 */
package kd.fi.arapcommon.ct.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.ct.api.ApiErrorCode;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;
import kd.fi.arapcommon.ct.param.TenantParam;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * 主要用于处理跨租户相关的公共操作
 *
 */
public class CtHelper {

    private static final Log logger = LogFactory.getLog(CtHelper.class);

    /**
     * 单据是否来源于跨租户系统的断言
     */
    public static final Predicate<DynamicObject> IS_SOURCE_FROM_CROSS_TENANT = dyn -> "21".equals(dyn.getString("billsrctype"));
    /**
     * 单据是否来源于跨租户系统的过滤条件
     */
    public static final QFilter CROSS_TENANT_FILTER = new QFilter("billsrctype", "=", "21");
    /**
     * 单据不是来源于跨租户系统的断言
     */
    public static final Predicate<DynamicObject> IS_NOT_SOURCE_FROM_CROSS_TENANT = IS_SOURCE_FROM_CROSS_TENANT.negate();

    /**
     * 标识是否为api调用
     */
    public static final String IS_FROM_CT_API_INVOKE = "IS_FROM_CT_API_INVOKE";


    /**
     * 集团租户下，将来源于跨租户的单据按租户分组，并对除集团租户外的每个租户进行处理
     *
     * @param entities
     * @param orgField
     * @param tenantParamConsumer
     */
    public static void invokeGroupCt(DynamicObject[] entities, String orgField, Consumer<TenantParam> tenantParamConsumer) {
        if (entities == null || entities.length == 0) {
            return ;
        }
        if (!CtBotpHelper.isCt()) {
            return;
        }
        if (!CtBotpHelper.isGroupTenant()) {
            return;
        }
        // Only the first entity is checked for billsrctype, so the array is expected to hold bills
        // of one type. Without that property no filtering happens, and every bill is grouped.
        boolean containsProperty = entities[0].containsProperty("billsrctype");
        Stream<DynamicObject> stream = Arrays.stream(entities);
        if (containsProperty) {
            stream = stream.filter(CtHelper.IS_SOURCE_FROM_CROSS_TENANT);
        }
        List<DynamicObject> ctSyncbills = stream.collect(Collectors.toList());
        if (ctSyncbills.isEmpty()) {
            return;
        }
        // 从跨租户发布过来的单据才分配处理的租户业务组织数据源
        List<TenantParam> tenantParamList = CtBotpHelper.getCtsyTenantByBills(ctSyncbills, orgField);
        CtsyTenant ctGroupsyTenant = CtBotpHelper.getCtGroupsyTenant();
        // 有些单据会被回写到父租户，所以这个地方要校验是否是父租户
        for (TenantParam tenantParam : tenantParamList) {
            CtsyTenant tenant = tenantParam.getTenant();
            // A tenant is treated as the group tenant only when both account id and tenant id
            // match. Bills resolved to the group itself are skipped, so the group never calls
            // itself.
            if (ctGroupsyTenant.getAccountId().equals(tenant.getAccountId())
                    && ctGroupsyTenant.getTenantId().equals(tenant.getTenantId())) {
                continue;
            }
            // 不能调自己、调父组
            tenantParamConsumer.accept(tenantParam);
        }
    }

    /**
     * 按租户转换出操作参数，在对应租户上执行实体的指定操作
     *
     * @param entities
     * @param orgField
     * @param converFunction
     * @param entity
     * @param op
     */
    public static void invokeGroupCtOperation(DynamicObject[] entities, String orgField,
                                              Function<List<DynamicObject>, Set<Long>> converFunction,
                                              String entity, String op) {
        // Each tenant's bills are reduced to an id set by converFunction; a null or empty set
        // skips that tenant. Otherwise ctSyncDoOp runs op on entity in that tenant.
        invokeGroupCt(entities, orgField, tenantParam -> {
            List<DynamicObject> bills = tenantParam.getBills();
            Set<Long> parameter = converFunction.apply(bills);
            if (parameter == null || parameter.isEmpty()) {
                return;
            }
            CtsyTenant tenant = tenantParam.getTenant();
            CtBotpHelper.ctSyncDoOp(tenant, entity, op, parameter);
        });
    }

    /**
     * 是否启用跨租户功能灰度项
     *
     * @return
     */
    public static boolean checkGrayLicense() {
        LicenseCheckResult checkResult = LicenseGrayServiceHelper.checkGrayLicense("arap_ctsy_license");
        logger.info("arap_ctsy_license checkGrayLicense hasValue:{},hasLicense:{}", checkResult != null,
                checkResult == null ? null : checkResult.getHasLicense());
        // A null check result counts as licensed, so only an explicit false from getHasLicense
        // turns the feature off.
        return checkResult == null || checkResult.getHasLicense();
    }

    /**
     * 非集团租户下，将已核销单据的源单号发送给集团租户的接口
     *
     * @param entities
     */
    public static void invokeCTWriteOffApi(DynamicObject[] entities, ApiUrlEnum apiUrl) {
        // Only a non-group tenant reports; on the group tenant this returns at once.
        if (CtBotpHelper.isGroupTenant()) {
            return;
        }
        CtsyTenant groupTenant = CtBotpHelper.getCtGroupsyTenant();
        List<String> tempBillNos = new ArrayList<>(10);
        // Only bills with iswrittenoff set add their sourcebillno, taken as is, including repeats.
        for (DynamicObject bill : entities) {
            boolean isWrittenoff = bill.getBoolean("iswrittenoff");
            if (isWrittenoff) {
                String billNo = bill.getString("sourcebillno");
                tempBillNos.add(billNo);
            }
        }
        // When no bill is written off, no call is made.
        if (tempBillNos.size() > 0) {
            String url = apiUrl.getValue();
            Map<String, Object> param = new HashMap<>(8);
            param.put("billNos", tempBillNos);
            CtBotpHelper.ctSyncDoApi(groupTenant, url, param);
        }
    }

    /**
     * 反审核后，将源单来源于跨租户的已核销单据的源单号按租户发送给对应租户
     *
     * @param entities
     * @param apiUrl
     */
    public static void invokeCTUnAuditApi(DynamicObject[] entities, String billType, ApiUrlEnum apiUrl) {
        if (!CtBotpHelper.isCt()) {
            return;
        }
        if (!CtBotpHelper.isGroupTenant()) {
            return;
        }
        List<Long> srcBillIds = new ArrayList<>(8);
        // Several bills may share one source id, so they are listed per source id. srcBillIds may
        // hold repeats, which only widen the in filter.
        Map<Long, List<DynamicObject>> srcIdAndEntityMap = new HashMap<>(8);
        for (DynamicObject entity : entities) {
            if (entity.getBoolean("iswrittenoff")) {
                Long srcBillId = entity.getLong("sourcebillid");
                srcBillIds.add(srcBillId);
                List<DynamicObject> tempList = srcIdAndEntityMap.getOrDefault(srcBillId, new ArrayList<>(8));
                tempList.add(entity);
                srcIdAndEntityMap.put(srcBillId, tempList);
            }
        }
        // This query keeps only source ids that exist in billType with the cross-tenant source
        // type, so bills whose source was created locally are not sent.
        QFilter filter = new QFilter("id", "in", srcBillIds);
        filter.and("billsrctype", "=", "21");
        DynamicObjectCollection srcBills = QueryServiceHelper.query(billType, "id", filter.toArray());

        List<DynamicObject> needCTBizBills = new ArrayList<>(8);
        for (DynamicObject srcBill : srcBills) {
            List<DynamicObject> bills = srcIdAndEntityMap.get(srcBill.getLong("id"));
            if (!bills.isEmpty()) {
                needCTBizBills.addAll(bills);
            }
        }
        if (needCTBizBills.isEmpty()) {
            return;
        }
        // 按租户进行分组执行
        Map<Long, List<String>> orgIdAndSrcBillNosMap = new HashMap<>(8);
        for (DynamicObject bill : needCTBizBills) {
            Long orgId = bill.getLong("org.id");
            String srcBillNo = bill.getString("sourcebillno");
            List<String> tempList = orgIdAndSrcBillNosMap.getOrDefault(orgId, new ArrayList<>(8));
            tempList.add(srcBillNo);
            orgIdAndSrcBillNosMap.put(orgId, tempList);
        }

        // Organizations are resolved to tenants, and organizations with no tenant are dropped.
        // Several organizations can share a tenant, so tenant id plus account id forms the key
        // that merges them. For example, orgs 101 and 102 in the same tenant produce one call
        // carrying both lists.
        Map<Long, CtsyTenant> ctsyTenantMap = CtBotpHelper.getCtsyTenant(new ArrayList(orgIdAndSrcBillNosMap.keySet()));
        Map<String, CtsyTenant> idAndctsyTenantMap = new HashMap<>(8);
        for (Map.Entry<Long, CtsyTenant> longCtsyTenantEntry : ctsyTenantMap.entrySet()) {
            CtsyTenant value = longCtsyTenantEntry.getValue();
            String key = value.getTenantId() + value.getAccountId();
            idAndctsyTenantMap.put(key, value);
        }

        // 存放最终调用参数
        Map<String, List<String>> tenantAndSrcBillNoParamMap = new HashMap<>(8);
        for (Map.Entry<Long, CtsyTenant> entry : ctsyTenantMap.entrySet()) {
            Long orgId = entry.getKey();
            CtsyTenant value = entry.getValue();
            String key = value.getTenantId() + value.getAccountId();
            List<String> billNos = orgIdAndSrcBillNosMap.get(orgId);
            if(!billNos.isEmpty()){
                List<String> tempBillNos = tenantAndSrcBillNoParamMap.getOrDefault(key, new ArrayList<>(8));
                tempBillNos.addAll(billNos);
                tenantAndSrcBillNoParamMap.put(key, tempBillNos);
            }
        }
        // There is one post per tenant with its srcBillNos, and the response is not read here.
        for (Map.Entry<String, List<String>> entry : tenantAndSrcBillNoParamMap.entrySet()) {
            String key = entry.getKey();
            List<String> value = entry.getValue();
            CtsyTenant ctsyTenant = idAndctsyTenantMap.get(key);
            if (ctsyTenant == null) {
                continue;
            }
            String url = apiUrl.getValue();
            Map<String, Object> param = new HashMap<>(8);
            param.put("srcBillNos", value);
            CtBotpHelper.doPostWebApi(ctsyTenant, url, param);
        }
    }

    /**
     * 提供给AR、AP调用，反审核源单号对应的已审核且已核销的单据
     *
     * @param srcBillNos
     * @return
     */
    public static CustomApiResult<@ApiResponseBody OperationResult> writeOffUnAudit(List<String> srcBillNos, String billType) {
        // Receiving side: it finds billType bills in status C with iswrittenoff set whose
        // sourcebillno is in the request, then unaudits them in one operation.
        logger.info("FinApBillCTUnAuditApiController.params:" + srcBillNos);
        QFilter filter = new QFilter("sourcebillno", "in", srcBillNos);
        filter.and("billstatus", "=", "C");
        filter.and("iswrittenoff", "=", Boolean.TRUE);
        DynamicObjectCollection bills = QueryServiceHelper.query(billType, "id", filter.toArray(), null, -1);
        List<Object> writeOffBillIds = (List) bills.stream().map(entity -> entity.getLong("id")).collect(Collectors.toList());
        OperationResult opResult = new OperationResult();
        if (writeOffBillIds.isEmpty()) {
            // When nothing matches, an empty OperationResult is returned as a success, so the
            // sender cannot tell this from a real unaudit.
            return CustomApiResult.success(opResult);
        }
        // Any exception, from the operation or from OperationHelper.assertResult, is logged and
        // turned into a fail result. That result carries the ARAP_UNWRITEOFF_FAILED code and its
        // message followed by the exception text.
        try {
            opResult = OperationServiceHelper.executeOperate("unaudit", billType, writeOffBillIds.toArray(), OperateOption.create());
            OperationHelper.assertResult(opResult);
            return CustomApiResult.success(opResult);
        } catch (Exception e) {
            logger.error(e);
            ApiErrorCode errorCode = ApiErrorCode.ARAP_UNWRITEOFF_FAILED;
            return CustomApiResult.fail(errorCode.getCode(), errorCode.getErrorMsg() + e.getMessage());
        }
    }
}
