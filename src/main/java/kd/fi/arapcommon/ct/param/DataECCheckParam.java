/*
 * Parameter of the id-based cross-tenant consistency check: the local bill entity and the ids to
 * check, the tenant and account holding the copies to compare with, and the names of properties
 * the check should skip (empty unless a caller adds to it).
 */
package kd.fi.arapcommon.ct.param;

import java.util.ArrayList;
import java.util.List;

/**
 * 跨租户数据一致性校验参数
 */
public class DataECCheckParam {

    private String billEntity;
    private List<Long> billIds;
    private String tenantId;
    private Long accountId;
    // 不需要校验的属性
    private List<String> noNeedCheckPropList = new ArrayList<>(2);

    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    public List<Long> getBillIds() {
        return billIds;
    }

    public void setBillIds(List<Long> billIds) {
        this.billIds = billIds;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public List<String> getNoNeedCheckPropList() {
        return noNeedCheckPropList;
    }

    public void setNoNeedCheckPropList(List<String> noNeedCheckPropList) {
        this.noNeedCheckPropList = noNeedCheckPropList;
    }

    @Override
    public String toString() {
        return "DataECCheckParam{billEntity=" + billEntity + ", billIds=" + (billIds == null ? 0 : billIds.size())
                + ", tenantId=" + tenantId + ", accountId=" + accountId + ", noNeedCheckPropList=" + noNeedCheckPropList + "}";
    }
}
