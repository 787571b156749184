/*
 * Before the local anti-close transaction runs, forwards the same request to each member tenant
 * that owns the selected organizations. It acts only when CtBotpHelper.isCt() and the gray license
 * check pass, and only when the current request runs in the group tenant. The period comes from
 * the first entity and the init records for all selected orgs are fetched by queryInitDO. Their
 * period types are checked, and the inits are grouped by tenant so that each tenant gets one API
 * call listing its org numbers.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.helper.CtHelper;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;
import kd.fi.arapcommon.ct.param.TenantParam;

public class CtArApAntiClosePeriodOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CtArApAntiClosePeriodOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // org.id is read from every entity to build the org filter for the init query.
        fieldKeys.add("org");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        if (!CtBotpHelper.isCt()) {
            return;
        }
        if (!CtHelper.checkGrayLicense()) {
            return;
        }
        logger.info("CtArApAntiClosePeriodOp.beforeExecuteOperationTransaction invokeCTAntiClosePeriodApi start");
        invokeCTAntiClosePeriodApi(e.getDataEntities());
        logger.info("CtArApAntiClosePeriodOp.beforeExecuteOperationTransaction invokeCTAntiClosePeriodkApi end");
    }

    private void invokeCTAntiClosePeriodApi(DynamicObject[] entities) {
        CtsyTenant ctGroupsyTenant = CtBotpHelper.getCtGroupsyTenant();
        if (ctGroupsyTenant != null) {
            RequestContext requestContext = RequestContext.get();
            String accountId = requestContext.getAccountId();
            String tenantId = requestContext.getTenantId();
            // Proceeds only when both the account id and the tenant id of the current request
            // equal those of the group tenant; any other tenant returns without calling out.
            if (!(accountId.equals(String.valueOf(ctGroupsyTenant.getAccountId())) && tenantId.equals(ctGroupsyTenant.getTenantId()))) {
                return;
            }

            List<Long> orgIds = Arrays.stream(entities).map(e -> e.getLong("org.id")).collect(Collectors.toList());
            // The entity name and current period come from the first entity only, so every
            // selected entity is treated as having the same entity type and period.
            String entityName = entities[0].getDataEntityType().getName();
            Long periodPk = entities[0].getLong("curperiod");
            DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodPk, "bd_period");
            String periodNumber = period.getString("number");
            String periodType = period.getString("periodtype.number");
            DynamicObjectCollection inits = queryInitDO(entityName, orgIds);
            // With no init records for the selected orgs there is nothing to forward.
            if (inits.isEmpty()) {
                return;
            }
            for (DynamicObject init : inits) {
                // Any init whose period type differs from the loaded period's type throws, which
                // aborts the operation before any tenant API is called.
                if (!periodType.equals(init.getString("periodtype.number"))) {
                    throw new KDBizException(ResManager.loadKDString("反结账的组织“期间类型”不同。", "CtArApAntiClosePeriodOp_0", "fi-arapcommon", new Object[0]));
                }
            }
            List<TenantParam> ctsyTenantByBills = CtBotpHelper.getCtsyTenantByBills(inits);
            for (TenantParam ctsyTenantByBill : ctsyTenantByBills) {
                List<DynamicObject> bills = ctsyTenantByBill.getBills();
                List<String> orgNumbers = bills.stream().map(e -> e.getString("org.number")).collect(Collectors.toList());
                CtsyTenant tenant = ctsyTenantByBill.getTenant();
                // Tenant groups without a tenant are skipped without error.
                if (tenant != null) {
                    String url = ApiUrlEnum.EXECUTEANTICLOSEPERIODBYNUMBER.getValue();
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

    /**
     * For ap_init every matching init row is returned. For other entities one row per org number
     * is kept: the first row seen, replaced by a row whose policytype.type is "master". Example:
     * org A's rows arrive as X (not master) then Y (master); putIfAbsent stores X and then Y
     * overwrites it. If Y comes first, the later X is ignored by putIfAbsent. With two master
     * rows, the later one wins.
     */
    private DynamicObjectCollection queryInitDO(String entityName, List<Long> orgIds) {
        QFilter filter = new QFilter("org", "in", orgIds);
        if ("ap_init".equals(entityName)) {
            return QueryServiceHelper.query(entityName, "id,org.id,org.number,curperiod.number,periodtype.number", filter.toArray());
        } else {
            DynamicObjectCollection arInits = new DynamicObjectCollection();
            Map<String, DynamicObject> orgAndInit = new HashMap<>(8);

            DynamicObjectCollection inits = QueryServiceHelper.query(entityName, "id,org.id,org.number,curperiod.number,periodtype.number,policytype.type", filter.toArray());
            for (DynamicObject init : inits) {
                String orgNumber = init.getString("org.number");
                String policyType = init.getString("policytype.type");
                orgAndInit.putIfAbsent(orgNumber, init);
                if ("master".equals(policyType)) {
                    orgAndInit.put(orgNumber, init);
                }
            }
            arInits.addAll(orgAndInit.values());
            return arInits;
        }
    }
}
