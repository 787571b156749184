/*
 * Group-tenant side: it keeps only bills whose billsrctype marks them as synced from another
 * tenant. These bills are grouped into target tenants by the organization in orgField. It runs
 * only when the current tenant is the group tenant, and subclasses build the request parameters.
 */
package kd.fi.arapcommon.ct.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;
import kd.fi.arapcommon.ct.param.TenantParam;

/**
 * 从父租户调用子组的API
 *
 */
public abstract class CtApiInvokerFromGroup extends CtApiInvoker {

    /**
     * 用于从单据上取组织
     */
    private final String orgField;

    public CtApiInvokerFromGroup(List<DynamicObject> entities, ApiUrlEnum apiUrl, String orgField) {
        super(entities, apiUrl);
        this.orgField = orgField;
    }

    @Override
    public List<TenantParam> getTenantParamList() {
        // 从跨租户发布过来的单据才分配处理的租户业务组织数据源
        List<DynamicObject> ctSyncbills = entities.stream().filter(CtHelper.IS_SOURCE_FROM_CROSS_TENANT).collect(Collectors.toList());
        // Bills not synced from another tenant are filtered out first, so they never reach any
        // child tenant.
        List<TenantParam> tenantParamList = CtBotpHelper.getCtsyTenantByBills(ctSyncbills, orgField);
        return tenantParamList;
    }

    @Override
    protected boolean judgeInvoke() {
        return CtBotpHelper.isGroupTenant();
    }
}
