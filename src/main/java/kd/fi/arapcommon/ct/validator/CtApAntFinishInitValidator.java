/*
 * Validates finishing the initialisation of receivables or payables in a cross-tenant setup, only
 * for a non-group tenant and only when the config key CtApAntFinishInitValidator is exactly
 * "false". validate gathers the orgs of the entities being validated and loads the submitted
 * period bills of those orgs: financial and business receivable bills for ar_init, payable bills
 * otherwise. Each loaded set goes to its consistency check service. chekErroInfoByOrg runs the
 * check against the group tenant, groups the returned messages by the bill's org, and attaches all
 * messages of an org as one error to each validated entity of that org.
 */
package kd.fi.arapcommon.ct.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.service.check.CtBusApDataECCheckService;
import kd.fi.arapcommon.ct.service.check.CtBusArDataECCheckService;
import kd.fi.arapcommon.ct.service.check.CtFinApDataECCheckService;
import kd.fi.arapcommon.ct.service.check.CtFinArDataECCheckService;
import kd.fi.arapcommon.ct.service.check.ICtDataECCheckService;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 应收应付结束初始化时校验上游单据一致性
 */
public class CtApAntFinishInitValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(CtApAntFinishInitValidator.class);

    @Override
    public void validate() {

        // 仅跨租户场景下的非集团租户校验
        if (!CtBotpHelper.isCt() || CtBotpHelper.isGroupTenant()) {
            return;
        }
        // 配置项不为false时不校验
        if (!"false".equals(StdConfig.get("CtApAntFinishInitValidator"))) {
            return;
        }
        ExtendedDataEntity[] datas = this.getDataEntities();
        // 收集组织id
        List<Long> orgIds = new ArrayList<>(10);

        for (ExtendedDataEntity data : datas) {
            DynamicObject dataEntity = data.getDataEntity();
            // One id is added per entity; repeated orgs are not removed.
            Long orgId = dataEntity.getLong("org.id");
            orgIds.add(orgId);
        }
        if (orgIds.size() > 0) {
            QFilter orgFilter = new QFilter("org", "in", orgIds);
            QFilter statusFilter = new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue());
            QFilter periodFilter = new QFilter("isperiod", "=", Boolean.TRUE);
            // A bill must pass all three filters: its org is in the list, its billstatus equals
            // submitted, and isperiod is true.
            QFilter[] filter = new QFilter[]{orgFilter, statusFilter, periodFilter};
            // entityKey decides the side: ar_init checks receivable bills, and any other key
            // checks payable bills.
            if ("ar_init".equals(this.entityKey)) {
                DynamicObject[] finArBills = BusinessDataServiceHelper.load("ar_finarbill", "billno,billstatus,org,recamount,unsettleamount,asstact", filter);
                chekErroInfoByOrg(finArBills, datas, new CtFinArDataECCheckService());
                DynamicObject[] finBusBills = BusinessDataServiceHelper.load("ar_busbill", "billno,billstatus,org,recamount,unwoffamt,asstact", filter);
                chekErroInfoByOrg(finBusBills, datas, new CtBusArDataECCheckService());
            } else {
                DynamicObject[] finArBills = BusinessDataServiceHelper.load("ap_finapbill", "billno,billstatus,org,pricetaxtotal,unsettleamount,asstact", filter);
                chekErroInfoByOrg(finArBills, datas, new CtFinApDataECCheckService());
                DynamicObject[] finBusBills = BusinessDataServiceHelper.load("ap_busbill", "billno,billstatus,org,unwoffamt,pricetaxtotal,asstact", filter);
                chekErroInfoByOrg(finBusBills, datas, new CtBusApDataECCheckService());
            }
        }
    }

    private void chekErroInfoByOrg(DynamicObject[] finBills, ExtendedDataEntity[] needValidateExtEntitys, ICtDataECCheckService checkService) {
        // Without a group tenant there is nothing to compare against, so no errors are added.
        CtsyTenant ctGroupTenant = CtBotpHelper.getCtGroupsyTenant();
        if (ctGroupTenant == null) {
            return;
        }
        // checkMap is keyed by bill id; an empty result adds no errors.
        Map<Long, String> checkMap = checkService.check(Arrays.asList(finBills), ctGroupTenant.getTenantId(), ctGroupTenant.getAccountId());
        logger.info("CtAntFinishInitValidator-fincheckMap:" + checkMap);
        if (!ObjectUtils.isEmpty(checkMap)) {
            Map<Long, Set<String>> errorBillsByOrg = new HashMap<>(8);
            for (DynamicObject finBill : finBills) {
                Long finOrgId = finBill.getLong("org.id");
                Long finId = finBill.getLong("id");
                String errorMsg = checkMap.get(finId);
                if (StringUtils.isNotEmpty(errorMsg)) {
                    // An org's messages are collected in a set, so identical messages from several
                    // bills appear once. The put after the if stores a newly created set, or
                    // writes an existing set back to itself.
                    Set<String> errorMsgs = errorBillsByOrg.get(finOrgId);
                    if (errorMsgs != null) {
                        errorMsgs.add(errorMsg);
                    } else {
                        errorMsgs = new HashSet<>(8);
                        errorMsgs.add(errorMsg);
                    }
                    errorBillsByOrg.put(finOrgId, errorMsgs);
                }
            }
            for (ExtendedDataEntity extendedDataEntity : needValidateExtEntitys) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                Long orgId = dataEntity.getLong("org.id");
                Set<String> errorMsg = errorBillsByOrg.get(orgId);
                // Each message is prefixed with a newline; for example, messages A and B become
                // "\nA\nB", which fills the %s of the error text.
                StringBuilder str = new StringBuilder();
                if (errorMsg != null && errorMsg.size() > 0) {
                    for (String errmsg : errorMsg) {
                        str.append('\n').append(errmsg);
                    }
                }
                // Errors are assigned per org, not per bill: every entity of an org with any
                // failing bill gets the whole joined text, and entities of other orgs get nothing.
                if (errorBillsByOrg.get(orgId) != null) {
                    logger.info("CtAntFinishInitValidator-errormsg:" + str);
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("上游单据一致性检查：%s", "CtAntFinishInitValidator_0", "fi-arapcommon", new Object[]{str}));
                }
            }
        }
    }

}
