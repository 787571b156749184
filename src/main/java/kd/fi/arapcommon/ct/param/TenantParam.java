/*
 * Pairs one target tenant with the org ids and settle records routed to it. The sync service
 * iterates a list of these and posts each record in a group to that group's tenant. toString logs
 * tenant identifiers and the record count, counting a null bill list as 0. It reads tenant
 * directly, so tenant must be set before toString is called.
 */
package kd.fi.arapcommon.ct.param;

import java.util.List;
import java.util.Set;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;

public class TenantParam {

    private CtsyTenant tenant;
    private Set<Long> orgIds;
    private List<DynamicObject> bills;

    public CtsyTenant getTenant() {
        return tenant;
    }

    public void setTenant(CtsyTenant tenant) {
        this.tenant = tenant;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public List<DynamicObject> getBills() {
        return bills;
    }

    public void setBills(List<DynamicObject> bills) {
        this.bills = bills;
    }

    @Override
    public String toString() {
        return "TenantParam{" +
                "TenantId=" + tenant.getTenantId() +
                ",AccountId=" + tenant.getAccountId() +
                ",TenantType=" + tenant.getTenantType() +
                ",billSize=" + (bills == null ? 0 : bills.size()) +
                '}';
    }
}
