/*
 * Serves as the base of a period-close check that checks a subclass's bills across tenants. The
 * check passes at once outside a cross-tenant setup, when the current tenant is not a group
 * tenant, or when the subclass returns no bill ids. Otherwise it builds a check parameter from the
 * subclass entity, the bill ids and the tenant and account mapped to the context's organization.
 * It then hands that parameter to the service chosen for the entity. Any returned message fails
 * the check.
 */
package kd.fi.arapcommon.ct.checkitem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.param.DataECCheckParam;
import kd.fi.arapcommon.ct.service.check.CtDataECCheckServiceFactory;
import kd.fi.arapcommon.ct.service.check.ICtDataECCheckService;

public abstract class AbstractGroupBillECCheckPlugin implements IClosePeriodCheckPlugin {

    private static Log logger = LogFactory.getLog(AbstractGroupBillECCheckPlugin.class);

    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        logger.info("AbstractGroupBillECCheckPlugin-execute-context:" + context);
        CheckResult checkResult = new CheckResult();

        // Outside a cross-tenant setup the check passes without reading the context.
        if (!CtBotpHelper.isCt()) {
            checkResult.setIsSuccess(true);
            return checkResult;
        }
        logger.info(this.getClass().getSimpleName() + "-begin");

        // Only group tenants run the remote check; others pass here.
        if (!CtBotpHelper.isGroupTenant()) {
            checkResult.setIsSuccess(true);
            logger.info(this.getClass().getName() + "-isNotGroupTenant");
            return checkResult;
        }


        Long orgId = context.getOrgId();
        // The size is logged before the emptiness test, so implementations must return a list,
        // possibly empty, and not null.
        List<Long> billIds = getBillIds(context);
        logger.info("AbstractGroupBillECCheckPlugin-getBillIds:" + billIds.size());
        if (ObjectUtils.isEmpty(billIds)) {
            checkResult.setIsSuccess(true);
            logger.info(this.getClass().getSimpleName() + "-billIds is empt");
        } else {
            // Tenant and account ids come from the organization being closed, not from the current
            // session.
            CtsyTenant ctsyTenant = getTenantByOrgId(orgId);

            DataECCheckParam param = new DataECCheckParam();
            param.setBillEntity(getEntity());
            param.setBillIds(billIds);
            param.setTenantId(ctsyTenant.getTenantId());
            param.setAccountId(ctsyTenant.getAccountId());

            // The same entity key sets the parameter and picks the service, so a subclass controls
            // both through getEntity.
            ICtDataECCheckService checkService = CtDataECCheckServiceFactory.getService(getEntity());
            logger.info("AbstractGroupBillECCheckPlugin-DataECCheckParam:" + param);
            Map<Long, String> checkMap = checkService.check(param);
            logger.info("AbstractGroupBillECCheckPlugin-checkMap:" + checkMap);
            // The map is keyed by bill id; only its message values are kept, and any entry at all
            // fails the check.
            if (!checkMap.isEmpty()) {
                checkResult.setIsSuccess(false);
                checkResult.setMessages(new ArrayList<>(checkMap.values()));
                return checkResult;
            }
        }

        checkResult.setIsSuccess(true);
        return checkResult;
    }

    private CtsyTenant getTenantByOrgId(Long orgId) {
        CtsyTenant ctsyTenant = CtBotpHelper.getCtsyTenant(orgId);
        return ctsyTenant;
    }

    protected abstract List<DynamicObject> getBills(CheckContext context);

    /**
     * Must not return null, because execute calls size on the result before checking emptiness.
     */
    protected abstract List<Long> getBillIds(CheckContext context);

    /**
     * 返回校验的实体
     */
    protected abstract String getEntity();
}
