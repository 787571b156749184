/*
 * Checks local bills against the same-numbered bills of another tenant. It returns a map from
 * local bill id to an error message, with no entry for bills that match. Both public check entry
 * points split their input into batches sized by the "ctqueryBatch" setting. Each batch sends one
 * query with its bill numbers to the URL a subclass supplies, and the returned rows are matched
 * back by bill number. A missing remote bill or a differing "billstatus" yields a fixed message,
 * otherwise the subclass's compareBill decides, and all batches write into one shared result map.
 */
package kd.fi.arapcommon.ct.service.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.param.DataECCheckParam;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 跨租户数据一致性校验抽象类
 * 1、根据当前租户、单据编号搜索上游租户的单据
 * 	1）不存在：提示xxx单（编号：xxx）在xxx租户不存在，请检查。
 *  2）存在：根据比对搜集规则比对
 * 		1）不一致：提示xxx单据（编号：xxx）的“xxx”与xxx租户的“xxx”不一致，请检查。
 * 		2）一致：不提示
 */
public abstract class AbstractCtDataECCheckService implements ICtDataECCheckService {

    private static Log logger = LogFactory.getLog(AbstractCtDataECCheckService.class);

    @Override
    public Map<Long, String> check(List<DynamicObject> billObjs, String tenantId, Long accountId) {
        logger.info(this.getClass().getSimpleName() + "-check:-" + tenantId + "-" + accountId);
        // Any missing argument returns an empty result rather than failing, so callers see no
        // problems for empty input.
        if (ObjectUtils.isEmpty(billObjs) || StringUtils.isEmpty(tenantId) || accountId==null){
            return new HashMap<>(1);
        }
        // When present, the setting must hold integer text for Integer.parseInt; an empty value
        // falls back to 200 bills per remote query here, while the id-based check uses 2000.
        String ctqueryBatch = StdConfig.get("ctqueryBatch");
        int batchSize = StringUtils.isEmpty(ctqueryBatch) ? 200 : Integer.parseInt(ctqueryBatch);
        Map<Long, String> checkMap = new HashMap<>(8);
        List<DynamicObject> batchDymSet = new ArrayList<>(batchSize);

        // Bills are sent in fixed-size batches: for 450 bills and a batch size of 200, doCheck
        // runs for 200, then 200, then the remaining 50 after the loop.
        for (DynamicObject bill : billObjs) {
            batchDymSet.add(bill);
            if (batchDymSet.size() == batchSize) {
                doCheck(batchDymSet, tenantId, accountId, checkMap);
                // Clearing reuses the list once doCheck is done with it, since doCheck has already
                // written its findings into checkMap.
                batchDymSet.clear();
            }
        }
        //不满batchSize的最后执行
        if (!batchDymSet.isEmpty()) {
            doCheck(batchDymSet, tenantId, accountId, checkMap);
            batchDymSet.clear();
        }
        return checkMap;
    }

    private void doCheck(List<DynamicObject> batchDymSet, String tenantId, Long accountId, Map<Long, String> checkMap) {
        String apiUrl = getQueryApiUrl();
        // A set, so bills sharing a number are queried once; each of them is still checked below
        // against the same returned row.
        Set<String> billNoSet = new HashSet<>(4);

        //参数设置
        for (DynamicObject bill : batchDymSet) {
            billNoSet.add(bill.getString("billno"));
        }
        Map<String, Object> param = new HashMap<>(4);
        Map<String, Object> data = new HashMap<>(1);
        data.put("billno", billNoSet);
        // The page size equals the batch size and only page 1 is requested, so every remote match
        // for the batch is expected in a single response.
        param.put("pageSize", batchDymSet.size());
        param.put("pageNo", 1);
        param.put("data", data);
        logger.info("doCheck-dym-param:" + param);
        List<Map<String, Object>> rowsList = getCtBillInfoList(tenantId, accountId.toString(), apiUrl, param);
        //校验本地和返回的单据数据
        for (DynamicObject bill : batchDymSet) {
            String name = bill.getDynamicObjectType().getDisplayName().getLocaleValue();
            String billno = bill.getString("billno");
            Long id = bill.getLong("id");
            // The first returned row whose "billno" equals the local number is taken; any later
            // rows with that number are ignored.
            Optional<Map<String, Object>> billJsonOptional = rowsList.stream().filter(row -> row.get("billno").equals(billno)).findFirst();
            if (billJsonOptional.isPresent()) {
                Map<String, Object> billJsonObject = billJsonOptional.get();
                //校验单据状态
                if (!bill.getString("billstatus").equals(billJsonObject.get("billstatus"))) {
                    checkMap.put(id, ResManager.loadKDString("%1$s（编号：%2$s）的“单据状态”与租户“%3$s”的“单据状态”不一致，请检查。", "AbstractCtDataECCheckService_0", "fi-arapcommon", name, billno, tenantId));
                    continue;
                }
                // A null result means the subclass found no difference; any message is stored with
                // a trailing newline.
                String checkMessage = compareBill(bill, billJsonObject, tenantId);
                if (checkMessage != null) {
                    checkMap.put(id, checkMessage + "\n");
                }
            } else {
                // Reached when the remote tenant returned no row with this bill number.
                checkMap.put(id, ResManager.loadKDString("%1$s（编号：%2$s）在租户“%3$s”不存在，请检查。", "AbstractCtDataECCheckService_1", "fi-arapcommon", name, billno, tenantId));
            }
        }
    }

    /**
     * 比对方法
     */
    protected abstract String compareBill(DynamicObject bill, Map<String, Object> billJsonObject, String tenantId);

    /**
     * 获取查询Url
     */
    protected abstract String getQueryApiUrl();

    @Override
    public Map<Long, String> check(DataECCheckParam param) {
        logger.info(this.getClass().getSimpleName() + "-check:-" + param);
        // Only the id list is tested for emptiness; tenant, account and entity are read from param
        // later without a check.
        if (param==null || ObjectUtils.isEmpty(param.getBillIds())){
            return new HashMap<>(1);
        }
        String ctqueryBatch = StdConfig.get("ctqueryBatch");
        // Defaults to 2000 ids per batch when the setting is empty, ten times the default of the
        // DynamicObject variant.
        int batchSize = StringUtils.isEmpty(ctqueryBatch) ? 2000 : Integer.parseInt(ctqueryBatch);
        Map<Long, String> checkMap = new HashMap<>(8);
        List<Long> billIds = param.getBillIds();
        List<Long> batchIds = new ArrayList<>(batchSize);
        for (Long billId : billIds) {
            batchIds.add(billId);
            if (batchIds.size() == batchSize) {
                doCheck(batchIds, param, checkMap);
                batchIds.clear();
            }
        }
        //不满batchSize的最后执行
        if (!batchIds.isEmpty()) {
            doCheck(batchIds, param, checkMap);
            batchIds.clear();
        }

        return checkMap;
    }

    /**
     * 执行校验
     * @param batchIds 本批次单据id
     * @param param 校验参数
     * @param checkMap 校验结果
     */
    protected void doCheck(List<Long> batchIds, DataECCheckParam param, Map<Long, String> checkMap) {
        String apiUrl = getQueryApiUrl();
        Set<String> billNoSet = new HashSet<>(4);
        // Local rows carry only the fields listed by getSelector, so a subclass that adds fields
        // there can read them in its compareBill.
        try (DataSet billDataSet = getBillDataSet(batchIds,param.getBillEntity())) {

            //参数设置
            DataSet copyBillDataSet = billDataSet.copy();
            for (Row bill : copyBillDataSet) {
                billNoSet.add(bill.getString("billno"));
            }
            copyBillDataSet.close();
            Map<String, Object> queryParam = new HashMap<>(4);
            Map<String, Object> data = new HashMap<>(1);
            data.put("billno", billNoSet);
            queryParam.put("pageSize", batchIds.size());
            queryParam.put("pageNo", 1);
            queryParam.put("data", data);
            logger.info("doCheck-id-param:" + queryParam);
            List<Map<String, Object>> rowsList = getCtBillInfoList(param.getTenantId(), param.getAccountId().toString(), apiUrl, queryParam);
            // Entity metadata is loaded once per batch and passed to compareBill; its display name
            // labels every message.
            MainEntityType dt = MetadataServiceHelper.getDataEntityType(param.getBillEntity());
            //校验本地和返回的单据数据
            for (Row bill : billDataSet) {
                String name = dt.getDisplayName().getLocaleValue();
                String billno = bill.getString("billno");
                Long id = bill.getLong("id");
                Optional<Map<String, Object>> billJsonOptional = rowsList.stream().filter(row -> row.get("billno").equals(billno)).findFirst();
                if (billJsonOptional.isPresent()) {
                    Map<String, Object> billJsonObject = (Map<String, Object>) billJsonOptional.get();
                    //校验单据状态
                    if (!param.getNoNeedCheckPropList().contains("billstatus") && !bill.getString("billstatus").equals(billJsonObject.get("billstatus"))) {
                        checkMap.put(id, ResManager.loadKDString("%1$s（编号：%2$s）的“单据状态”与租户“%3$s”的“单据状态”不一致，请检查。", "AbstractCtDataECCheckService_0", "fi-arapcommon", name, billno, param.getTenantId()));
                        continue;
                    }
                    String checkMessage = compareBill(bill, billJsonObject, param, dt);
                    if (checkMessage != null) {
                        checkMap.put(id, checkMessage + "\n");
                    }
                } else {
                    checkMap.put(id, ResManager.loadKDString("%1$s（编号：%2$s）在租户“%3$s”不存在，请检查。", "AbstractCtDataECCheckService_1", "fi-arapcommon", name, billno, param.getTenantId()));
                }
            }
        }
    }

    /**
     * 获取单据字段数据集
     * @param batchIds 查询条件id
     * @param billEntity 单据实体
     * @return 单据字段数据集
     */
    protected DataSet getBillDataSet(List<Long> batchIds,String billEntity){
        // The selected fields are joined into a comma-separated select string and filtered to the
        // batch ids, with no ordering.
        return QueryServiceHelper.queryDataSet("getBillDataSet", billEntity, String.join(",",getSelector()), new QFilter[]{new QFilter("id", "in", batchIds)}, "");
    }

    /**
     * 获取单据字段数据集选择器
     * @return 单据字段数据集选择器
     */
    protected List<String> getSelector(){
        // A new mutable list on every call, so overriding classes can call super and append their
        // own fields.
        List<String> selector = new ArrayList<>(4);
        selector.add("id");
        selector.add("billno");
        selector.add("billstatus");
        return selector;
    }

    /**
     * 比对方法
     * @param bill 单据数据
     * @param billJsonObject 对比单据数据
     * @return 错误信息
     */
    protected abstract String compareBill(Row bill, Map<String, Object> billJsonObject, DataECCheckParam param, MainEntityType dt);

    /**
     * 获取跨租户返回的单据数据集
     * @param tenantId 租户id
     * @param accountId 账套id
     * @param apiUrl url
     * @param param 参数
     * @return 返回的单据数据
     */
    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> getCtBillInfoList(String tenantId, String accountId, String apiUrl, Map<String, Object> param) {
        // Stays empty when the response has no data or no rows, and then every bill in the batch
        // is reported as missing.
        List<Map<String, Object>> ctBillInfoList = new ArrayList<>();
        CtsyTenant tenant = new CtsyTenant();
        tenant.setAccountId(Long.parseLong(accountId));
        tenant.setTenantId(tenantId);
        // The call is made under a CtsyTenant built from the target tenant and the account id, so
        // accountId must be numeric text for Long.parseLong.
        Map<String, Object> resultMap = (Map<String, Object>) CtBotpHelper.doPostWebApi(tenant, apiUrl, param);
        logger.info("getCtBillInfoList-result:" + resultMap);
        // A false "status" throws a KDBizException carrying the URL and the remote message, so
        // check returns no map even for batches already compared.
        if (!(Boolean) resultMap.get("status")){
            throw new KDBizException(ResManager.loadKDString("调用上游单据跨租户数据一致性校验API（%1$s）失败：%2$s", "AbstractCtDataECCheckService_2", "fi-arapcommon", apiUrl, resultMap.get("message")));
        }
        Map<String, Object> data = (Map<String, Object>) resultMap.get("data");
        if (data != null && data.get("rows") != null) {
            ctBillInfoList = (List<Map<String, Object>>) data.get("rows");
        }
        return ctBillInfoList;
    }
}
