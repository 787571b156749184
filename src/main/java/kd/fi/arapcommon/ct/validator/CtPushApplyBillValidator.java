/*
 * Before a payment-apply bill made from payable financial bills is submitted on a non-group tenant
 * (and so synced to the group tenant), checks that each of its source financial bills has already
 * been synced downstream: a source bill with no cross-tenant downstream link cannot carry the
 * apply bill to the group, and the apply bill gets an error naming it. Apply bills that came from
 * the group (billsrctype "21") are not synced and not checked.
 */
package kd.fi.arapcommon.ct.validator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;

/**
 * 付款申请单提交时校验源财务应付单已同步到集团租户
 */
public class CtPushApplyBillValidator extends CtApplyFromApBillValidator {

    @Override
    public void validate() {
        if (CtBotpHelper.isGroupTenant()) {
            return;
        }
        super.validate();
    }

    @Override
    protected void afterFilterApBills() {
        String tenantCode = RequestContext.get().getTenantCode();
        String accountId = RequestContext.get().getAccountId();
        Map<Long, String> billNoById = new HashMap<>(8);
        for (DynamicObject bill : QueryServiceHelper.query(expectedSourceBillType, "id,billno", new QFilter[]{new QFilter("id", "in", srcApBillIdSet)})) {
            billNoById.put(bill.getLong("id"), bill.getString("billno"));
        }
        // 源单 -> 是否已同步
        Map<Long, Boolean> synced = new HashMap<>(8);
        for (ExtendedDataEntity data : needValidateExtEntityList) {
            if ("21".equals(data.getDataEntity().getString("billsrctype"))) {
                continue;
            }
            Set<Long> srcIds = dataSourceBillIdMap.getOrDefault(data, Collections.emptySet());
            for (Long srcId : srcIds) {
                boolean hasDown = synced.computeIfAbsent(srcId, id -> !CtBotpHelper.getDirtBillLkDownIds(tenantCode, accountId,
                        expectedSourceBillType, Collections.singletonList(id)).isEmpty());
                if (!hasDown) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("源财务应付单（编号：%s）未同步到集团租户，不能提交付款申请。",
                            "CtPushApplyBillValidator_0", "fi-arapcommon"), billNoById.get(srcId)));
                    break;
                }
            }
        }
    }
}
