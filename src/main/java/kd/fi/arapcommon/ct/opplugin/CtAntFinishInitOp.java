/*
 * After the operation's transaction, tells the other tenants to mark initialization as not
 * finished for the same orgs and entity. It does nothing unless the tenant is cross-tenant and
 * group-level and CtHelper.checkGrayLicense passes. The bills are grouped by target tenant. Each
 * tenant gets a FINISANTFINSHINIT call with that tenant's org numbers, isFinish "0" and the form
 * name of the first bill.
 */
package kd.fi.arapcommon.ct.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.helper.CtHelper;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;
import kd.fi.arapcommon.ct.param.TenantParam;

/**
 *  反结束初始化，通知所有租户反结束初始化
 */

public class CtAntFinishInitOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(CtAntFinishInitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The org is loaded so each bill can later be read through "org.number" when the request
        // is built.
        fieldKeys.add("org");
        fieldKeys.add("isfinishinit");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        //如果不是异构，直接返回
        if (!CtBotpHelper.isCt()) {
            return;
        }

        //判断是否是组织级异构
        if (!CtBotpHelper.isGroupTenant()) {
            return;
        }
        if (!CtHelper.checkGrayLicense()) {
            return;
        }
        DynamicObject[] inits =  e.getDataEntities();
        // Every entity is copied without filtering, so the size check below only guards against an
        // empty operation.
        List<DynamicObject> needRemoteBills = new ArrayList<>(10);

        for (DynamicObject init : inits) {
            needRemoteBills.add(init);
        }
        logger.info("needRemoteBills is " + needRemoteBills);
        if (needRemoteBills.size() > 0) {

             //通知其他租户反结束初始化
             List<TenantParam> TenantParamList = CtBotpHelper.getCtsyTenantByBills(needRemoteBills);
             // The form name is taken from the first entity, so all entities are treated as one
             // entity type. The size check above ensures index 0 exists.
             String billForm = inits[0].getDynamicObjectType().getName();
             CtsyTenant mainTenant = CtBotpHelper.getCtGroupsyTenant();
             // Without a group main tenant, no tenant is notified and nothing is reported.
             if (mainTenant == null) {
                 return;
             }
             logger.info("mainTenant is not null");
             for (TenantParam tenantParam : TenantParamList) {
                 CtsyTenant tenant = tenantParam.getTenant();

                 // The set removes duplicate orgs. For example, bills for orgs A, A and B send
                 // ["A", "B"].
                 Set<String> orgNumbers = tenantParam.getBills()
                         .stream()
                         .map(t -> t.getString("org.number"))
                         .collect(Collectors.toSet());
                 //组织和当前反结束初始化的组织范围一致
                 Map<String, Object> param = new HashMap<>(8);
                 param.put("orgs", orgNumbers);
                 // The string "0" is what the remote operation receives as the finish flag.
                 param.put("isFinish","0");
                 param.put("entity", billForm);
                 logger.info("FinisAntFinshInit param is " + param);
                 CtBotpHelper.doPostWebApi(tenant, ApiUrlEnum.FINISANTFINSHINIT.getValue(), param);
             }

        }


    }
}
