/*
 * Before an apply bill is accepted in a cross-tenant setup on a non-group tenant, checks its
 * source payable financial bills against the group tenant's data. The check is skipped when the
 * config key CtSrcFinBillECValidator is "false". The inherited validate collects source bill ids
 * from the entries. afterFilterApBills then loads those bills, runs the payable consistency check,
 * and marks each apply bill that has an entry pointing to a failing source bill.
 */
package kd.fi.arapcommon.ct.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.service.check.CtFinApDataECCheckService;
import kd.fi.arapcommon.ct.service.check.ICtDataECCheckService;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 校验申请单的源财务应付单与集团租户数据的一致性
 */
public class CtApplyBillSrcFinBillECValidator extends CtApplyFromApBillValidator {

    private static final Log logger = LogFactory.getLog(CtApplyBillSrcFinBillECValidator.class);

    @Override
    public void validate() {
        //1、是否为集团租户：是
        if (CtBotpHelper.isGroupTenant()) {
            return;
        }
        //2、“是否启用上游单据一致性检查”的开关：是
        if ("false".equals(StdConfig.get("CtSrcFinBillECValidator"))) {
            return;
        }
        // The parent then returns outside a cross-tenant setup or when no entity has a payable
        // source, and otherwise calls afterFilterApBills.
        super.validate();
    }

    @Override
    public void afterFilterApBills() {
        logger.info("CtApplyBillSrcFinBillECValidator-srcBillIdSet:" + srcApBillIdSet);
        CtsyTenant ctGroupTenant = CtBotpHelper.getCtGroupsyTenant();
        if (ctGroupTenant == null) {
            return;
        }
        // srcApBillIdSet was filled by filterApBill and is non-empty here, because the parent
        // returns early when it is empty.
        DynamicObject[] finBills = BusinessDataServiceHelper.load("ap_finapbill", String.join(",", getSelector()), new QFilter[]{new QFilter("id", "in", srcApBillIdSet)});
        ICtDataECCheckService checkService = new CtFinApDataECCheckService();
        Map<Long, String> checkMap = checkService.check(Arrays.asList(finBills), ctGroupTenant.getTenantId(), ctGroupTenant.getAccountId());
        logger.info("CtApplyBillSrcFinBillECValidator-checkMap:" + checkMap);
        if (!ObjectUtils.isEmpty(checkMap)) {
            for (ExtendedDataEntity extendedDataEntity : this.needValidateExtEntityList) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    // The lookup uses the source bill id, not the entry id, because checkMap is
                    // keyed by bill id.
                    long sourceBillId = entry.getLong("e_srcbillid");
                    String checkMessage = checkMap.get(sourceBillId);
                    if (checkMessage != null) {
                        // Each apply bill gets at most one error: the message of the first entry
                        // whose source bill failed.
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("上游单据一致性检查：%s", "CtAntFinishInitValidator_0", "fi-arapcommon", new Object[]{checkMessage}));
                        break;// 上游账单有其中一个错误该申请单就提交不了
                    }
                }
            }
        }
    }

    /**
     * These are the fields loaded for each source bill before the check.
     */
    private List<String> getSelector() {
        List<String> selector = new ArrayList<>(4);
        selector.add("billno");
        selector.add("billstatus");
        selector.add("pricetaxtotal");
        selector.add("unsettleamount");
        selector.add("asstact");
        return selector;
    }
}
