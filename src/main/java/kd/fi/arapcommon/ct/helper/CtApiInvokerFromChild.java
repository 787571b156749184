/*
 * Child-tenant side: every entity goes into one TenantParam aimed at the group tenant, so invoke
 * posts all bills to the parent. The call is made only when the current tenant is not the group
 * tenant. Subclasses still build the request parameters.
 */
package kd.fi.arapcommon.ct.helper;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;
import kd.fi.arapcommon.ct.param.TenantParam;

/**
 * 从子组调用父租户的API
 *
 */
public abstract class CtApiInvokerFromChild extends CtApiInvoker {

    public CtApiInvokerFromChild(List<DynamicObject> entities, ApiUrlEnum apiUrl) {
        super(entities, apiUrl);
    }

    @Override
    public List<TenantParam> getTenantParamList() {
        TenantParam tenantParam = new TenantParam();
        tenantParam.setTenant(CtBotpHelper.getCtGroupsyTenant());
        tenantParam.setBills(entities);
        return Lists.newArrayList(tenantParam);
    }

    @Override
    protected boolean judgeInvoke() {
        return !CtBotpHelper.isGroupTenant();
    }
}
