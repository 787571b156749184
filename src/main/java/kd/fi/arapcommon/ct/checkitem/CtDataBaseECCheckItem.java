/*
 * Base of the cross-tenant data-check items: one item of a data-check task checks the bills of the
 * task's entity and org against the copies another tenant holds. dataCheck marks the item's result
 * as executing, selects the candidate ids through getFilter (the org's bills whose bizdate lies in
 * the task's range), checks them through doCheck in batches of billCountLimit and stores the
 * counts and abnormal bills through DataCheckHelper. doCheck runs only on the group tenant: it
 * sends the ids to getCheckService's service with the tenant and account of the task's org, and
 * each id the service flags becomes an abnormal bill with its bill number and message.
 */
package kd.fi.arapcommon.ct.checkitem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.check.base.AbnormalBillInfo;
import kd.fi.arapcommon.check.helper.DataCheckHelper;
import kd.fi.arapcommon.check.param.DataCheckExecStatusEnum;
import kd.fi.arapcommon.check.param.DataCheckResult;
import kd.fi.arapcommon.check.param.DataCheckTaskParam;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.param.DataECCheckParam;
import kd.fi.arapcommon.ct.service.check.ICtDataECCheckService;

/**
 * 跨租户数据检查项基类
 */
public abstract class CtDataBaseECCheckItem {

    private static final Log logger = LogFactory.getLog(CtDataBaseECCheckItem.class);

    private static final int BILL_COUNT_LIMIT = 2000;

    public DataCheckResult dataCheck(DataCheckTaskParam param) {
        DataCheckHelper.updateResultExecuting(param);
        DataCheckResult result = DataCheckHelper.genCheckResultByParam(param);
        result.setExecStatus(DataCheckExecStatusEnum.EXECUTING.getValue());

        QFilter filter = getFilter(param);
        logger.info("CtDataBaseECCheckItem.dataCheck, filter is :{}", filter);
        List<Long> allIds = QueryServiceHelper.query(param.getEntity(), "id", new QFilter[]{filter}).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toList());
        result.setBillCount(allIds.size());
        for (int from = 0; from < allIds.size(); from += BILL_COUNT_LIMIT) {
            List<Long> idList = new ArrayList<>(allIds.subList(from, Math.min(from + BILL_COUNT_LIMIT, allIds.size())));
            List<AbnormalBillInfo> entries = doCheck(param, idList);
            if (!ObjectUtils.isEmpty(entries)) {
                result.getEntries().addAll(entries);
                result.setErrorCount(result.getErrorCount() + entries.size());
            }
        }
        result.setExecStatus(DataCheckExecStatusEnum.SUCCESS.getValue());
        DataCheckHelper.updateResultEntryExecuted(result);
        return result;
    }

    protected List<AbnormalBillInfo> doCheck(DataCheckTaskParam param, List<Long> idList) {
        List<AbnormalBillInfo> abnormalBillList = new ArrayList<>(10);
        if (!CtBotpHelper.isGroupTenant()) {
            return abnormalBillList;
        }
        CtsyTenant tenant = CtBotpHelper.getCtsyTenant(param.getOrgId());
        if (tenant == null) {
            logger.info("CtDataBaseECCheckItem, no tenant of org:" + param.getOrgId());
            return abnormalBillList;
        }
        DataECCheckParam checkParam = new DataECCheckParam();
        checkParam.setBillEntity(param.getEntity());
        checkParam.setBillIds(idList);
        checkParam.setAccountId(tenant.getAccountId());
        checkParam.setTenantId(tenant.getTenantId());
        Map<Long, String> checkResult = getCheckService().check(checkParam);
        logger.info("CtDataBaseECCheckItem-checkResult:" + checkResult);
        if (!ObjectUtils.isEmpty(checkResult)) {
            Map<Long, String> billNoById = QueryServiceHelper.query(param.getEntity(), "id,billno",
                    new QFilter[]{new QFilter("id", QCP.in, checkResult.keySet())}).stream()
                    .collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill.getString("billno")));
            for (Map.Entry<Long, String> entry : checkResult.entrySet()) {
                abnormalBillList.add(new AbnormalBillInfo(entry.getKey(), billNoById.get(entry.getKey()),
                        param.getEntity(), entry.getValue()));
            }
        }
        return abnormalBillList;
    }

    protected QFilter getFilter(DataCheckTaskParam param) {
        QFilter filter = new QFilter("org", QCP.equals, param.getOrgId());
        if (param.getBeginDate() != null) {
            filter.and("bizdate", QCP.large_equals, param.getBeginDate());
        }
        if (param.getEndDate() != null) {
            filter.and("bizdate", QCP.less_equals, param.getEndDate());
        }
        return filter;
    }

    protected abstract ICtDataECCheckService getCheckService();
}
