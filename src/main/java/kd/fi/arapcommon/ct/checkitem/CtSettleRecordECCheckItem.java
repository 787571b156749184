/*
 * Checks settlement records for cross-tenant collaboration consistency, and only does so when the
 * current tenant is a group tenant. doCheck reads the org, settle relation and settle type of the
 * given ids and skips auto-settled recself records. It groups the remaining ids by org, resolves
 * each org's tenant and account, and sends each group to the service from getCheckService. Ids
 * that the service returns with a message are reloaded for their bill number and become
 * abnormal-bill entries. getFilter builds the condition that selects candidate records for a task.
 */
package kd.fi.arapcommon.ct.checkitem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.CtsyBaseServiceHelper;
import kd.fi.arapcommon.check.base.AbnormalBillInfo;
import kd.fi.arapcommon.check.param.DataCheckTaskParam;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.param.DataECCheckParam;
import kd.fi.arapcommon.ct.service.check.CtSettleRecordECCheckService;
import kd.fi.arapcommon.ct.service.check.ICtDataECCheckService;
import kd.fi.arapcommon.enums.SettleRelationEnum;

public class CtSettleRecordECCheckItem extends CtDataBaseECCheckItem {

    private static final Log logger = LogFactory.getLog(CtSettleRecordECCheckItem.class);

    @Override
    protected List<AbnormalBillInfo> doCheck(DataCheckTaskParam param, List<Long> idList) {
        // The result list is returned as is, so it is empty when the tenant is not a group tenant
        // or when nothing is flagged.
        List<AbnormalBillInfo> abnormalBillList = new ArrayList<>(10);
        boolean isGroupTenant = CtBotpHelper.isGroupTenant();
        // On a non-group tenant the check returns at once, without running any query.
        if (!isGroupTenant){
            return abnormalBillList;
        }
        // Maps each org id to the record ids to check. An org whose records are all skipped never
        // becomes a key, so it gets no tenant lookup and no check call.
        Map<Long, List<Long>> idListByOrgId = new HashMap<>();
        // 按组织分组结算记录
        DataSet dataSet = QueryServiceHelper.queryDataSet("checkResult-query-orgId", param.getEntity(),
                "org,id,settlerelation,settletype", new QFilter[] {new QFilter("id", "in",idList)}, "");
        // The data set is closed in finally, so the query cursor is released even if reading a row
        // fails.
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String settlerelation = row.getString("settlerelation");
                String settletype = row.getString("settletype");
                Long orgId = row.getLong("org");
                Long settleRecordId = row.getLong("id");
                // 结算关系为recself且结算方式为自动的，跳过检查
                if ("recself".equals(settlerelation) && "auto".equals(settletype)){
                    // Skipped ids are logged, since they produce no abnormal entry and would
                    // otherwise leave no trace.
                    logger.info("CtSettleRecordECCheckItem-recself-auto:" + settleRecordId);
                    continue;
                }
                // The first id for an org creates its list, and later ids append to it. For
                // example, rows (org 1, id 10), (org 1, id 11) and (org 2, id 12) give {1:[10,11],
                // 2:[12]}.
                List<Long> ids = idListByOrgId.getOrDefault(orgId, new ArrayList<>(8));
                ids.add(settleRecordId);
                idListByOrgId.put(orgId, ids);
            }
        }finally {
            if(dataSet != null){
                dataSet.close();
            }
        }
        // The loop below walks this tenant map rather than idListByOrgId, so an org with no tenant
        // entry here is not checked.
        Map<Long, CtsyTenant> tenantMap =  CtsyBaseServiceHelper.getCtsyTenant(new ArrayList<>(idListByOrgId.keySet()));
        // One service instance is reused for every org group.
        ICtDataECCheckService checkService = this.getCheckService();
        for (Map.Entry<Long, CtsyTenant> tenantEntry : tenantMap.entrySet()) {
            Long orgid = tenantEntry.getKey();
            CtsyTenant ctsyTenant = tenantEntry.getValue();
            DataECCheckParam checkParam = new DataECCheckParam();
            String entityKey = param.getEntity();
            checkParam.setBillEntity(param.getEntity());
            checkParam.setBillIds(idListByOrgId.get(orgid));
            checkParam.setAccountId(ctsyTenant.getAccountId());
            checkParam.setTenantId(ctsyTenant.getTenantId());
            // The service returns bill id mapped to an abnormal message; an empty result means the
            // group passed.
            Map<Long, String> checkResult = checkService.check(checkParam);
            logger.info("CtSettleRecordECCheckItem-checkResult:" + checkResult);
            if (!ObjectUtils.isEmpty(checkResult)){
                // Only flagged ids are loaded, in a single query per org, and only billno is
                // requested beyond the id.
                DynamicObject [] bills = BusinessDataServiceHelper.load(entityKey, "billno",
                        new QFilter[] {new QFilter("id", QCP.in,checkResult.keySet())});
                // Indexes the loaded bills by id so that each flagged entry can pick up its bill
                // number.
                Map<Long, DynamicObject> billByIdMap = Arrays.stream(bills).collect(Collectors.toMap(t -> t.getLong("id"), bill -> bill));
                for(Map.Entry<Long, String> entry : checkResult.entrySet()){
                    Long billId = entry.getKey();
                    DynamicObject bill = billByIdMap.get(billId);
                    // Each entry pairs the bill's id and number and the task entity with the
                    // message returned by the service.
                    AbnormalBillInfo billInfo = new AbnormalBillInfo(bill.getLong("id"),bill.getString("billno"),param.getEntity(),entry.getValue());
                    abnormalBillList.add(billInfo);
                }
            }
        }
        return abnormalBillList;

    }

    @Override
    protected ICtDataECCheckService getCheckService() {
        return new CtSettleRecordECCheckService();
    }

    /**
     * Selects records of the task's org whose settledate lies within the begin and end dates
     * inclusive, whose status is B or C, whose autosettletype is not "1" and which are not written
     * off.
     */
    @Override
    protected QFilter getFilter(DataCheckTaskParam param) {
        String entityKey = param.getEntity();
        long orgId = param.getOrgId(); // 组织id
        Date beginDate = param.getBeginDate(); // 开始日期
        Date endDate = param.getEndDate(); // 结束日期
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        filter.and("settledate", QCP.large_equals, beginDate);
        filter.and("settledate", QCP.less_equals, endDate);
        filter.and("billstatus", QCP.in, new String[]{"B", "C"});
        filter.and("autosettletype", QCP.not_equals, "1");
        filter.and("iswrittenoff", QCP.equals, "0"); // 剔除核销单
        // AP and AR entities are limited to their own settle relation values from
        // SettleRelationEnum; any other entity key gets no settlerelation condition.
        if ("ap_settlerecord".equals(entityKey)){
            SettleRelationEnum[] apSettleRelation = SettleRelationEnum.getApSettleRelation();
            List<String> settleRealtions = Arrays.stream(apSettleRelation)
                    .map(SettleRelationEnum::getValue)
                    .collect(Collectors.toList());
            filter.and("settlerelation", QCP.in, settleRealtions);
        }
        if ("ar_settlerecord".equals(entityKey)){
            SettleRelationEnum[] arSettleRelation = SettleRelationEnum.getArSettleRelation();
            List<String> settleRealtions = Arrays.stream(arSettleRelation)
                    .map(SettleRelationEnum::getValue)
                    .collect(Collectors.toList());
            filter.and("settlerelation", QCP.in, settleRealtions);
        }
        return filter;
    }

}
