/*
 * Cross-tenant collaboration helpers for AR/AP bills. They find the tenant and account that each
 * organization or bill belongs to, locate the group tenant, and call other tenants through web
 * APIs, plain POST APIs or registered EC services. Bills are grouped by org into per-tenant
 * TenantParam batches, which then feed sync, push or operation calls carrying rule ids and bill
 * ids. Other methods rewrite a synced bill's source ids from upstream ids to local ids before
 * adding local BOTP link rows. Others report outcomes and new ids back to the source tenant. Most
 * entry points first consult isCt and isGroupTenant, so the same bills are handled differently on
 * the group tenant and on child tenants.
 */
package kd.fi.arapcommon.ct.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.CtConvertRuleCache;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.ctbotp.CtDataBaseDataValue;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.ctbotp.apiresponse.CtBillLkRes;
import kd.bos.entity.ctbotp.constants.SourceOperateEnum;
import kd.bos.entity.ctbotp.link.CtAddLinkArgs;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtLinkItem;
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;
import kd.bos.entity.ctbotp.plugin.save.args.AfterTargetBillOperationEventArgs;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtConvertOperationResult;
import kd.bos.entity.ctbotp.runtime.CtPushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.helper.CtBFTrackerDbService;
import kd.bos.service.ctbotp.service.CtBillLkServiceHelper;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;
import kd.bos.service.ctbotp.utils.CtBotpTenantUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CtConvertServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.CtsyBaseServiceHelper;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;
import kd.fi.arapcommon.ct.param.CoopStatusEnum;
import kd.fi.arapcommon.ct.param.CtSynUpdateTarBillSrcFieldParam;
import kd.fi.arapcommon.ct.param.TenantParam;
import kd.fi.arapcommon.ct.vo.writeback.CtUpdateSrcBillParam;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.util.DynamicObjectUtils;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.util.StdConfig;

public class CtBotpHelper {

    /**
     * 记录跨租户同步——协同日志
     */
    private static Log logger = LogFactory.getLog(CtBotpHelper.class);

    /**
     * 多租户协同已开启
     */
    public static boolean isCt() {
        // The parameter is loaded for the root organization, so the switch applies to the whole
        // tenant and not to one organization.
        AppParam appParam = new AppParam("4K+3K873AB93",Long.valueOf(OrgUnitServiceHelper.getRootOrgId()));
        Map<String, Object> map = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        logger.info("gbs_twotiererp_parameter is:{}",map);
        // A missing parameter map and a missing arap_cross_tenant key both mean collaboration is
        // off. A present value is cast straight to Boolean.
        if (map == null) {
            return false;
        }
        Object arapCrossTenant = map.get("arap_cross_tenant");
        if (arapCrossTenant == null) {
            return false;
        }
        return (Boolean) arapCrossTenant;
    }

    /**
     * 根据组织id获取对应的租户数据
     */
    public static CtsyTenant getCtsyTenant(Long orgId) {
        return CtsyBaseServiceHelper.getCtsyTenant(orgId);
    }

    /**
     * 根据组织id获取对应的租户数据
     */
    public static Map<Long,CtsyTenant> getCtsyTenant(List<Long> orgIdList) {
        return CtsyBaseServiceHelper.getCtsyTenant(orgIdList);
    }

    /**
     * 获取集团租户数据
     */
    public static CtsyTenant getCtGroupsyTenant() {
        // The filter on tenanttype and enable is how the code picks the group tenant. Only
        // tenantid and accountid are loaded, so the returned CtsyTenant carries just those two
        // values. It is rebuilt on every call.
        DynamicObject tenant = BusinessDataServiceHelper.loadSingle("ctsy_tenant",
                "tenantid,accountid",
                new QFilter[]{
                        new QFilter("tenanttype", "=", "0"),
                        new QFilter("enable", "=", true),
                }
        );
        if (tenant == null) {
            logger.info("ctGroupsyTenant is null");
            return null;
        }
        CtsyTenant ctsyTenant = new CtsyTenant();
        ctsyTenant.setTenantId(tenant.getString("tenantid"));
        ctsyTenant.setAccountId(tenant.getLong("accountid"));
        return ctsyTenant;
    }

    /**
     * 判断当前租户是否为集团租户
     */
    public static boolean isGroupTenant(){
        // Both the tenant id and the account id of the current request must match. The request's
        // account id is a String, so the group account id is converted with toString before
        // equals. With no group tenant configured the result is false.
        boolean isGroupTenant = false;
        CtsyTenant ctGroupsyTenant = CtBotpHelper.getCtGroupsyTenant();
        //判断是否集团租户
        if(ctGroupsyTenant != null){
            isGroupTenant = RequestContext.get().getTenantId().equals(ctGroupsyTenant.getTenantId());
        }
        if(isGroupTenant){
            isGroupTenant = RequestContext.get().getAccountId().equals(ctGroupsyTenant.getAccountId().toString());
        }
        return isGroupTenant;
    }

    /**
     * 根据组织id获取对应的租户数据，按租户分组组织id
     */
    public static Map<String, TenantParam> getCtsyTenantByOrg(List<Long> orgIdList) {
        // The lookup result drives the loop. Organizations absent from the returned map are not
        // included in any TenantParam.
        Map<Long, CtsyTenant> tenantMap = CtsyBaseServiceHelper.getCtsyTenant(orgIdList);

        Map<String, TenantParam> tenantMapByOrg = new HashMap<>(8);
        for (Map.Entry<Long, CtsyTenant> entry : tenantMap.entrySet()) {
            CtsyTenant tenant = entry.getValue();
            Long orgId = entry.getKey();
            // The grouping key concatenates tenant id and account id. Example: orgs 100 and 200
            // both in tenant T with account 5 share the key "T5" and end up in one TenantParam
            // with orgIds {100, 200}.
            String tenantOrgKey = tenant.getTenantId() + tenant.getAccountId();
            TenantParam param = tenantMapByOrg.get(tenantOrgKey);
            if (param == null) {
                Set<Long> orgSet = new HashSet<>(8);
                orgSet.add(orgId);

                param = new TenantParam();
                param.setOrgIds(orgSet);
                param.setTenant(tenant);

            } else {
                Set<Long> orgSet = param.getOrgIds();
                orgSet.add(orgId);

                param.setOrgIds(orgSet);
            }
            tenantMapByOrg.put(tenantOrgKey, param);
        }
        return tenantMapByOrg;
    }

    /**
     * 根据单据组织获取对应的租户数据
     */
    public static List<TenantParam> getCtsyTenantByBills(List<DynamicObject> bills) {
        return CtBotpHelper.getCtsyTenantByBills(bills,"");
    }

    /**
     * 按单据组织将单据分组到对应租户
     *
     * @param bills        单据
     * @param orgFieldKey  单据对应的组织字段标识
     */
    public static List<TenantParam> getCtsyTenantByBills(List<DynamicObject> bills, String orgFieldKey) {
        // An empty key falls back to the header field "org".
        String orgField = StringUtils.isEmpty(orgFieldKey) ? "org" : orgFieldKey;
        Map<Long, List<DynamicObject>> billsByOrgId = bills
                .stream()
                .collect(Collectors.groupingBy(bill -> {
                    // A raw non-zero Long stored in the field is used directly as the group key.
                    // Otherwise, for example a loaded org object or 0, the id is read through the
                    // "<field>.id" path.
                    if (bill.containsProperty(orgField)) {
                        Object org = bill.get(orgField);
                        if (org instanceof Long && !org.equals(0L)) {
                            return (Long) org;
                        }
                    }

                    return bill.getLong(orgField + ".id");
                }));

        // Distinct org ids come from the grouping keys, so each org is resolved to a tenant only
        // once.
        List<Long> orgIds = new ArrayList<>(8);
        for (Map.Entry<Long, List<DynamicObject>> entry : billsByOrgId.entrySet()) {
            orgIds.add(entry.getKey());
        }

        Map<Long, CtsyTenant> tenantMap = CtsyBaseServiceHelper.getCtsyTenant(orgIds);

        Map<String, TenantParam> tenantMapByOrg = new HashMap<>(8);
        for (Map.Entry<Long, CtsyTenant> entry : tenantMap.entrySet()) {
            CtsyTenant tenant = entry.getValue();
            Long orgId = entry.getKey();
            // The key is tenant id plus account id, so bills of several orgs under the same tenant
            // and account are merged into one batch. Example: org 100 with 3 bills and org 200
            // with 2 bills, both in tenant T account 5, give one TenantParam with 5 bills.
            String tenantOrgKey = tenant.getTenantId() + tenant.getAccountId();
            TenantParam param = tenantMapByOrg.get(tenantOrgKey);
            if (param == null) {
                List<DynamicObject> billList = new ArrayList<>(8);
                // A new list is built instead of reusing the grouping list. Later addAll calls for
                // other orgs therefore never change billsByOrgId.
                billList.addAll(billsByOrgId.get(orgId));

                param = new TenantParam();
                param.setBills(billList);
                param.setTenant(tenant);

            } else {
                List<DynamicObject> billList = param.getBills();
                billList.addAll(billsByOrgId.get(orgId));

                param.setBills(billList);
            }
            tenantMapByOrg.put(tenantOrgKey, param);
        }

        // The order of batches follows HashMap iteration and is not fixed from call to call.
        return new ArrayList<>(tenantMapByOrg.values());
    }

    /**
     * Packs the source tenant code, account, entity key and bill ids into CtLkDownQueryArgs and
     * returns the direct downstream link records from the link service.
     */
    public static List<CtBillLkRes> getDirtBillLkDown(String sTenantCode, String sAccountId, String sEntityKey, List<Long> sBillIds) {
        CtLkDownQueryArgs queryArgs = new CtLkDownQueryArgs();
        queryArgs.setsTenantCode(sTenantCode);
        queryArgs.setsAccountId(sAccountId);
        queryArgs.setsEntityKey(sEntityKey);
        queryArgs.setsBillIds(sBillIds);

        return CtBillLkServiceHelper.getDirtBillLkDown(queryArgs);
    }

    /**
     * 查询上游关联的单据id
     */
    public static Set<Long> getUpBillLkRownIds(String tTenantCode, String tAccountId, String tEntityKey, List<Long> tBillIds) {
        if (tBillIds == null || tBillIds.size() > 0) {
            return new HashSet<>();
        }
        Set<Long> billDownIds = new HashSet<>(8);
        // Ids come from each row's id and are deduplicated by the set.
        List<CtBFRow> ctBillLkResList = getUpBillLkRows(tTenantCode, tAccountId, tEntityKey, tBillIds);
        for (CtBFRow lk : ctBillLkResList) {
            billDownIds.add(lk.getId().getBillId());
        }
        return billDownIds;
    }

    /**
     * 查询上游关联的源单行，当前返回空列表
     */
    public static List<CtBFRow> getUpBillLkRows(String tTenantCode, String tAccountId, String sEntityKey, List<Long> tBillIds) {
        List<CtBFRow> ctBillLkRows = new ArrayList<>();
        return ctBillLkRows;
    }

    /**
     * 查询下游关联的下游单据id
     */
    public static List<Long> getDirtBillLkDownIds(String sTenantCode, String sAccountId, String sEntityKey, List<Long> sBillIds) {
        // A null or empty id list returns a fresh empty list without querying links.
        if (sBillIds == null || sBillIds.isEmpty()) {
            return new ArrayList<>();
        }
        List<Long> billDownIds = new ArrayList<>(8);
        List<CtBillLkRes> ctBillLkResList = getDirtBillLkDown(sTenantCode, sAccountId, sEntityKey, sBillIds);
        // One id is added per link record. A downstream bill linked from several source bills can
        // therefore appear more than once in the List.
        for (CtBillLkRes lk : ctBillLkResList) {
            billDownIds.add(lk.gettBillId());
        }
        return billDownIds;
    }

    /**
     * 查询下游关联的下游单据id
     */
    public static List<Long> getDirtBillLkDownIds(CtsyTenant tenant, String sEntityKey, List<Long> sBillIds) {
        // The account id is converted to text because the link query takes it as a String. The
        // tenant must not be null.
        String sTenantCode = tenant.getTenantId();
        String sAccountId = tenant.getAccountId().toString();
        return getDirtBillLkDownIds(sTenantCode, sAccountId, sEntityKey, sBillIds);
    }

    /**
     * 通过Post的Api请求其他租户数据
     */
    public static String doPostApi(CtsyTenant tenant, String apiUrl, String body) {
        // Pass-through: the body must already be serialized. The raw response text is returned
        // without any status check.
        String response = CtBotpApiUtils.post(tenant.getTenantId(), String.valueOf(tenant.getAccountId()), apiUrl, body);
        return response;
    }

    /**
     * 通过Post的WebApi请求其他租户数据
     */
    public static Object doPostWebApi(CtsyTenant tenant, String apiUrl, Map<String, Object> body) {
        logger.info("CtBotpHelper.doPostWebApi.tenant:{},apiUrl:{},body:{}", tenant, apiUrl, body);
        // When the disableWebApi config key has any value, the map is serialized to JSON and sent
        // over the plain POST path. The String returned there skips the status check below.
        if (StdConfig.get("disableWebApi") != null) {
            String param = SerializationUtils.toJsonString(body);
            return doPostApi(tenant, apiUrl, param);
        }

        // The web API response is treated as a map holding at least status and message.
        Object response = CtsyApiDispatchServiceHelper.invokeWebApi(String.valueOf(tenant.getTenantId()), String.valueOf(tenant.getAccountId()), apiUrl, body);

        Map<String, Object> resultMap = (Map<String, Object>) response;

        // A false status becomes a KDBizException whose text is the remote message. Callers such
        // as ctSyncDoOp catch that type to wrap or rethrow it.
        if (!(Boolean) resultMap.get("status")) {
            logger.info("CtBotpHelper.doPostWebApi.resultMap:" + resultMap);
            throw new KDBizException(String.valueOf(
                    resultMap.get("message")
            ));
        }

        return response;
    }

    /**
     * 通过Post的WebApi请求集团租户数据
     */
    public static Object doPostWebApi4Group(String apiUrl, Map<String, Object> body) {
        // Same flow as doPostWebApi, but the target is always the group tenant. A missing group
        // tenant is an error here, while ctSyncToCenter only logs and returns in that case.
        CtsyTenant tenant = getCtGroupsyTenant();

        if (tenant == null) {
            throw new KDBizException(ResManager.loadKDString("获取集团租户信息失败，请检查。", "CtBotpHelper_8", "fi-arapcommon", new Object[0]));
        }

        if (StdConfig.get("disableWebApi") != null) {
            String param = SerializationUtils.toJsonString(body);
            return doPostApi(tenant, apiUrl, param);
        }

        Object response = CtsyApiDispatchServiceHelper.invokeWebApi(String.valueOf(tenant.getTenantId()), String.valueOf(tenant.getAccountId()), apiUrl, body);

        Map<String, Object> resultMap = (Map<String, Object>) response;

        if (!(Boolean) resultMap.get("status")) {
            logger.info("CtBotpHelper.doPostWebApi.resultMap:" + resultMap);
            throw new KDBizException(String.valueOf(
                    resultMap.get("message")
            ));
        }

        return response;
    }

    /**
     * 通过CtSyncDoOperationECService调用集团租户相关API
     */
    public static void invokeScm4GroupEC(String apiUrl, Map<String, Object> body) {
        CtsyTenant tenant = getCtGroupsyTenant();

        if (tenant == null) {
            throw new KDBizException(ResManager.loadKDString("获取集团租户信息失败，请检查。", "CtBotpHelper_8", "fi-arapcommon", new Object[0]));
        }

        // Parameters for CtSyncDoOperationECService: the group tenant code, its account id, the
        // API url and the body map.
        CommonParam ecParam = new CommonParam();
        ecParam.put("tenantCode", tenant.getTenantId());
        ecParam.put("accountId", tenant.getAccountId());
        ecParam.put("apiUrl", apiUrl);
        ecParam.put("jsonParam", body);

        // The API call is registered with the EC service under arap_ctsyncop, with apiUrl as
        // business info. No API request is made directly in this method.
        ECServiceHelper.beginAndRegister(
                "arap_ctsyncop",
                "",
                "fi",
                "ap",
                "CtSyncDoOperationECService",
                ecParam,
                apiUrl
        );
    }

    /**
     * @param sourceBillPks 源单pId
     */
    public static void push(String tTenantCode, String tAccountId, String sourceEntity, String targetEntity, String ruleId, List<Long> sourceBillPks) {
        // Each source primary key becomes one selected row. The list starts at 64 only as an
        // initial capacity.
        List<ListSelectedRow> selectedRows = new ArrayList<>(64);

        for (Long pk : sourceBillPks) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(pk);
            selectedRows.add(row);
        }
        CtPushArgs ctPushArgs = new CtPushArgs();
        ctPushArgs.setRuleId(ruleId);
        ctPushArgs.setSyncType("0");
        ctPushArgs.setTargetEntityNumber(targetEntity);
        ctPushArgs.setSourceEntityNumber(sourceEntity);
        ctPushArgs.settTenantCode(tTenantCode);
        ctPushArgs.settAccountId(tAccountId);
        // The push is marked as event-sourced and pre-authorized through setHasRight(true). Its
        // row limit comes from ArApHelper through the bos_max_push_rows custom parameter.
        ctPushArgs.setSourceOperate(SourceOperateEnum.EVENT.getValue());
        ctPushArgs.addCustomParam("bos_max_push_rows", ArApHelper.getMaxPushRows());
        ctPushArgs.setHasRight(true);
        ctPushArgs.setSelectedRows(selectedRows);

        CtConvertOperationResult result = CtConvertServiceHelper.ctPush(ctPushArgs);

        // On failure the error is chosen in this order: per-bill fail ids (as their entry-set
        // text), then the reporter's error message, then the result message, and otherwise a fixed
        // fallback. Each is thrown with the ctbotp error code.
        if (!result.isSuccess()) {
            String errMessage = "not find error message";
            Map<Long, String> failIds = result.getReporter().getFailIds();
            if (failIds.size() > 0) {
                throw new KDBizException(new ErrorCode("ctbotp", failIds.entrySet().toString()));
            }
            if (!ObjectUtils.isEmpty(result.getReporter().getErrorMsg())) {
                throw new KDBizException(new ErrorCode("ctbotp", result.getReporter().getErrorMsg()));
            }
            if (!ObjectUtils.isEmpty(result.getMessage())) {
                throw new KDBizException(new ErrorCode("ctbotp", result.getMessage()));
            }
            throw new KDBizException(new ErrorCode("ctbotp", errMessage));
        }
    }


    /**
     * 校验跨租户同步生成的单据不重复
     */
    public static void validataCtSynUnique(DynamicObject[] datas, String entryKey) {
        // A null or empty array needs no check.
        if (ObjectUtils.isEmpty(datas)) {
            return;
        }
        // Three sets are kept: source-system bill ids as Long for locking, the same ids as String
        // for the query filter, and the primary keys of the bills being saved, which must not
        // count as their own duplicates.
        Set<Long> srcSysLongIds = new HashSet<>(datas.length);
        Set<String> srcSysStrIds = new HashSet<>(datas.length);
        Set<Long> billPks = new HashSet<>(datas.length);
        for (DynamicObject data : datas) {
            String billsrctype = data.getString("billsrctype");
            // 只判断多租户协同生成的单据
            if ("21".equals(billsrctype)) {
                billPks.add(data.getLong("id"));
                DynamicObjectCollection entries = data.getDynamicObjectCollection(entryKey);
                for (DynamicObject entry : entries) {
                    String srcsysbillid = entry.getString("e_srcsysbillid");
                    String srcsysbillentryid = entry.getString("e_srcsysbillentryid");
                    // Every entry of a bill with billsrctype "21" must carry both source-system
                    // ids, or the whole batch is rejected. The bill id must be numeric text for
                    // parseLong.
                    if (!ObjectUtils.isEmpty(srcsysbillid)
                            && !ObjectUtils.isEmpty(srcsysbillentryid)) {
                        srcSysStrIds.add(srcsysbillid);
                        srcSysLongIds.add(Long.parseLong(srcsysbillid));
                    } else {
                        throw new KDBizException(ResManager.loadKDString("跨租户同步生成的单据未配置“来源系统单据id”和“来源系统单据分录id”，请检查。", "CtBotpHelper_1", "fi-arapcommon", new Object[0]));
                    }
                }
            }
        }
        // 先根据来源系统单据id加锁
        // 再查询是否已存在相同来源的单据，防止重复生成
        String billEntity = datas[0].getDataEntityType().getName();
        // The entity name is taken from the first bill, so the array must hold a single entity
        // type. The lock on the source-system ids is taken inside the transaction before the
        // existence query, so two concurrent saves of the same source cannot both pass the check.
        ConcurrencyCtrlUtil.addCtrlInTX(billEntity,"synunique",srcSysLongIds,false);

        // Any other bill of this entity whose entry already references one of these source-system
        // bill ids counts as a duplicate. The not-in filter on billPks stops a bill being re-saved
        // from matching itself.
        boolean exist = QueryServiceHelper.exists(
                billEntity,
                new QFilter[]{
                        new QFilter(entryKey + ".e_srcsysbillid", "in", srcSysStrIds),
                        new QFilter("id", "not in", billPks)
                }
        );
        if (exist) {
            throw new KDBizException(ResManager.loadKDString("存在重复生成的跨租户单据，请检查。", "CtBotpHelper_2", "fi-arapcommon", new Object[0]));
        }
    }

    /**
     * Rewrites, in an outgoing CtDataEntity payload, the target's source bill id and entry id from
     * local source ids to the source bill's own source-system ids. It collects the local ids,
     * queries the local source entity for those entries, then replaces both field values wherever
     * a row matches on bill id and entry id.
     */
    public static void ctSynUpdateTarBillSrcIdField(CtSynUpdateTarBillSrcFieldParam param){
        if(param == null || ObjectUtils.isEmpty(param.getCtDataEntityList())){
            return;
        }
        List<CtDataEntity> ctEntryList = param.getCtDataEntityList();
        Set<Long> sourcebillIdSet = new HashSet<>(ctEntryList.size());
        Set<Long> sourcebillEntryIdSet = new HashSet<>(ctEntryList.size());
        for(CtDataEntity ctDataEntity:ctEntryList){
            List<CtDataEntityField> fields = ctDataEntity.getFields();
            for(CtDataEntityField ctDataEntityField:fields){
                String name = ctDataEntityField.getName();
                // Field names come from tarEntrySrcIdKey and tarEntrySrcEntryIdKey on the
                // parameter. Their values must be numeric text for parseLong.
                if(param.getTarEntrySrcIdKey().equals(name)){
                    String sourcebillId = ctDataEntityField.getValue().getValue();
                    sourcebillIdSet.add(Long.parseLong(sourcebillId));
                }else if(param.getTarEntrySrcEntryIdKey().equals(name)){
                    String sourcebillEntryId = ctDataEntityField.getValue().getValue();
                    sourcebillEntryIdSet.add(Long.parseLong(sourcebillEntryId));
                }
            }
        }
        logger.info("ctSynUpdateTarBillSrcIdField-sourcebillIdSet:"+sourcebillIdSet+"sourcebillEntryIdSet:"+sourcebillEntryIdSet);
        // If either id set is empty, nothing can be matched and the payload is left unchanged.
        if(sourcebillIdSet.isEmpty() || sourcebillEntryIdSet.isEmpty()){
            return;
        }
        String srcEntityKey = param.getSrcEntityKey();
        String srcEntityEntryKey = param.getSrcEntityEntryKey();
        // Entry columns are aliased as entryid, srcsysbillid and srcsysbillentryid. The bill and
        // entry filters are separate in-lists, so the pair matching is done in the loop below.
        String selector = "id,"+
                srcEntityEntryKey + ".id as entryid" +","
                +srcEntityEntryKey + ".e_srcsysbillid as srcsysbillid" +","
                +srcEntityEntryKey + ".e_srcsysbillentryid as srcsysbillentryid";
        DynamicObjectCollection srcBillColl = QueryServiceHelper.query(srcEntityKey, selector,
                new QFilter[]{
                        new QFilter("id", "in", sourcebillIdSet),
                        new QFilter(srcEntityEntryKey+".id", "in", sourcebillEntryIdSet)
                });
        if(ObjectUtils.isEmpty(srcBillColl)){
            return;
        }
        for(CtDataEntity ctDataEntity:ctEntryList){
            List<CtDataEntityField> fields = ctDataEntity.getFields();
            CtDataEntityField sourcebillIdField = null;
            CtDataEntityField sourcebillEntryIdField = null;
            for(CtDataEntityField ctDataEntityField:fields){
                String name = ctDataEntityField.getName();
                if(param.getTarEntrySrcIdKey().equals(name)){
                    sourcebillIdField = ctDataEntityField;
                }else if(param.getTarEntrySrcEntryIdKey().equals(name)){
                    sourcebillEntryIdField = ctDataEntityField;
                }
            }
            // A data entity lacking either field is left as it is.
            if(sourcebillIdField == null || sourcebillEntryIdField == null){
                continue;
            }
            String sourceBillId = sourcebillIdField.getValue().getValue();
            String sourceBillEntryId = sourcebillEntryIdField.getValue().getValue();
            for (DynamicObject srcBill : srcBillColl) {
                String id = srcBill.getString("id");
                String entryid = srcBill.getString("entryid");
                // Matching compares text: the payload values must equal the string forms of the
                // query's id and entryid. Example: a payload with "10" and "101" matches the row
                // id 10, entryid 101 and takes that row's source-system ids. New
                // CtDataEntityFieldValue objects replace the old ones, so no other attribute of
                // the old values is carried over.
                if(sourceBillId.equals(id) && sourceBillEntryId.equals(entryid) ){
                    String srcsysbillid = srcBill.getString("srcsysbillid");
                    String srcsysbillentryid = srcBill.getString("srcsysbillentryid");

                    CtDataEntityFieldValue sourcebillIdFieldValue = new CtDataEntityFieldValue();
                    sourcebillIdFieldValue.setValue(srcsysbillid);
                    CtDataEntityFieldValue sourcebillEntryIdFieldValue = new CtDataEntityFieldValue();
                    sourcebillEntryIdFieldValue.setValue(srcsysbillentryid);

                    sourcebillIdField.setValue(sourcebillIdFieldValue);
                    sourcebillEntryIdField.setValue(sourcebillEntryIdFieldValue);
                }
            }
        }
    }


    /**
     * Adds one BOTP link row to each target entry that has none, pointing at the source entity's
     * entry table with the entry's current source bill id and entry id. The link sub-entry is
     * named after the target entry key plus "_lk", and its fields add _stableid, _sbillid and _sid
     * to that name. Entries that already have any link row are skipped, so repeated calls add no
     * duplicates. Source ids must already be local ids, which is why callers update them first.
     */
    public static void ctSynBuildBotpRelation(CtSynUpdateTarBillSrcFieldParam param){
        if(param == null || param.getDatas() == null){
            return;
        }
        List<DynamicObject> datas = param.getDatas();

        TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine(param.getSrcEntityKey(), param.getSrcEntityEntryKey());
        TableDefine tarTableDefine = EntityMetadataCache.loadTableDefine(param.getTarEntityKey(), param.getTarEntityEntryKey());
        // The table id identifies the source entity's entry table in metadata. Every new link row
        // records it as its source table.
        Long srcTableId = srcTableDefine.getTableId();
        String lkEntryKey = tarTableDefine.getEntityKey() + "_lk";

        for(DynamicObject data:datas){
            DynamicObjectCollection targetEntrys = data.getDynamicObjectCollection(tarTableDefine.getEntityKey());
            for(DynamicObject entry:targetEntrys){
                DynamicObjectCollection linkRows = entry.getDynamicObjectCollection(lkEntryKey);
                if(!linkRows.isEmpty()){
                    continue;
                }
                String srcbillid = entry.getString(param.getTarEntrySrcIdKey());
                String srcbillentryid = entry.getString(param.getTarEntrySrcEntryIdKey());
                DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
                // A link row is built from the collection's own row type and added before its
                // three fields are set.
                linkRows.add(linkRow);
                linkRow.set(lkEntryKey+"_stableid",srcTableId);
                linkRow.set(lkEntryKey+"_sbillid",srcbillid);
                linkRow.set(lkEntryKey+"_sid",srcbillentryid);
            }
        }
    }

    /**
     * For each sourcebilltype among the bills that need a relation, replaces each entry's upstream
     * source ids with the matching local source bill id and entry id, then adds link rows through
     * ctSynBuildBotpRelation. Unlike buildBotpRelationInternal, an entry without a local match
     * throws a RuntimeException. The local query and the link table use the entry key before the
     * dot of the define's bill-id path.
     */
    public static void buildBotpRelation(ICtBotpBill ctBotpBill, List<DynamicObject> targetBills) {
        String entryField = ctBotpBill.getEntryField();
        List<DynamicObject> targetEntities = targetBills.stream().filter(bill -> ctBotpBill.botpRelationRequired(bill)).collect(Collectors.toList());
        // extractFunction collects the non-zero values of one entry field across all relevant
        // bills, as strings, ready for an in-filter.
        Function<String, Set<String>> extractFunction = (field) -> ((Set<?>) DynamicObjectUtils.extractEntryFieldSet(targetEntities, entryField, field)).stream().filter(l -> !Long.valueOf(0L).equals(l)).map(Object::toString).collect(Collectors.toSet());

        // Bills with an empty sourcebilltype are left out of the grouping and get no relation.
        Map<String, List<DynamicObject>> sourceBillTypeMap = targetEntities.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("sourcebilltype"))).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("sourcebilltype")));

        String sourceBillIdField = ctBotpBill.getSourceBillIdField();
        String sourceEntryIdField = ctBotpBill.getSourceEntryIdField();
        sourceBillTypeMap.forEach((sourceBillType, bills) -> {
            Set<String> srcBillIds = extractFunction.apply(sourceBillIdField);
            Set<String> srcEntryIds = extractFunction.apply(sourceEntryIdField);

            // For sm_salorder, getSrcBillDefine returns null and the whole type is skipped.
            SrcBillDefine srcBillDefine = getSrcBillDefine(sourceBillType);
            if (srcBillDefine == null) {
                return;
            }

            DynamicObjectCollection targetTenantSourceBills = querySourceBillsOfCurrentTenant(sourceBillType, srcBillIds, srcEntryIds);

            bills.forEach(targetBill -> {
                DynamicObjectCollection targetBillEntry = targetBill.getDynamicObjectCollection(entryField);
                targetBillEntry.forEach(targetBillEntryRow -> {
                    long srcBillId = targetBillEntryRow.getLong(sourceBillIdField);
                    long srcEntryId = targetBillEntryRow.getLong(sourceEntryIdField);
                    // An entry with a zero source bill id or entry id keeps its values and is not
                    // looked up.
                    if (srcBillId == 0L || srcEntryId == 0L) {
                        return;
                    }
                    // A local row matches when its source-system bill id and entry id, as text,
                    // equal the upstream ids. Example: upstream ids 11 and 22 match the row with
                    // e_srcsysbillid "11" and e_srcsysbillentryid "22", whose id and entryid then
                    // replace them on the entry.
                    DynamicObject matchedRow = targetTenantSourceBills.stream()
                            .filter(orientEntryRow -> orientEntryRow.get("e_srcsysbillid")
                                           .equals(srcBillId + "") && orientEntryRow.get("e_srcsysbillentryid")
                                           .equals(srcEntryId + ""))
                            .findFirst()
                            .orElseThrow(() -> new RuntimeException("Cannot find source bill in the same tenant. Values are e_srcbillid:" + srcBillId + ",e_srcentryid:" + srcEntryId));
                    targetBillEntryRow.set(sourceBillIdField, matchedRow.get("id"));
                    targetBillEntryRow.set(sourceEntryIdField, matchedRow.get("entryid"));
                });
            });

            CtSynUpdateTarBillSrcFieldParam param = new CtSynUpdateTarBillSrcFieldParam();
            param.setDatas(bills);
            param.setSrcEntityKey(sourceBillType);
            param.setSrcEntityEntryKey(srcBillDefine.srcBillIdField.split("\\.")[0]);
            param.setTarEntityKey(ctBotpBill.getEntityNumber());
            param.setTarEntityEntryKey(entryField);
            param.setTarEntrySrcIdKey(sourceBillIdField);
            param.setTarEntrySrcEntryIdKey(sourceEntryIdField);

            ctSynBuildBotpRelation(param);
        });
    }

    /**
     * Queries the local instance of sourceBillType for entries whose source-system id paths (from
     * getSrcBillDefine) are in the given sets. The paths are aliased to e_srcsysbillid and
     * e_srcsysbillentryid so callers can match on fixed names. The entry id is read from the entry
     * before the dot of the bill-id path, and a type without a define gives an empty collection.
     */
    protected static DynamicObjectCollection querySourceBillsOfCurrentTenant(String sourceBillType, Set<String> srcBillIds, Set<String> srcEntryIds) {
        SrcBillDefine srcBillDefine = getSrcBillDefine(sourceBillType);
        if (srcBillDefine == null) {
            return new DynamicObjectCollection();
        }
        String srcBillIdField = srcBillDefine.srcBillIdField;
        String srcEntryIdField = srcBillDefine.srcEntryIdField;
        QFilter qFilter = new QFilter(srcBillIdField, "in", srcBillIds);
        qFilter.and(srcEntryIdField, "in", srcEntryIds);
        DynamicObjectCollection targetTenantSourceBills = QueryServiceHelper.query(sourceBillType, "id," + srcBillIdField.split("\\.")[0] + ".id as entryid," + srcBillIdField + " as e_srcsysbillid," + srcEntryIdField + " as e_srcsysbillentryid", qFilter.toArray());
        return targetTenantSourceBills;
    }

    /**
     * Holds the two "entry.field" paths where a source entity stores the upstream bill id and
     * entry id. The defaults fit entities whose entry key is "entry". querySourceBills and
     * buildBotpLink also use the part before the dot as the entry key.
     */
    protected static class SrcBillDefine {
        String srcBillIdField = "entry.e_srcsysbillid";
        String srcEntryIdField = "entry.e_srcsysbillentryid";
    }

    protected static SrcBillDefine getSrcBillDefine(String sourceBillType) {
        return getSrcBillDefine(sourceBillType, false);
    }

    /**
     * Chooses the paths by type. Types starting with "cas" use the e_trans fields, and sm_salorder
     * gives null so callers skip it. AP and AR financial bills use planentity p_ fields in
     * plan-settle mode and detailentry e_ fields otherwise, and all other types get the defaults.
     * Example: ("ar_finarbill", true) gives planentity.p_srcsysbillid and
     * planentity.p_srcsysbillentryid.
     */
    protected static SrcBillDefine getSrcBillDefine(String sourceBillType, boolean isPlanSettle) {
        if (sourceBillType.startsWith("cas")) {
            return new SrcBillDefine() {{
                srcBillIdField = "entry.e_transbillid";
                srcEntryIdField = "entry.e_transentryid";
            }};
        } else if (sourceBillType.equals("sm_salorder")) {
            // 销售订单不处理
            return null;
        } else if ("ap_finapbill".equals(sourceBillType) || "ar_finarbill".equals(sourceBillType)) {
            if (isPlanSettle){
                return new SrcBillDefine() {{
                    srcBillIdField = "planentity.p_srcsysbillid";
                    srcEntryIdField = "planentity.p_srcsysbillentryid";
                }};
            } else {
                return new SrcBillDefine() {{
                    srcBillIdField = "detailentry.e_srcsysbillid";
                    srcEntryIdField = "detailentry.e_srcsysbillentryid";
                }};
            }
        }
        return new SrcBillDefine();
    }

    /**
     * Material-entry variant: plan-settle mode is off, so financial source bills are matched on
     * their detailentry fields.
     */
    public static void buildMaterialEntryBotpRelation(ICtBotpBill ctBotpBill, List<DynamicObject> targetBills) {
        buildBotpRelationInternal(ctBotpBill, targetBills, false);
    }

    /**
     * Plan-entry variant: financial source bills are matched on planentity fields, and
     * querySourceBills filters them by numeric ids.
     */
    public static void buildPlanEntryBotpRelation(ICtBotpBill ctBotpBill, List<DynamicObject> targetBills) {
        buildBotpRelationInternal(ctBotpBill, targetBills, true);
    }

    /**
     * Same two steps as buildBotpRelation: map ids to local ones, then add links. This variant
     * returns early when no bill needs a relation or an id set is empty, and it logs unmatched
     * entries instead of failing. isPlanSettle flows into the define and the query, so the entry
     * key used for the lookup and the link table follows that mode.
     */
    protected static void buildBotpRelationInternal(ICtBotpBill ctBotpBill, List<DynamicObject> targetBills, boolean isPlanSettle) {
        String entryField = ctBotpBill.getEntryField();
        List<DynamicObject> targetEntities = targetBills.stream().filter(bill -> ctBotpBill.botpRelationRequired(bill)).collect(Collectors.toList());
        if (targetEntities.isEmpty()) {
            // 没有要处理的单据
            return;
        }
        Function<String, Set<String>> extractFunction = (field) -> ((Set<?>) DynamicObjectUtils.extractEntryFieldSet(targetEntities, entryField, field)).stream().filter(l -> !Long.valueOf(0L).equals(l)).map(Object::toString).collect(Collectors.toSet());
        Map<String, List<DynamicObject>> sourceBillTypeMap = targetEntities.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("sourcebilltype"))).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("sourcebilltype")));
        String sourceBillIdField = ctBotpBill.getSourceBillIdField();
        String sourceEntryIdField = ctBotpBill.getSourceEntryIdField();

        sourceBillTypeMap.forEach((sourceBillType, bills) -> {
            /* step1: 更新单据的源单单据id和分录id（由上游id转为本租户）；*/
            Set<String> srcBillIds = extractFunction.apply(sourceBillIdField);
            Set<String> srcEntryIds = extractFunction.apply(sourceEntryIdField);
            // An empty id set would give an in-filter with no values, so the type is skipped.
            if (srcBillIds.isEmpty() || srcEntryIds.isEmpty()) {
                return;
            }
            SrcBillDefine srcBillDefine = getSrcBillDefine(sourceBillType, isPlanSettle);
            if (srcBillDefine == null) {
                return;
            }
            // The define is looked up again inside querySourceBills with the same arguments, so
            // both calls see the same paths.
            DynamicObjectCollection targetTenantSourceBills = querySourceBills(sourceBillType, srcBillIds, srcEntryIds, isPlanSettle);
            updateSourceBillIds(bills, entryField, sourceBillIdField, sourceEntryIdField, targetTenantSourceBills, isPlanSettle);

            /* step2: 构造CtSynUpdateTarBillSrcFieldParam，处理botp关联关系 */
            buildBotpLink(bills, sourceBillType, srcBillDefine, ctBotpBill.getEntityNumber(), entryField, sourceBillIdField, sourceEntryIdField);
        });

    }

    protected static DynamicObjectCollection querySourceBills(String sourceBillType, Set<String> srcBillIds, Set<String> srcEntryIds, boolean isPlanSettle) {
        SrcBillDefine srcBillDefine = getSrcBillDefine(sourceBillType, isPlanSettle);
        if (srcBillDefine == null) {
            return new DynamicObjectCollection();
        }
        String srcBillIdField = srcBillDefine.srcBillIdField;
        String srcEntryIdField = srcBillDefine.srcEntryIdField;
        // The entry key is the prefix of the bill-id path. Example: "planentity.p_srcsysbillid"
        // gives "planentity", and the selected entryid then comes from the plan entry.
        String entryKey = srcBillIdField.split("\\.")[0];
        QFilter qFilter;
        // In plan-settle mode the id sets are parsed to Long before filtering, so the p_ fields
        // are matched as numbers. Otherwise the string sets are used as they are. Every id must be
        // numeric text for parseLong.
        if (isPlanSettle) {
            Set<Long> srcBillIdLongs = srcBillIds.stream().map(Long::parseLong).collect(Collectors.toSet());
            Set<Long> srcEntryIdLongs = srcEntryIds.stream().map(Long::parseLong).collect(Collectors.toSet());
            qFilter = new QFilter(srcBillIdField, "in", srcBillIdLongs);
            qFilter.and(srcEntryIdField, "in", srcEntryIdLongs);
        } else {
            qFilter = new QFilter(srcBillIdField, "in", srcBillIds);
            qFilter.and(srcEntryIdField, "in", srcEntryIds);
        }
        DynamicObjectCollection targetTenantSourceBills = QueryServiceHelper.query(sourceBillType, "id," + entryKey + ".id as entryid," + srcBillIdField + " as e_srcsysbillid," + srcEntryIdField + " as e_srcsysbillentryid", qFilter.toArray());
        return targetTenantSourceBills;
    }

    /**
     * Updates the target entries in place. Each entry's source ids, read as strings, are compared
     * with the aliased source-system columns of the local rows, and on the first match the local
     * id and entryid are written into the entry's source fields.
     */
    protected static void updateSourceBillIds(List<DynamicObject> bills, String entryField, String sourceBillIdField,
                                              String sourceEntryIdField, DynamicObjectCollection targetTenantSourceBills, boolean isPlanSettle) {
        bills.forEach(targetBill -> {
            DynamicObjectCollection targetBillEntry = targetBill.getDynamicObjectCollection(entryField);
            targetBillEntry.forEach(targetBillEntryRow -> {
                String srcBillId = targetBillEntryRow.getString(sourceBillIdField);
                String srcEntryId = targetBillEntryRow.getString(sourceEntryIdField);
                // Only null values are skipped here. Empty or zero strings were already removed
                // from the query sets and simply find no match.
                if (srcBillId == null || srcEntryId == null) {
                    return;
                }
                DynamicObject matchedRow = targetTenantSourceBills.stream().filter(orientEntryRow -> orientEntryRow.getString("e_srcsysbillid").equals(srcBillId) && orientEntryRow.getString("e_srcsysbillentryid").equals(srcEntryId)).findFirst().orElse(null);
                // Without a local match the entry keeps its values, and the upstream ids and the
                // mode are logged.
                if (matchedRow == null) {
                    logger.error("Cannot find source bill in the same tenant. Values are e_srcbillid:" + srcBillId + ",e_srcentryid:" + srcEntryId + ", isPlanSettle:" + isPlanSettle);
                    return;
                }
                targetBillEntryRow.set(sourceBillIdField, matchedRow.get("id"));
                targetBillEntryRow.set(sourceEntryIdField, matchedRow.get("entryid"));
            });
        });
    }

    /**
     * Fills a CtSynUpdateTarBillSrcFieldParam from the arguments and hands it to
     * ctSynBuildBotpRelation. The source entry key is the prefix of the define's bill-id path.
     */
    protected static void buildBotpLink(List<DynamicObject> bills, String sourceBillType, SrcBillDefine srcBillDefine, String tarEntityKey, String tarEntityEntryKey, String tarEntrySrcIdKey, String tarEntrySrcEntryIdKey) {
        CtSynUpdateTarBillSrcFieldParam param = new CtSynUpdateTarBillSrcFieldParam();
        param.setDatas(bills);
        param.setSrcEntityKey(sourceBillType);
        param.setSrcEntityEntryKey(srcBillDefine.srcBillIdField.split("\\.")[0]);
        param.setTarEntityKey(tarEntityKey);
        param.setTarEntityEntryKey(tarEntityEntryKey);
        param.setTarEntrySrcIdKey(tarEntrySrcIdKey);
        param.setTarEntrySrcEntryIdKey(tarEntrySrcEntryIdKey);

        ctSynBuildBotpRelation(param);
    }

    /**
     * For each premium bill, reads the source-system bill id stored on its source bill's
     * detailentry. It then groups the premium bills by tenant and asks each tenant to run
     * operateKey on those ids. Ids that resolve to 0 are not sent.
     */
    public static void ctDoPremiumOpSync(String entityKey, String operateKey, List<DynamicObject> premiumBills) {
        if (premiumBills.size() == 0) {
            return;
        }
        logger.info("ctDoPremiumOpSync start,entityKey:" + entityKey + ",operateKey" + operateKey);
        Set<Long> sourceBillIds = premiumBills.stream().map(bill -> bill.getLong("sourcebillid")).collect(Collectors.toSet());
        DynamicObjectCollection srcApbills = QueryServiceHelper.query(entityKey, "id,detailentry.e_srcsysbillid", new QFilter[]{new QFilter("id", "in", sourceBillIds)});
        // The query returns one row per detail entry, so the merge function keeps the last value
        // for a bill id. Example: bill 5 with two entries both holding 900 maps 5 to 900.
        Map<Long, Long> idToSrcSysBillIdMap = srcApbills.stream().collect(Collectors.toMap(
                row -> row.getLong("id"),
                row -> row.getLong("detailentry.e_srcsysbillid"),
                (value1, value2) -> value2)
        );
        // Premium bills are grouped by their own org field, not by their source bill's org.
        List<TenantParam> TenantParamList = getCtsyTenantByBills(premiumBills);
        for (TenantParam tenantParam : TenantParamList) {
            List<DynamicObject> bills = tenantParam.getBills();
            Set<Long> needCtSyncDoOpIds = new HashSet<>(bills.size());
            for (DynamicObject bill : bills) {
                long sourcebillid = bill.getLong("sourcebillid");
                long needDoOpId = idToSrcSysBillIdMap.getOrDefault(sourcebillid, 0L);
                if (needDoOpId != 0L) {
                    needCtSyncDoOpIds.add(needDoOpId);
                }
            }
            CtsyTenant tenant = tenantParam.getTenant();
            ctDoPremiumOpSync(tenant, entityKey, operateKey, needCtSyncDoOpIds);
        }
    }

    /**
     * Sends operateKey, entityKey and ids to the given tenant's premium-op API. A remote failure
     * is logged and rethrown with a localized prefix, and an empty id set sends nothing.
     */
    public static void ctDoPremiumOpSync(CtsyTenant tenant, String entityKey, String operateKey, Set<Long> billIds) {
        if (billIds.size() == 0) {
            return;
        }
        logger.info("ctDoPremiumOpSync tenantCode:" + tenant.getTenantId() + ",needCtSyncDoOpIds:" + billIds);
        String apiUrl = ApiUrlEnum.CTDOPREMIUMOPSYNC.getValue();
        Map<String, Object> apiParam = new HashMap<>(3);
        apiParam.put("operateKey", operateKey);
        apiParam.put("entityKey", entityKey);
        apiParam.put("ids", billIds);
        try {
            doPostWebApi(tenant, apiUrl, apiParam);
        } catch (KDBizException e) {
            logger.error(e);
            String message = e.getMessage();
            throw new KDBizException(String.format(ResManager.loadKDString("“多租户协同”调用目标单据操作失败：%s", "CtBotpHelper_3", "fi-arapcommon", new Object[0]), message));
        }
    }

    /**
     * Same call shape against the operation-sync API. The rethrown exception keeps the original
     * message without a prefix.
     */
    public static void ctSyncDoOp(CtsyTenant tenant, String entityKey, String operateKey, Set<Long> billIds) {
        if (billIds.size() == 0) {
            return;
        }
        logger.info("ctSyncDoOp tenantCode:" + tenant.getTenantId() + ",needCtSyncDoOpIds:" + billIds);
        String apiUrl = ApiUrlEnum.CTDOOPERATIONSYNC.getValue();
        Map<String, Object> apiParam = new HashMap<>(3);
        apiParam.put("operateKey", operateKey);
        apiParam.put("entityKey", entityKey);
        apiParam.put("ids", billIds);
        try {
            doPostWebApi(tenant, apiUrl, apiParam);
        } catch (KDBizException e) {
            String message = e.getMessage();
            logger.error(e);
            throw new KDBizException(message);
        }
    }

    // 跨租户调用目标租户的API
    public static void ctSyncDoApi(CtsyTenant tenant, String apiUrl, Map<String, Object> param) {
        // A null or empty parameter map means there is nothing to send.
        if (param == null || param.isEmpty()) {
            return;
        }
        logger.info("ctSyncDoApi tenantCode:" + tenant.getTenantId() + "apiUrl:" + apiUrl + "param:" + param);
        try {
            doPostWebApi(tenant, apiUrl, param);
        } catch (KDBizException e) {
            logger.error(e);
            String message = e.getMessage();
            throw new KDBizException(String.format(ResManager.loadKDString("跨租户协同调用目标单据API失败：%s", "CtBotpHelper_4", "fi-arapcommon", new Object[0]), message));
        }
    }

    /**
     * 跨租户单据同步 EC
     */
    public static void ctSyncBill(CtsyTenant tenant, String ruleId, String entityKey, List<Object> billIds) {
        // With no ids, no EC service is registered.
        if (billIds.size() == 0) {
            return;
        }
        CommonParam ecParam = new CommonParam();
        ecParam.put("tenantCode", tenant.getTenantId());
        ecParam.put("accountId", tenant.getAccountId());
        ecParam.put("ruleId", ruleId);
        ecParam.put("entityKey", entityKey);
        ecParam.put("billIds", billIds);
        // Business keys have the form entityKey#id, one per bill. Example: entity ap_finapbill and
        // id 123 give "ap_finapbill#123".
        List<Object> businessPks = new ArrayList<>(billIds.size());
        for (Object id : billIds) {
            businessPks.add(entityKey + "#" + id.toString());
        }
        logger.info("ctSyncBill_ruleId:{}",ruleId);
        ECServiceHelper.beginAndRegisterWithBusInfo(
                "arap_ctsyncbill",
                "",
                "fi",
                "ap",
                "CtSyncBillECService",
                ecParam,
                "",
                businessPks
        );
    }

    /**
     * 跨租户单据同步到集团租户
     *
     * @param entityKey 待生成集团单据实体
     */
    public static void ctSyncToCenter(List<DynamicObject> needCtSync2Centerbills,String ruleId, String entityKey) {
        // Unlike the overload below, this compares only the tenant id in the group-tenant check.
        // It uses the caller's ruleId and ignores the issync config.
        CtsyTenant ctGroupsyTenant = getCtGroupsyTenant();

        if (ctGroupsyTenant == null) {
            logger.info("ctGroupsyTenant is null");
            return;
        }

        // 判断是否集团租户
        if (RequestContext.get().getTenantId().equals(ctGroupsyTenant.getTenantId())) {
            logger.info("current tenant is ctGroupsyTenant");
            return;
        }

        // Ids are collected as Long but passed on as List<Object> for the EC parameters.
        List<Object> needCtSyncbillIds = needCtSync2Centerbills.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        ctSyncBill(ctGroupsyTenant, ruleId, entityKey, needCtSyncbillIds);
    }

    /**
     * 跨租户单据同步到集团租户，按租户取同步规则
     *
     * @param entityKey 待生成集团单据实体
     */
    public static void ctSyncToCenter(List<DynamicObject> needCtSync2Centerbills, String entityKey) {
        if (needCtSync2Centerbills.size() == 0) {
            return;
        }
        // Runs only when config issync is exactly "true". Any other value, including a missing
        // key, disables the sync.
        String finarsync = StdConfig.get("issync");
        if (!"true".equals(finarsync)) {
            return;
        }
        CtsyTenant ctGroupsyTenant = getCtGroupsyTenant();

        if (ctGroupsyTenant == null) {
            logger.info("ctGroupsyTenant is null");
            return;
        }

        // 判断是否集团租户
        if (isGroupTenant()) {
            logger.info("current tenant is ctGroupsyTenant");
            return;
        }
        // The rule is looked up with the same entity number on both sides. If no enabled rule
        // exists, getRuleIdByTenant throws before anything is registered.
        String ruleId = getRuleIdByTenant(entityKey, ctGroupsyTenant.getTenantId(), ctGroupsyTenant.getAccountId().toString(), entityKey);

        List<Object> needCtSyncbillIds = needCtSync2Centerbills.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        ctSyncBill(ctGroupsyTenant, ruleId, entityKey, needCtSyncbillIds);
    }


    /**
     * Returns the bills the group tenant should push out. The list is empty unless this is the
     * group tenant with collaboration on. Bills with billsrctype "21" are excluded, so bills that
     * arrived through collaboration are not sent out again.
     */
    public static List<DynamicObject> getNeedCenterSync2CtBills(DynamicObject[] entities,String entityName){
        List<DynamicObject> needCtSync2Centerbills = new ArrayList<>(entities.length);

        // 仅集团租户且开启多租户协同时处理
        if(!isGroupTenant() || !isCt()){
            return needCtSync2Centerbills;
        }

        for(DynamicObject bill:entities){
            String billsrctype = bill.getString("billsrctype");
            // 跳过多租户协同生成的单据
            if ("21".equals(billsrctype)) {
                continue;
            }
            needCtSync2Centerbills.add(bill);
        }
        return needCtSync2Centerbills;
    }

    /**
     * 跨租户单据从集团租户同步到各组织所属租户
     */
    public static void ctSyncToErp(List<DynamicObject> needCtSync2Erpbills, String entityKey) {
        // Groups the bills by their org's tenant, finds an enabled rule for each target tenant
        // (throwing if none), and registers one sync EC per tenant.
        List<TenantParam> TenantParamList = getCtsyTenantByBills(needCtSync2Erpbills);

        for (TenantParam tenantParam : TenantParamList) {
            CtsyTenant tenant = tenantParam.getTenant();
            String ruleId = getRuleIdByTenant(entityKey, tenant.getTenantId(), tenant.getAccountId().toString(), entityKey);
            List<Object> needCtSyncbillIds = tenantParam.getBills().stream().map(bill -> bill.get("id")).collect(Collectors.toList());
            ctSyncBill(tenant, ruleId, entityKey, needCtSyncbillIds);
        }
    }


    /**
     * Serializes entityKey and ids with fastjson and posts them to apiUrl. The response is ignored
     * and no status check is made.
     */
    public static void ctSyncUnSubmit(CtsyTenant tenant, String apiUrl, String entityKey, List<Long> billIds) {

        if (billIds.size() == 0) {
            return;
        }
        Map<String, Object> param = new HashMap<>(8);
        param.put("entityKey", entityKey);
        param.put("ids", billIds);

        String jsonParam = JSON.toJSONString(param);

        doPostApi(tenant, apiUrl, jsonParam);
    }

    /**
     * 跨租户单据推送
     */
    public static Map<String, Object> ctPushBill(CtsyTenant tenant, String apiUrl, Set<Long> billIds) {
        // Empty ids return an empty map without any call. With disableWebApi unset, the web API
        // result map is returned after its status check. When it is set, the raw POST response is
        // parsed from JSON into a Map.
        if (billIds.size() == 0) {
            return new HashMap<>(1);
        }
        Map<String, Object> param = new HashMap<>(8);
        param.put("ids", billIds);

        String jsonParam = JSON.toJSONString(param);

        if (StdConfig.get("disableWebApi") == null) {
            Object response = doPostWebApi(tenant, apiUrl, param);
            return (Map<String, Object>) response;
        }

        String response = doPostApi(tenant, apiUrl, jsonParam);
        return SerializationUtils.fromJsonString(response, Map.class);
    }

    /**
     * 根据租户获取对应的同步规则ID
     *
     * @return 取启用规则中的第一个
     */
    public static String getRuleIdByTenant(String sourceEntityNumber, String targetTenant, String targetDataCenter, String targetEntityNumber) {

        // The current request's tenant and account form the source side of the rule lookup.
        String sourceTenant = RequestContext.get().getTenantId();
        String sourceDataCenter = RequestContext.get().getAccountId();
        List<CtConvertRuleElement> rules = CtConvertRuleCache.loadRules(sourceTenant, sourceDataCenter, sourceEntityNumber,
                targetTenant, targetDataCenter, targetEntityNumber);

        // Disabled rules are removed before picking, so the first enabled rule in the loaded order
        // wins. If none is enabled, the error names both tenant codes.
        rules.removeIf(ctConvertRuleElement -> !ctConvertRuleElement.isEnabled());

        if (ObjectUtils.isEmpty(rules)) {
            throw new KDBizException(String.format(ResManager.loadKDString("源租户：%1s，目标租户：%2s，未找到对应的转换规则。", "CtBotpHelper_5", "fi-arapcommon", new Object[0]), sourceTenant, targetTenant));
        }

        return rules.get(0).getId();
    }

    /**
     * 拼接跳转的地址
     *
     * @param sTenantCode 源租户
     * @param sAccountId  源账套
     * @param billFormId  源单实体
     * @param billId      源单Id
     * @param accountId   目标账套
     */
    public static String buildUrl(String sTenantCode, String sAccountId, String billFormId, Long billId, String accountId) {
        // The base url comes from the source tenant's record. Example result: base +
        // "?formId=bos_ctbotp_lookuptracker&billFormId=ap_finapbill&billId=7&accountId=9".
        DynamicObject tenant = CtBotpTenantUtils.getTenantInfoById(sTenantCode, sAccountId);

        String url = CtBotpApiUtils.getUrl(tenant);

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url);

        urlBuilder.append("?formId=");
        urlBuilder.append("bos_ctbotp_lookuptracker");

        urlBuilder.append("&billFormId=");
        urlBuilder.append(billFormId);

        urlBuilder.append("&billId=");
        urlBuilder.append(billId);

        urlBuilder.append("&accountId=");
        urlBuilder.append(accountId);

        return urlBuilder.toString();
    }

    /**
     * 添加botp关联关系
     */
    public static void addCtBillLinks(CtAddLinkArgs ctAddLinkArgs) {
        CtBillLkServiceHelper.addCtBillLinks(ctAddLinkArgs);
    }

    /**
     * Loads the table define through the cross-tenant tracker DB service, with a new service
     * instance per call. buildCtBotpRelation uses its table id for both link sides.
     */
    public static TableDefine getCtTableDefine(String entityKey) {
        CtBFTrackerDbService ctBFTrackerDbService = new CtBFTrackerDbService();
        return ctBFTrackerDbService.loadTableDefine(entityKey);
    }

    /**
     * 判断结算记录是否为认领结算：收款结算、自动结算类型为2，且所有分录的核心单据号都与单据号一致
     */
    public static boolean isClaim(DynamicObject settleRecord) {
        // When the header conditions hold and there are no entries, the result stays true.
        boolean isClaim = false;

        String settlerelation = settleRecord.getString("settlerelation");
        String autoSettleType = settleRecord.getString("autosettletype");
        if ("recsettle".equals(settlerelation) && "2".equals(autoSettleType)) {
            isClaim = true;

            String mainBillno = settleRecord.getString("billno");
            DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                String e_corebillno = entry.getString("e_corebillno");
                if (!mainBillno.equals(e_corebillno)) {
                    isClaim = false;
                    break;
                }
            }
        }

        return isClaim;
    }

    /**
     * 处理系统生成的核销单据，通过跨租户查询对应租户的核销单回填单号并建立关联
     */
    public static void processWoffBillNo(DynamicObject[] dataEntities, String busBillEntity, String finBillEntity) {
        // Collects pairs of local write-off bill id and source-tenant write-off id.
        // buildCtBotpRelation later turns them into cross-tenant links.
        Map<Long, Long> billIdToSrcTenantBillIdMap = new HashMap<>(dataEntities.length);

        if (!isCt()) {
            return;
        }

        if (!isGroupTenant()) {
            return;
        }

        // Only the first bill's state is checked, so the whole batch is treated as either newly
        // created or loaded.
        boolean isFromDataBase = dataEntities[0].getDataEntityState().getFromDatabase();
        // 从数据库加载的单据或参数关闭时不处理
        if (isFromDataBase || "false".equals(StdConfig.get("processWoffBillNo"))) {
            return;
        }

        // 按是否有来源财务单据分成两类处理
        List<DynamicObject> finWoffBillList = new ArrayList<>(dataEntities.length);
        List<DynamicObject> woffBillList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            boolean isadjust = dataEntity.getBoolean("isadjust");
            boolean writeoffbusiness = dataEntity.getBoolean("writeoffbusiness");
            long srcfinbillid = dataEntity.getLong("srcfinbillid");
            // Only adjustment bills that are not business write-offs are handled. Bills with a
            // source financial bill go to the first group and the rest to the second.
            if (!isadjust || writeoffbusiness) {
                continue;
            }
            if (srcfinbillid != 0) {
                finWoffBillList.add(dataEntity);
            } else {
                woffBillList.add(dataEntity);
            }
        }

        // 有来源财务单据的核销单：按来源系统单据id查询对应租户的核销单，回填单号
        finWoff:
        if (!ObjectUtils.isEmpty(finWoffBillList)) {
            logger.info("processWoffBillNo-finWoffBillList:" + finWoffBillList.size());
            Set<Long> srcfinbillidSet = finWoffBillList.stream().map(woffBill1 -> woffBill1.getLong("srcfinbillid")).collect(Collectors.toSet());

            // AP financial bills keep source-system ids on detailentry, and other entities keep
            // them on entry.
            String entryKey = "ap_finapbill".equals(finBillEntity)?"detailentry":"entry";
            String selector = "id," + entryKey + ".e_srcsysbillid as e_srcsysbillid";
            DataSet finBillDS = QueryServiceHelper.queryDataSet("queryBySrcfinbillid", finBillEntity, selector, new QFilter[]{
                    new QFilter("id", "in", srcfinbillidSet),
                    new QFilter("billsrctype", "=", "21")
            }, "", -1);

            Map<Long, Long> finBillIdMap = new HashMap<>(finWoffBillList.size());
            for (Row row : finBillDS) {
                // The key is the source-system bill id, which is the other tenant's financial bill
                // id, and the value is the local financial bill id. Rows are per entry, so entries
                // of one bill write the same pair again.
                finBillIdMap.put(Long.parseLong(row.getString("e_srcsysbillid")), row.getLong("id"));
            }
            finBillDS.close();
            logger.info("processWoffBillNo-finBillIdMap:" + finBillIdMap);
            if (finBillIdMap.isEmpty()) {
                break finWoff;
            }
            // Source bill numbers and the other tenant's financial bill ids together let the
            // remote side find the matching write-off bills.
            Set<String> sourcebillnoSet = finWoffBillList.stream().map(woffBill1 -> woffBill1.getString("sourcebillno")).collect(Collectors.toSet());
            // 对应租户中的财务单据id，用于跨租户查询
            Set<Long> srcsysFinbillidSet = finBillIdMap.keySet();

            Map<String, Object> param = new HashMap<>(2);
            param.put("busBillEntity", busBillEntity);
            param.put("sourcebillnoSet", sourcebillnoSet);
            param.put("srcsysFinbillidSet", srcsysFinbillidSet);

            logger.info("processWoffBillNo-param:" + param);
            // The tenant comes from the first bill's org, so every bill in this group is matched
            // against that one tenant.
            CtsyTenant ctsyTenant = getCtsyTenant(finWoffBillList.get(0).getLong("org.id"));
            Map<String, Object> apiResult = toResultMap(CtBotpHelper.doPostWebApi(ctsyTenant, ApiUrlEnum.QUERYWOFFBILL.getValue(), param));
            logger.info("processWoffBillNo-apiResult:" + apiResult);
            Object data = apiResult.get("data");
            logger.info("processWoffBillNo-data:" + data);
            List<Map<String, String>> resultList = (List<Map<String, String>>) data;
            if (!ObjectUtils.isEmpty(resultList)) {
                for (DynamicObject woffBill : finWoffBillList) {
                    String sourcebillno = woffBill.getString("sourcebillno");
                    long srcfinbillid = woffBill.getLong("srcfinbillid");
                    for (Map<String, String> resultMap : resultList) {
                        String ctSourcebillno = resultMap.get("sourcebillno");
                        long ctSrcfinbillid = Long.parseLong(resultMap.get("srcfinbillid"));
                        // The returned srcfinbillid belongs to the other tenant's id space and is
                        // converted back to the local id before comparing. Example: remote 900
                        // maps to local 55 and matches a local bill with srcfinbillid 55 and the
                        // same sourcebillno.
                        ctSrcfinbillid = finBillIdMap.get(ctSrcfinbillid);
                        if (sourcebillno.equals(ctSourcebillno)
                                && srcfinbillid == ctSrcfinbillid) {
                            // The first matching result wins: the local bill takes the remote
                            // billno, and the id pair is stored for linking.
                            woffBill.set("billno", resultMap.get("billno"));
                            billIdToSrcTenantBillIdMap.put(woffBill.getLong("id"), Long.valueOf(resultMap.get("id")));
                            break;
                        }
                    }
                }
            }

            CtsyTenant ctGroupsyTenant = getCtGroupsyTenant();

            if (ctGroupsyTenant == null) {
                return;
            }
            // The remote bills become upstream (sTenant) and the local group-tenant bills
            // downstream (tTenant) of the same entity.
            buildCtBotpRelation(ctsyTenant, ctGroupsyTenant, busBillEntity, billIdToSrcTenantBillIdMap);
        }

        // 无来源财务单据的核销单：按源单号和源单分录查询对应租户的核销单，回填单号
        if (!ObjectUtils.isEmpty(woffBillList)) {
            logger.info("processWoffBillNo-woffBillList:" + woffBillList.size());
            Set<Long> sourcebillIdSet = new HashSet<>(woffBillList.size());
            Set<String> sourcebillnoSet = woffBillList.stream().map(woffBill1 -> woffBill1.getString("sourcebillno")).collect(Collectors.toSet());
            // Reads the local business bills with these numbers that came through collaboration.
            // Each row maps the other tenant's entry id, from e_srcsysbillentryid, to the local
            // entry id, and the local bill ids are kept for the write-off query.
            DataSet busBillDS = QueryServiceHelper.queryDataSet("queryBySrcbillNoSet", busBillEntity, "id,entry.id,entry.e_srcsysbillentryid", new QFilter[]{
                    new QFilter("billno", "in", sourcebillnoSet),
                    new QFilter("billsrctype", "=", "21")
            }, "", -1);
            Map<Long, Long> busBillEntryIdMap = new HashMap<>(woffBillList.size());
            for (Row row : busBillDS) {
                busBillEntryIdMap.put(Long.parseLong(row.getString("entry.e_srcsysbillentryid")), row.getLong("entry.id"));
                sourcebillIdSet.add(row.getLong("id"));
            }
            busBillDS.close();
            logger.info("processWoffBillNo-busBillEntryIdMap:" + busBillEntryIdMap);
            if (busBillEntryIdMap.isEmpty()) {
                return;
            }

            Set<String> woffBillNoSet = new HashSet<>(woffBillList.size());
            // 查询当前租户已存在的核销单单号
            DataSet woffBillDS = QueryServiceHelper.queryDataSet("queryWoffBillBySrcbillid", busBillEntity, "billno", new QFilter[]{
                    new QFilter("entry.e_srcbillid", "in", sourcebillIdSet)
            }, "", -1);
            // These are the bill numbers already used by local write-offs against these business
            // bills. Remote results carrying one of them are skipped, so a number is not reused.
            for (Row row : woffBillDS) {
                woffBillNoSet.add(row.getString("billno"));
            }
            woffBillDS.close();

            Map<String, Object> param = new HashMap<>(2);
            param.put("busBillEntity", busBillEntity);
            param.put("sourcebillnoSet", sourcebillnoSet);
            // The same query API as above is called, with no financial bill ids this time.
            param.put("srcsysFinbillidSet", new HashSet<>());
            logger.info("processWoffBillNo-param:" + param);

            CtsyTenant ctsyTenant = getCtsyTenant(woffBillList.get(0).getLong("org.id"));
            Map<String, Object> apiResult = toResultMap(CtBotpHelper.doPostWebApi(ctsyTenant, ApiUrlEnum.QUERYWOFFBILL.getValue(), param));
            logger.info("processWoffBillNo-apiResult:" + apiResult);
            Object data = apiResult.get("data");
            logger.info("processWoffBillNo-data:" + data);
            List<Map<String, String>> resultList = (List<Map<String, String>>) data;
            if (!ObjectUtils.isEmpty(resultList)) {
                for (DynamicObject woffBill : woffBillList) {
                    String sourcebillno = woffBill.getString("sourcebillno");
                    DynamicObjectCollection woffEntrys = woffBill.getDynamicObjectCollection("entry");
                    for (DynamicObject woffEntry : woffEntrys) {
                        long e_srcentryid = woffEntry.getLong("e_srcentryid");
                        for (Map<String, String> resultMap : resultList) {
                            String ctSourcebillno = resultMap.get("sourcebillno");
                            // The remote entry id is converted through busBillEntryIdMap to the
                            // local entry id and compared with the write-off entry's e_srcentryid.
                            long ctSrcEntryid = Long.parseLong(resultMap.get("e_srcentryid"));
                            String ctBillNo = resultMap.get("billno");
                            if (woffBillNoSet.size() > 0 && woffBillNoSet.contains(ctBillNo)) {
                                logger.info("processWoffBillNo-apiResult-remove billno:" + ctBillNo);
                                continue;
                            }
                            if (sourcebillno.equals(ctSourcebillno)
                                    && Long.valueOf(e_srcentryid).equals(busBillEntryIdMap.get(ctSrcEntryid))) {
                                woffBill.set("billno", resultMap.get("billno"));
                                billIdToSrcTenantBillIdMap.put(woffBill.getLong("id"), Long.valueOf(resultMap.get("id")));
                                // break leaves only the result loop. A later entry of the same
                                // bill can set billno and the map value again.
                                break;
                            }
                        }
                    }
                }
            }

            CtsyTenant ctGroupsyTenant = getCtGroupsyTenant();

            if (ctGroupsyTenant == null) {
                return;
            }
            buildCtBotpRelation(ctsyTenant, ctGroupsyTenant, busBillEntity, billIdToSrcTenantBillIdMap);
        }
    }

    /**
     * 根据业务员编码和业务组编码重新匹配业务员
     */
    public static void processOperator(List<CtDataEntity> ctDataEntities) {
        // Nothing is done for an empty payload or when config processOperator is "false".
        if(ObjectUtils.isEmpty(ctDataEntities) || "false".equals(StdConfig.get("processOperator"))){
            return;
        }
        Map<String, Object> operatorMap = new HashMap<>(4);
        for(CtDataEntity ctDataEntity:ctDataEntities){
            List<CtDataEntityField> fields = ctDataEntity.getFields();
            // 需要同时存在业务员和业务组字段才处理，可通过参数processOperator关闭
            CtDataEntityField operatorField = getBaseDataField("bd_operator", fields);
            CtDataEntityField operatorGroupField = getBaseDataField("bd_operatorgroup", fields);
            if (operatorField == null || operatorGroupField == null) {
                continue;
            }
            String operatorNumber = getBaseDataFieldNumber(operatorField);
            String operatorGroupNumber = getBaseDataFieldNumber(operatorGroupField);
            // The cache key concatenates the operator number and the group number. Example: "OP01"
            // and "G02" give "OP01G02".
            String mapKey = operatorNumber+operatorGroupNumber;
            logger.info("processOperator-mapKey:"+mapKey);
            if (StringUtils.isNotEmpty(operatorNumber) && StringUtils.isNotEmpty(operatorGroupNumber)) {
                Object operatorPK = operatorMap.get(mapKey);
                if(operatorPK == null){
                    // A local operator must match both the operator number and the group number.
                    // The lookup goes through the data cache.
                    DynamicObject operator = BusinessDataServiceHelper.loadSingleFromCache(
                            "bd_operator",
                            "id",
                            new QFilter[]{
                                    new QFilter("operatornumber", "=", operatorNumber),
                                    new QFilter("opergrpnumber", "=", operatorGroupNumber)
                            });
                    if (operator != null) {
                        operatorPK = operator.getPkValue();
                    }
                }

                // When a local operator matches, its primary key replaces the base data id of the
                // operator field in the outgoing payload. Otherwise the value is left unchanged.
                CtDataBaseDataValue operatorBaseDataValue = operatorField.getValue().getBaseDataValue();
                if (operatorPK != null) {
                    logger.info("processOperator-operatorPK:"+operatorPK);
                    operatorBaseDataValue.setId(operatorPK.toString());
                }
            }

        }
    }

    /**
     *  通过api接口告知上游单据的botp源单id
     */
    public static void updateCTSourceBillID(AfterTargetBillOperationEventArgs args) {
        if (isGroupTenant()){
            // 中心租户不更新
            return;
        }
        // The ids of target bills saved in this run are the ones whose source ids are reported
        // back.
        Set<Long> saveSuccessIds = args.getSaveSuccessIds();
        // 更新源单botp关系
        List<CtBillLk> ctBillLks = args.getCtBillLks();
        // Only the first link decides the source tenant, account and entity, so all links must
        // share them.
        String sTenantCod = ctBillLks.get(0).getsTenantCode();
        String sAccountId = ctBillLks.get(0).getsAccountId();
        String sEntityKey = ctBillLks.get(0).getsEntityKey();
        // Only AP and AR financial bills report their ids back. Any other source entity returns
        // here.
        if (!sEntityKey.equals("ap_finapbill") && !sEntityKey.equals("ar_finarbill")){
            return;
        }

        CtsyTenant tenant = new CtsyTenant();
        tenant.setTenantId(sTenantCod);
        tenant.setAccountId(Long.parseLong(sAccountId));

        Map<String, Object> param = new HashMap<>(8);
        CtUpdateSrcBillParam updateParam = new CtUpdateSrcBillParam();
        updateParam.setEntityName(sEntityKey);
        // 计划结算模式下取计划分录的来源字段，并传递计划结算模式标识
        boolean isPlanSettleMode = checkPlanSettleModeByBillIds(sEntityKey, saveSuccessIds);
        updateParam.setPlanSettleMode(isPlanSettleMode);
        updateParam.setSrcBillIdMap(getSrcBillIDMap(sEntityKey, saveSuccessIds, isPlanSettleMode));
        // The update parameter is sent as a JSON string under the key updateParam.
        param.put("updateParam", JsonUtils.objToJson(updateParam));
        logger.info("updateCTSourceBillID param is " + param);
        doPostWebApi(tenant,ApiUrlEnum.UPDATESRCBILLID.getValue(), param);
    }

    /**
     * Builds two maps from the saved bills, one row per entry: source-system bill id to local bill
     * id, and source-system entry id to local entry id. Example: local bill 10 with entry 101
     * holding source-system ids 500 and 5001 gives billIdMap {500=10} and entryIdMap {5001=101}.
     */
    protected static Map<String, Map<Long, Long>> getSrcBillIDMap(String entityName, Set<Long> saveSuccessIds, boolean isPlanSettleMode) {
        Map<String, Map<Long, Long>> srcBillIDMap = new HashMap<>(4);
        Map<Long, Long> billIdMap = new HashMap<>();
        Map<Long, Long> entryIdMap = new HashMap<>();
        try (DataSet billInfo = QueryServiceHelper.queryDataSet("getBillDataSet", entityName,
                String.join(",", getSrcBillSelector(entityName, isPlanSettleMode)),
                new QFilter[]{new QFilter("id", "in", saveSuccessIds)}, "")) {
            while (billInfo.hasNext()) {
                Row row = billInfo.next();
                billIdMap.put(row.getLong("srcSysBillId"), row.getLong("id"));
                entryIdMap.put(row.getLong("srcSysBillEntryId"), row.getLong("entryId"));
            }
        }
        srcBillIDMap.put("billIdMap", billIdMap);
        srcBillIDMap.put("entryIdMap", entryIdMap);
        return srcBillIDMap;
    }

    private static boolean checkPlanSettleModeByBillIds(String entityName, Set<Long> saveSuccessIds) {
        if (!"ap_finapbill".equals(entityName) && !"ar_finarbill".equals(entityName)) {
            return false;
        }
        // The query is limited to one row, so the first bill's org decides the mode for the whole
        // batch. As in isPlanSettleMode, settle parameter 2 means plan settle.
        try (DataSet ds = QueryServiceHelper.queryDataSet("checkPlanSettleMode", entityName, "id,org.id", new QFilter[]{new QFilter("id", "in", saveSuccessIds)}, "", 1)) {
            if (!ds.hasNext()) {
                return false;
            }
            Row row = ds.next();
            Long orgId = row.getLong("org.id");
            boolean isAr = "ar_finarbill".equals(entityName);
            int settleParam = isAr ? ArApHelper.getArSettleParam(orgId) : ArApHelper.getApSettleParam(orgId);
            return settleParam == 2;
        }
    }

    /**
     * Returns selector parts aliased id, entryId, srcSysBillId and srcSysBillEntryId, which
     * getSrcBillIDMap reads by name. Plan mode takes them from the planentity p_ fields.
     */
    protected static List<String> getSrcBillSelector(String entityName, boolean isPlanSettleMode) {
        List<String> selector = new ArrayList<>();
        String entryPrefix;
        String srcSysBillIdField;
        String srcSysBillEntryIdField;
        if (isPlanSettleMode) {
            entryPrefix = "planentity";
            srcSysBillIdField = "p_srcsysbillid";
            srcSysBillEntryIdField = "p_srcsysbillentryid";
        } else {
            // 应付单取detailentry分录，其他取entry分录
            entryPrefix = entityName.equals("ap_finapbill") ? "detailentry" : "entry";
            srcSysBillIdField = "e_srcsysbillid";
            srcSysBillEntryIdField = "e_srcsysbillentryid";
        }
        selector.add("id");
        selector.add(entryPrefix + ".id entryId");
        selector.add(entryPrefix + "." + srcSysBillIdField + " srcSysBillId");
        selector.add(entryPrefix + "." + srcSysBillEntryIdField + " srcSysBillEntryId");
        return selector;
    }

    /**
     *  更新协同源单状态，按目标单据的保存、提交、审核结果回写成功或失败
     */
    public static void updateCoopstatus(AfterTargetBillOperationEventArgs args){
        // Any exception, including one from the remote call, is logged and not rethrown, so status
        // reporting never fails the target bill operation.
        try {
            logger.info("updateCoopstatus-begin");
            Set<Long> successTarBillIds = new HashSet<>(4);
            Set<Long> saveSuccessIds = args.getSaveSuccessIds();
            logger.info("updateCoopstatus-saveSuccessIds:"+saveSuccessIds);
            Set<Long> submitSuccessIds = args.getSubmitSuccessIds();
            logger.info("updateCoopstatus-submitSuccessIds:"+submitSuccessIds);
            Set<Long> auditSuccessIds = args.getAuditSuccessIds();
            logger.info("updateCoopstatus-auditSuccessIds:"+auditSuccessIds);
            // Success is the union of save, submit and audit successes, minus any id that failed
            // at any stage. Example: saved {1,2}, audited {1} and failed {2} give success {1} and
            // fail {2}.
            successTarBillIds.addAll(saveSuccessIds);
            successTarBillIds.addAll(submitSuccessIds);
            successTarBillIds.addAll(auditSuccessIds);
            logger.info("updateCoopstatus-successTarBillIds:"+successTarBillIds);

            Map<Long, String> failIdsMap = args.getFailIds();
            logger.info("updateCoopstatus-failIdsMap:"+failIdsMap);
            Set<Long> failTarIds = failIdsMap.keySet();
            successTarBillIds.removeAll(failTarIds);
            List<CtBillLk> ctBillLks = args.getCtBillLks();
            for (CtBillLk ctBillLk : ctBillLks) {
                logger.info("updateCoopstatus-ctBillLk:"+ctBillLk.getTBillId() + "-" + ctBillLk.getSBillId());
            }
            Map<Long, String> updateParam = new HashMap<>(4);
            for(long successTarBillId:successTarBillIds){
                // Each target id maps to the source bill of its first link. Fails are written
                // after successes, so a source bill reached by both ends up marked FAIL.
                Optional<CtBillLk> ctBillLkOp = ctBillLks.stream().filter(ctBillLk -> ctBillLk.getTBillId() == successTarBillId).findFirst();
                logger.info("ctBillLkOp.isPresent()-success"+ctBillLkOp.isPresent());
                if(ctBillLkOp.isPresent()){
                    CtBillLk ctBillLk = ctBillLkOp.get();
                    long sBillId = ctBillLk.getSBillId();
                    updateParam.put(sBillId,CoopStatusEnum.SUCCESS.getValue());
                }
            }
            for(long failTarId:failTarIds){
                Optional<CtBillLk> ctBillLkOp = ctBillLks.stream().filter(ctBillLk -> ctBillLk.getTBillId() == failTarId).findFirst();
                logger.info("ctBillLkOp.isPresent()-fail"+ctBillLkOp.isPresent());
                if(ctBillLkOp.isPresent()){
                    CtBillLk ctBillLk = ctBillLkOp.get();
                    long sBillId = ctBillLk.getSBillId();
                    updateParam.put(sBillId,CoopStatusEnum.FAIL.getValue());
                }
            }
            if(ObjectUtils.isEmpty(updateParam)){
                return;
            }
            // The first link gives the source tenant, account and entity for the status update.
            String sTenantCod = ctBillLks.get(0).getsTenantCode();
            String sAccountId = ctBillLks.get(0).getsAccountId();
            String sEntityKey = ctBillLks.get(0).getsEntityKey();

            CtsyTenant tenant = new CtsyTenant();
            tenant.setTenantId(sTenantCod);
            tenant.setAccountId(Long.parseLong(sAccountId));

            Map<String, Object> param = new HashMap<>(8);
            param.put("billEntity", sEntityKey);
            param.put("updateParam", updateParam);

            logger.info("updateCoopStatus param is " + param);
            doPostWebApi(tenant,ApiUrlEnum.UPDATECOOPSTATUS.getValue(), param);
        }catch (Exception e){
            logger.info("updateCoopstatus-Exception");
            logger.error(e);
        }
    }

    /**
     * Returns the web API result map, parsing it from JSON when the plain POST path gave text.
     */
    private static Map<String, Object> toResultMap(Object response) {
        if (response instanceof String) {
            return SerializationUtils.fromJsonString((String) response, Map.class);
        }
        return (Map<String, Object>) response;
    }

    /**
     * Returns the first field whose base data number equals the given entity, or null if there is
     * none.
     */
    private static CtDataEntityField getBaseDataField(String baseDataEntity, List<CtDataEntityField> fields) {
        CtDataEntityField baseDataField = null;
        for (CtDataEntityField field : fields) {
            if (baseDataEntity.equals(field.getBaseDataNumber())) {
                baseDataField = field;
                break;
            }
        }
        return baseDataField;
    }

    /**
     * Walks from the field value to its base data number. A missing value at any level gives null.
     */
    private static String getBaseDataFieldNumber(CtDataEntityField field) {
        String baseDataFieldNumber = null;
        CtDataEntityFieldValue value = field.getValue();
        if (value != null) {
            CtDataBaseDataValue baseDataValue = value.getBaseDataValue();
            if (baseDataValue != null) {
                baseDataFieldNumber = baseDataValue.getNumber();
            }
        }
        return baseDataFieldNumber;
    }

    /**
     * 校验源单字段分录存在错误的情况
     */
    public static void validSrcFileds(DynamicObject entity) {
        // Throws when an entry lacks a source-system id. It also throws when the bill should have
        // a source bill but an entry's source bill id or entry id is empty or "0", unless the
        // plan-settle exception below applies.
        String entityName = entity.getDataEntityType().getName();
        BillModel dataModel = BillModelFactory.getModel(entityName);
        String srcType = entity.getString(dataModel.HEAD_SOURCEBILLTYPE);
        DynamicObjectCollection entrys = entity.getDynamicObjectCollection(dataModel.ENTRY);
        boolean isPlanSettleMode = isPlanSettleMode(entity, entityName);
        for (DynamicObject entry : entrys) {
            String srcSysBillId = entry.getString("e_srcsysbillid");
            String srcSysBillEntryId = entry.getString("e_srcsysbillentryid");
            if ("".equals(srcSysBillId) || "".equals(srcSysBillEntryId)) {
                throw new KDBizException(ResManager.loadKDString("请前往“多租户协同>数据协同规则”，检查“来源系统单据id”、“来源系统单据id”字段映射。", "CtBotpHelper_6", "fi-arapcommon", new Object[0]));
            }
            String srcBillId = entry.getString(dataModel.E_SOURCEBILLID);
            String srcBillEntryId = entry.getString(dataModel.E_SOURCEBILLENTRYID);
            // By default any non-empty source type counts as having a source bill. For AP
            // financial bills, payment applies and AR financial bills only their specific upstream
            // type counts.
            boolean hasSrcBill = srcType != null && !"".equals(srcType);
            if ("ap_finapbill".equals(entityName)) {
                hasSrcBill = "ap_busbill".equals(srcType);
            } else if ("ap_payapply".equals(entityName)) {
                hasSrcBill = "ap_finapbill".equals(srcType);
            } else if ("ar_finarbill".equals(entityName)) {
                hasSrcBill = "ar_busbill".equals(srcType);
            }
            if (hasSrcBill && ("".equals(srcBillId) || "".equals(srcBillEntryId) || "0".equals(srcBillId) || "0".equals(srcBillEntryId))){
                // In plan-settle mode, a missing entry source id is accepted when some plan entry
                // carries both source-system ids.
                if (!isPlanSettleMode || !hasPlanEntrySrcBillId(entity)){
                    throw new KDBizException(ResManager.loadKDString("请前往“多租户协同>数据协同规则”，检查“源单id”，“源单分录id”字段映射。", "CtBotpHelper_7", "fi-arapcommon", new Object[0]));
                }
            }
        }
    }

    /**
     * Payment applies decide from their source type and settleorg, and AP and AR financial bills
     * from their own org. Settle parameter 2 means plan settle, and every other entity returns
     * false.
     */
    public static boolean isPlanSettleMode(DynamicObject entity,String entityName){
        if ("ap_payapply".equals(entityName)) {
            String sourceBillType = entity.getString("sourcebilltype");
            // 来源不是应付/应收单时不是计划结算模式
            if (!"ap_finapbill".equals(sourceBillType) && !"ar_finarbill".equals(sourceBillType)) {
                return false;
            }
            // 根据结算组织的结算参数判断
            boolean isAr = "ar_finarbill".equals(sourceBillType);
            Long orgId = entity.getLong("settleorg.id");
            int settleParam = isAr ? ArApHelper.getArSettleParam(orgId) : ArApHelper.getApSettleParam(orgId);
            return settleParam == 2;
        } else if (("ap_finapbill".equals(entityName) || "ar_finarbill".equals(entityName))) {
            Long orgId = entity.getLong("org.id");
            boolean isAr = "ar_finarbill".equals(entityName);
            int settleParam = isAr ? ArApHelper.getArSettleParam(orgId) : ArApHelper.getApSettleParam(orgId);
            return settleParam == 2;
        }
        return false;
    }

    /**
     * Returns true as soon as one plan entry has both source-system ids non-empty. A missing or
     * empty plan entry collection gives false.
     */
    protected static boolean hasPlanEntrySrcBillId(DynamicObject entity){
        DynamicObjectCollection planEntries = entity.getDynamicObjectCollection("planentity");
        if (planEntries == null || planEntries.isEmpty()){
            return false;
        }
        for (DynamicObject planEntry : planEntries) {
            String srcSysBillId = planEntry.getString("p_srcsysbillid");
            String srcSysBillEntryId = planEntry.getString("p_srcsysbillentryid");
            if (!"".equals(srcSysBillId) && !"".equals(srcSysBillEntryId)){
                return true;
            }
        }
        return false;
    }


    public static void delInvEntryBySerialNos(List<String> serialNos){
        // Runs only on a child tenant with collaboration on and a non-empty list. Config
        // CtDelEntryBySerialNos set to "false" also turns it off.
        if(!isCt() || isGroupTenant() || serialNos.size() <= 0){
            return;
        }
        if("false".equals(StdConfig.get("CtDelEntryBySerialNos"))){
            return;
        }
        Map<String, Object> param = new HashMap<>(8);
        param.put("serialNos", serialNos);
        logger.info(" request delBySerialNos param is "+param);
        CtsyTenant ctGroupsyTenant = CtBotpHelper.getCtGroupsyTenant();

        if (ctGroupsyTenant == null) {
            throw new KDBizException(ResManager.loadKDString("获取集团租户信息失败，请检查。", "CtBotpHelper_8", "fi-arapcommon", new Object[0]));
        }

        CtBotpHelper.doPostWebApi(ctGroupsyTenant, ApiUrlEnum.DELINVBYSERIALNOS.getValue(), param);
    }


    /**
     * Creates header-level links: each map key is the downstream bill in tTenant and each value
     * the upstream bill in sTenant. Both sides use the same entity and table id, and the bill id
     * also serves as the row id.
     */
    public static void buildCtBotpRelation(CtsyTenant sTenant, CtsyTenant tTenant, String billEntity, Map<Long,Long> billIdToSrcTenantBillIdMap) {
        logger.info("buildCtBotpRelation billIdToSrcTenantBillIdMap :"+billIdToSrcTenantBillIdMap);
        TableDefine tableDefine = CtBotpHelper.getCtTableDefine(billEntity);

        CtAddLinkArgs ctAddLinkArgs = new CtAddLinkArgs();
        ctAddLinkArgs.setsAccountId(String.valueOf(sTenant.getAccountId()));
        ctAddLinkArgs.setsEntityKey(billEntity);
        ctAddLinkArgs.setsTenantCode(sTenant.getTenantId());
        ctAddLinkArgs.setsTableId(tableDefine.getTableId());

        ctAddLinkArgs.settAccountId(String.valueOf(tTenant.getAccountId()));
        ctAddLinkArgs.settEntityKey(billEntity);
        ctAddLinkArgs.settTableId(tableDefine.getTableId());
        ctAddLinkArgs.settTenantCode(tTenant.getTenantId());

        // 批量关联
        List<CtLinkItem> ctLinkItems = new ArrayList<>(10);

        // 构造上下游
        for (Map.Entry<Long, Long> row : billIdToSrcTenantBillIdMap.entrySet()) {
            Long tbillId = row.getKey();
            Long sbillId = row.getValue();

            CtLinkItem ctLinkItem = new CtLinkItem();

            ctLinkItem.setsLkEntityKey(billEntity);
            ctLinkItem.setsBillId(sbillId);
            ctLinkItem.setsId(sbillId);
            ctLinkItem.setsLkTableId(tableDefine.getTableId());

            ctLinkItem.settLkEntityKey(billEntity);
            ctLinkItem.settBillId(tbillId);
            ctLinkItem.settId(tbillId);
            ctLinkItem.settLkTableId(tableDefine.getTableId());

            ctLinkItems.add(ctLinkItem);
        }

        // An empty map makes no call to the link service.
        if (ctLinkItems.size() > 0) {
            ctAddLinkArgs.setCtLinkItems(ctLinkItems);

            addCtBillLinks(ctAddLinkArgs);
        }
    }

    /**
     * 由子租户向集团租户发起单据操作，作用于非跨租户来源单据的下游单据
     */
    public static void invokeOpFromChildTenant(String entityNumber, List<DynamicObject> entities, String op) {
        // Keeps the bills that pass CtHelper.IS_NOT_SOURCE_FROM_CROSS_TENANT, finds their direct
        // downstream bills through the link records, and runs op on those ids in the group tenant.
        List billIds = entities.stream()
                .filter(CtHelper.IS_NOT_SOURCE_FROM_CROSS_TENANT)
                .map(DataEntityBase::getPkValue).collect(Collectors.toList());
        if(billIds.isEmpty()){
            return;
        }
        CtsyTenant ctGroupsyTenant = getCtGroupsyTenant();
        List<Long> apBusbill = getDirtBillLkDownIds(RequestContext.get().getTenantCode(),
                RequestContext.get().getAccountId(),
                entityNumber,
                billIds);

        if(apBusbill.isEmpty()){
            return;
        }

        ctSyncDoOp(ctGroupsyTenant, entityNumber, op, apBusbill.stream().collect(Collectors.toSet()));
    }

    /**
     * True only when the option carries IS_FROM_CT_API_INVOKE with the value "true". Callers can
     * use it to tell an operation started by a cross-tenant API call from a local one.
     */
    public static boolean checkDeadLock(OperateOption operateOption){
        return operateOption.containsVariable("IS_FROM_CT_API_INVOKE") &&
                "true".equals(operateOption.getVariableValue("IS_FROM_CT_API_INVOKE"));
    }

    /**
     * 下游子租户向上游集团租户发起提交等操作
     */
    public static void invokeChildToMain(EndOperationTransactionArgs e, MainEntityType entityType) {
        // On a child tenant, finds the direct downstream links of the bills and keeps those whose
        // target entity is this same entity. It then runs the same operation key on them in the
        // group tenant through ctSyncDoOp.
        String entityTypeName = entityType.getName();
        if (isGroupTenant()){
            // 中心租户不更新
            return;
        }
        RequestContext requestContext = RequestContext.get();
        DynamicObject[] entities = e.getDataEntities();
        List<CtBillLkRes> links = CtBotpHelper.getDirtBillLkDown(requestContext.getTenantCode(),
                requestContext.getAccountId(),
                entityTypeName,
                Arrays.stream(entities).map(d->d.getLong("id")).collect(Collectors.toList()));
        Set<Long> targetBillIds = links.stream().filter(ctBillLkRes -> ctBillLkRes.gettEntityKey().equals(entityTypeName)).map(CtBillLkRes::gettBillId)
                .collect(Collectors.toSet());

        CtsyTenant tenant = getCtGroupsyTenant();
        ctSyncDoOp(tenant, entityTypeName, e.getOperationKey(), targetBillIds);
    }
}
