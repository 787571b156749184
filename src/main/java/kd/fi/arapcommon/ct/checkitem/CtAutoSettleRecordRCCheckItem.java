/*
 * Checks automatic settlement records against a group tenant, in batches. dataCheck marks the task
 * as executing and queries ids and bill numbers matching getFilter. It groups the ids by bill
 * number and sends batches to doCheck. doCheck runs the cross-tenant check service and turns each
 * flagged id into an AbnormalBillInfo with its bill number. billCountLimit is both the batch-size
 * threshold and the cap on collected error entries. When the loop ends, the status is set to
 * success and the entries are persisted.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.fi.arapcommon.ct.service.check.CtAutoSettleRecordRCCheckService;
import kd.fi.arapcommon.ct.service.check.ICtDataECCheckService;
import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * description: 自动结算单跨租户检查项
 */
public class CtAutoSettleRecordRCCheckItem extends CtDataBaseECCheckItem {

    private static final Log logger = LogFactory.getLog(CtAutoSettleRecordRCCheckItem.class);

    /**
     * Defaults to 2000 and serves two roles: a batch is checked once it holds at least this many
     * ids, and checking stops once this many error entries are collected.
     */
    private int billCountLimit = 2000;

    public void setBillCountLimit(int billCountLimit) {
        this.billCountLimit = billCountLimit;
    }

    @Override
    protected List<AbnormalBillInfo> doCheck(DataCheckTaskParam param, List<Long> idList) {
        List<AbnormalBillInfo> abnormalBillList = new ArrayList<>(10);
        // For non-group tenants every batch comes back error-free, so the task completes with zero
        // errors.
        if (!CtBotpHelper.isGroupTenant()) {
            return abnormalBillList;
        }
        String entityKey = param.getEntity();
        // getCheckService makes a new instance per call, so the task parameter is set on the
        // instance used for this batch only.
        CtAutoSettleRecordRCCheckService checkService = (CtAutoSettleRecordRCCheckService) getCheckService();
        checkService.setDataCheckParam(param);
        DataECCheckParam checkParam = new DataECCheckParam();
        checkParam.setBillEntity(param.getEntity());
        checkParam.setBillIds(idList);
        // Tenant and account ids come from the task's organization.
        CtsyTenant ctGroupsyTenant = CtBotpHelper.getCtsyTenant(param.getOrgId());
        checkParam.setAccountId(ctGroupsyTenant.getAccountId());
        checkParam.setTenantId(ctGroupsyTenant.getTenantId());

        Map<Long, String> checkResult = checkService.check(checkParam);
        logger.info("CtDataBaseECCheckItem-checkResult:" + checkResult);
        if (!ObjectUtils.isEmpty(checkResult)) {
            // A second query fetches bill numbers for the flagged ids only, keyed by id for the
            // lookup below.
            DynamicObjectCollection bills = QueryServiceHelper.query(entityKey, "id,billno", new QFilter[]{new QFilter("id",
                    QCP.in,checkResult.keySet())});
            Map<Long, DynamicObject> billByIdMap = bills.stream().collect(Collectors.toMap(t -> t.getLong("id"), bill -> bill));
            for (Map.Entry<Long, String> entry : checkResult.entrySet()) {
                Long billId = entry.getKey();
                DynamicObject bill = billByIdMap.get(billId);
                AbnormalBillInfo billInfo = new AbnormalBillInfo(bill.getLong("id"), bill.getString("billno"), param.getEntity(), entry.getValue());
                abnormalBillList.add(billInfo);
            }
        }

        return abnormalBillList;
    }

    @Override
    public DataCheckResult dataCheck(DataCheckTaskParam param) {
        DataCheckHelper.updateResultExecuting(param);

        DataCheckResult result = DataCheckHelper.genCheckResultByParam(param);
        result.setExecStatus(DataCheckExecStatusEnum.EXECUTING.getValue());

        QFilter filter = getFilter(param);
        logger.info("AbstractDataCheckService.dataCheck, filter is :{}", filter);

        // 按单号统计
        Map<String, List<Long>> billSettleMap = new HashMap<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("checkResult-query", param.getEntity(),
                "id,billno", new QFilter[]{filter}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String billNo = row.getString("billno");
                List<Long> idList = billSettleMap.get(billNo);
                if (ObjectUtils.isEmpty(idList)) {
                    idList = new ArrayList<>();
                    billSettleMap.put(billNo, idList);
                }
                idList.add(row.getLong("id"));
            }
        }

        // One list is reused: it accumulates groups, is checked once it reaches the limit, and is
        // cleared after each check.
        List<Long> idList = new ArrayList<>(billCountLimit);
        boolean errorCountMax = false;
        // Groups are never split, so a batch can exceed the limit. With a limit of 2000 and groups
        // of 1500 and 800, the first group waits below the limit, and the second raises the list
        // to 2300 ids, which are checked together.
        for (List<Long> value : billSettleMap.values()) {
            idList.addAll(value);
            if (idList.size() < billCountLimit) {
                continue;
            }
            // Counted bills include every id in the batch, whether flagged or not.
            result.setBillCount(result.getBillCount() + idList.size());

            // 收集到足够的数据后先检查；错误记录达到上限后，后续直接略过检查
            if (errorCountMax) {
                continue;
            }
            List<AbnormalBillInfo> entries = doCheck(param, idList);
            idList.clear();
            if (ObjectUtils.isEmpty(entries)) {
                continue;
            }
            result.getEntries().addAll(entries);
            result.setErrorCount(result.getErrorCount() + entries.size());
            // The cap counts all entries so far, so the total may overshoot it. Breaking leaves
            // the remaining groups neither counted nor checked.
            if (result.getEntries().size() >= billCountLimit) {
                errorCountMax = true;
                break;
            }
        }
        // 不足billCountLimit条的剩余数据也要校验
        if (!idList.isEmpty()) {
            result.setBillCount(result.getBillCount() + idList.size());

            if (!errorCountMax) {
                List<AbnormalBillInfo> entries = doCheck(param, idList);
                if (!ObjectUtils.isEmpty(entries)) {
                    result.getEntries().addAll(entries);
                    result.setErrorCount(result.getErrorCount() + entries.size());
                }
            }
        }
        // The status becomes success even when the loop stopped at the error cap.
        result.setExecStatus(DataCheckExecStatusEnum.SUCCESS.getValue());

        DataCheckHelper.updateResultEntryExecuted(result);

        return result;
    }

    @Override
    protected ICtDataECCheckService getCheckService() {
        return new CtAutoSettleRecordRCCheckService();
    }

    @Override
    protected QFilter getFilter(DataCheckTaskParam param) {
        String entityKey = param.getEntity();
        long orgId = param.getOrgId();
        Date beginDate = param.getBeginDate();
        Date endDate = param.getEndDate();
        // Records must belong to the task's organization, fall within the inclusive settle-date
        // range, have status B or C and autosettletype "1".
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        filter.and("settledate", QCP.large_equals, beginDate);
        filter.and("settledate", QCP.less_equals, endDate);
        filter.and("billstatus", QCP.in, new String[]{"B", "C"});
        filter.and("autosettletype", QCP.equals, "1");
        // 按结算关系过滤
        if ("ap_settlerecord".equals(entityKey)) {
            SettleRelationEnum[] apSettleRelation = SettleRelationEnum.getApSettleRelation();
            List<String> settleRealtions = Arrays.stream(apSettleRelation).map(settleRelationEnum -> settleRelationEnum.getValue())
                    .collect(Collectors.toList());
            filter.and("settlerelation", QCP.in, settleRealtions);
        }
        if ("ar_settlerecord".equals(entityKey)) {
            SettleRelationEnum[] arSettleRelation = SettleRelationEnum.getArSettleRelation();
            List<String> settleRealtions = Arrays.stream(arSettleRelation).map(settleRelationEnum -> settleRelationEnum.getValue())
                    .collect(Collectors.toList());
            filter.and("settlerelation", QCP.in, settleRealtions);
        }
        return filter;
    }
}
