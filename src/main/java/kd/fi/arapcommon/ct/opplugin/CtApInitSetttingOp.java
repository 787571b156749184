/*
 * Before the transaction of the single selected initial-setting record, sends that record's
 * settings to every tenant that owns one of its orgs. It does nothing unless the tenant is
 * cross-tenant and group-level and the gray license check passes. The org ids are read from the
 * "orgs" multi-value field and mapped to tenants. Each tenant gets one ArApInitVoParam per
 * matching org: the org's own number plus the record's shared currency, period type, rate table,
 * start period and settle model. Each tenant's list is serialized and posted to APINITSETTING.
 */
package kd.fi.arapcommon.ct.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.helper.CtHelper;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;
import kd.fi.arapcommon.ct.param.ArApInitVoParam;
import kd.fi.arapcommon.ct.param.TenantParam;

public class CtApInitSetttingOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // settlemodel is added to the loaded fields because addInitParam reads it.
        e.getFieldKeys().add("settlemodel");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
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

        // Anything other than exactly one record is rejected. For example, selecting two records
        // throws the localized message.
        if (inits == null || (inits != null && inits.length != 1)) {
           throw new KDBizException(ResManager.loadKDString("“初始设置”只允许选择一条数据。", "CtArInitSetttingOp_0", "fi-arapcommon", new Object[0]));
        }
        DynamicObject initInfo = inits[0];
        DynamicObjectCollection orgs =  initInfo.getDynamicObjectCollection("orgs");
        List<Long> orgList = new ArrayList<>(10);
        for (DynamicObject orgBase : orgs) {
            // Each row of the multi-value field holds the org reference in fbasedataid.
            Long orgId = orgBase.getLong("fbasedataid.id");
            orgList.add(orgId);
        }

        Map<String, TenantParam> tenantMapByorg = CtBotpHelper.getCtsyTenantByOrg(orgList);
        //租户 -> 初始设置参数
        Map<String, List<ArApInitVoParam>> tenantRequestBoday = new HashMap<>(8);
        for (DynamicObject orgBase : orgs) {
            Long orgId = orgBase.getLong("fbasedataid.id");
            DynamicObject org = orgBase.getDynamicObject("fbasedataid");
            // Every tenant is scanned for every org, so an org whose id is in two tenants' org
            // sets adds a parameter to both lists.
            for (Map.Entry<String, TenantParam> entry : tenantMapByorg.entrySet()) {
                TenantParam param = entry.getValue();
                Set<Long> orgIdSet = param.getOrgIds();
                if (orgIdSet.contains(orgId)) {
                    // A missing list is created. Both branches append, and the put stores a newly
                    // created list.
                    List<ArApInitVoParam> ArApInitVoParamList = tenantRequestBoday.get(entry.getKey());
                    if (ArApInitVoParamList == null) {
                        ArApInitVoParamList = new ArrayList<>(10);
                        addInitParam(ArApInitVoParamList, org,initInfo);
                    } else {
                        addInitParam(ArApInitVoParamList, org,initInfo);
                    }
                    tenantRequestBoday.put(entry.getKey(), ArApInitVoParamList);
                }
            }
        }
        // A missing main tenant ends the method after the lists are built, without posting and
        // without an error.
        CtsyTenant mainTenant = CtBotpHelper.getCtGroupsyTenant();
         if (mainTenant == null) {
         	return;
         }
        for (Map.Entry<String, List<ArApInitVoParam>> entry : tenantRequestBoday.entrySet()) {
            String tenantKey = entry.getKey();
            // The request map uses the same tenant keys as tenantMapByorg, so this lookup finds
            // the tenant.
            CtsyTenant tenant = tenantMapByorg.get(tenantKey).getTenant();
            Map<String, Object> param = new HashMap<>();
            param.put("params", entry.getValue());
            // The body goes to JSON and back into a Map, so the web API gets JSON-derived maps
            // instead of ArApInitVoParam objects.
            String body = SerializationUtils.toJsonString(param);
            CtBotpHelper.doPostWebApi(tenant, ApiUrlEnum.APINITSETTING.getValue(), SerializationUtils.fromJsonString(body,Map.class));
        }

    }
    /**
     * Only the org number changes between parameters. All other values come from the one
     * initial-setting record.
     */
    private void addInitParam(List<ArApInitVoParam> params, DynamicObject orgBase,DynamicObject initInfo) {
        ArApInitVoParam initParam = new ArApInitVoParam();
        initParam.setOrgNumber(orgBase.getString("number"));
        initParam.setCurrencyNumber(initInfo.getString("standardcurrency.number"));
        initParam.setPeriodtypeNumber(initInfo.getString("periodtype.number"));
        initParam.setExratetableNumber(initInfo.getString("exratetable.number"));
        initParam.setStartPeriodNumber(initInfo.getString("startperiod.number"));
        initParam.setSettleModel(initInfo.getString("settlemodel"));
        params.add(initParam);
    }

}
