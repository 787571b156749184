/*
 * Before the group tenant audits payable financial bills that came from a member tenant
 * (billsrctype "21"), checks each against the member tenant's bill of the same number: status,
 * amount, unsettled amount and trading partner. These are the bills whose audit CtFinApAuditOp
 * then forwards to the member tenant; premium and written-off bills are not checked. Bills are
 * grouped by the tenant of their org, and a bill that differs gets its message as an error. It is
 * skipped outside a cross-tenant group tenant and when the config key CtApAuditValidator is
 * "false".
 */
package kd.fi.arapcommon.ct.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.param.TenantParam;
import kd.fi.arapcommon.ct.service.check.CtFinApDataECCheckService;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 财务应付单审核时校验与协同租户单据的一致性
 */
public class CtApAuditValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(CtApAuditValidator.class);

    @Override
    public void validate() {
        if (!CtBotpHelper.isCt() || !CtBotpHelper.isGroupTenant()) {
            return;
        }
        if ("false".equals(StdConfig.get("CtApAuditValidator"))) {
            return;
        }
        List<DynamicObject> ctBills = new ArrayList<>(8);
        Map<Object, ExtendedDataEntity> dataByPk = new HashMap<>(8);
        for (ExtendedDataEntity data : this.getDataEntities()) {
            DynamicObject bill = data.getDataEntity();
            if (!"21".equals(bill.getString("billsrctype")) || bill.getBoolean("ispremium") || bill.getBoolean("iswrittenoff")) {
                continue;
            }
            ctBills.add(bill);
            dataByPk.put(bill.getPkValue(), data);
        }
        if (ctBills.isEmpty()) {
            return;
        }
        CtFinApDataECCheckService checkService = new CtFinApDataECCheckService();
        for (TenantParam tenantParam : CtBotpHelper.getCtsyTenantByBills(ctBills)) {
            CtsyTenant tenant = tenantParam.getTenant();
            if (tenant == null) {
                continue;
            }
            Map<Long, String> checkMap = checkService.check(tenantParam.getBills(), tenant.getTenantId(), tenant.getAccountId());
            logger.info("CtApAuditValidator-checkMap:" + checkMap);
            for (DynamicObject bill : tenantParam.getBills()) {
                String checkMessage = checkMap.get(bill.getLong("id"));
                if (checkMessage != null) {
                    addErrorMessage(dataByPk.get(bill.getPkValue()), ResManager.loadKDString("协同单据一致性检查：%s", "CtApAuditValidator_0", "fi-arapcommon", new Object[]{checkMessage}));
                }
            }
        }
    }
}
