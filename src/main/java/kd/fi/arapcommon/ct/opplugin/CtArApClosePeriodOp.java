/*
 * After a successful local period-close transaction, forwards the close to each member tenant that
 * owns the closed organizations. It acts only when CtBotpHelper.isCt(), the gray license check and
 * operationResult success all hold, and only when running in the group tenant. The target period
 * comes from the reachperiod operation variable. Entities are grouped by tenant through
 * CtBotpHelper.getCtsyTenantByBills, and each group is sent as one ARAPCLOSEPERIOD call.
 */
package kd.fi.arapcommon.ct.opplugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.helper.CtHelper;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;
import kd.fi.arapcommon.ct.param.TenantParam;
import kd.fi.arapcommon.util.EmptyUtils;

public class CtArApClosePeriodOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CtArApClosePeriodOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // org and periodtype are loaded so that org.number and periodtype.number can be read when
        // checking period types and building the per-tenant calls.
        fieldKeys.add("org");
        fieldKeys.add("periodtype");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        if (!CtBotpHelper.isCt()) {
            return;
        }
        if (!CtHelper.checkGrayLicense()) {
            return;
        }
        DynamicObject[] entities = e.getDataEntities();
        // Forwarding is skipped when the local operation reported failure.
        if (operationResult.isSuccess()) {
            logger.info("CtArApClosePeriodOp.endOperationTransaction invokeCTClosePeriodApi start");
            invokeCTClosePeriodApi(entities);
            logger.info("CtArApClosePeriodOp.endOperationTransaction invokeCTClosePeriodApi end");
        }
    }

    private void invokeCTClosePeriodApi(DynamicObject[] entities) {
        CtsyTenant ctGroupsyTenant = CtBotpHelper.getCtGroupsyTenant();
        if (ctGroupsyTenant != null) {
            RequestContext requestContext = RequestContext.get();
            String accountId = requestContext.getAccountId();
            String tenantId = requestContext.getTenantId();
            // Only the group tenant, matching both the account id and the tenant id of the
            // request, forwards the close; other tenants return quietly.
            if (!(accountId.equals(String.valueOf(ctGroupsyTenant.getAccountId())) && tenantId.equals(ctGroupsyTenant.getTenantId()))) {
                return;
            }

            String periodType = entities[0].getString("periodtype.number");
            logger.info("init periodTypenumber is" + periodType);
            // If the first entity carries no period type, that one record is reloaded by id with
            // periodtype to get it; the other entities are still compared using their loaded
            // values.
            if (EmptyUtils.isEmpty(periodType)) {
                DynamicObject init = entities[0];
                DynamicObject selctInit = BusinessDataServiceHelper.loadSingle(init.getDynamicObjectType().getName(), "periodtype",
                        new QFilter[]{new QFilter("id", "=", init.getPkValue())});
                periodType = selctInit.getString("periodtype.number");
            }
            logger.info("init periodTypenumber is" + periodType);
            // Starts at 1 because entity 0 supplied the reference period type; any mismatch throws
            // a KDBizException.
            for (int i = 1; i < entities.length; i++) {
                if (!periodType.equals(entities[i].getString("periodtype.number"))) {
                    throw new KDBizException(ResManager.loadKDString("结账的组织“期间类型”不同。", "CtArApClosePeriodOp_0", "fi-arapcommon", new Object[0]));
                }
            }
            String reachPeriod = getOption().getVariableValue("reachperiod");
            // reachperiod must hold a numeric period id, since Long.parseLong throws
            // NumberFormatException for null or non-numeric text.
            DynamicObject period = BusinessDataServiceHelper.loadSingle("bd_period", "number", new QFilter[] {new QFilter("id", "=", Long.parseLong(reachPeriod))});
            // An unknown period id only logs and returns, so no tenant is called.
            if (EmptyUtils.isEmpty(period)) {
                logger.info("init periodnumber is null");
                return;
            }
            String periodNumber = period.getString("number");
            List<TenantParam> ctsyTenantByBills = CtBotpHelper.getCtsyTenantByBills(Arrays.asList(entities));
            // The entity name is taken from the first entity and sent as entityNumber to every
            // tenant.
            String entityName = entities[0].getDataEntityType().getName();
            for (TenantParam ctsyTenantByBill : ctsyTenantByBills) {
                List<DynamicObject> bills = ctsyTenantByBill.getBills();
                List<String> orgNumbers = bills.stream().map(e -> e.getString("org.number")).collect(Collectors.toList());
                CtsyTenant tenant = ctsyTenantByBill.getTenant();
                // Tenant groups without a tenant are skipped.
                if (tenant != null) {
                    String url = ApiUrlEnum.ARAPCLOSEPERIOD.getValue();
                    Map<String, Object> param = new HashMap<>(8);
                    param.put("entityNumber", entityName);
                    param.put("orgNumbers", orgNumbers);
                    param.put("periodtypeNumber", periodType);
                    param.put("periodNumber", periodNumber);
                    CtBotpHelper.ctSyncDoApi(tenant, url, param);
                }
            }
        }

    }
}
