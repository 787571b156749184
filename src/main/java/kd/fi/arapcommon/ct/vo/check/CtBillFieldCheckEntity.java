/*
 * Request of the cross-tenant bill field check: the entity and its entry field, the entry fields
 * the other tenant must return (requiredFields), and the bills or entry rows to look up. A field
 * checker fills it and posts it as JSON text; CtBillFieldCheckApiController reads it back and
 * filters by billIds and entryIds when they are not empty.
 */
package kd.fi.arapcommon.ct.vo.check;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 跨租户单据字段校验参数
 */
public class CtBillFieldCheckEntity implements Serializable {

    private String entity;
    private String entryFieldName;
    private Set<String> requiredFields;
    private List<Long> billIds;
    private List<Long> entryIds;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getEntryFieldName() {
        return entryFieldName;
    }

    public void setEntryFieldName(String entryFieldName) {
        this.entryFieldName = entryFieldName;
    }

    public Set<String> getRequiredFields() {
        return requiredFields;
    }

    /** Kept as a copy of its own, so that a checker can add fields to the request only. */
    public void setRequiredFields(Set<String> requiredFields) {
        this.requiredFields = requiredFields == null ? null : new LinkedHashSet<>(requiredFields);
    }

    public List<Long> getBillIds() {
        return billIds;
    }

    public void setBillIds(List<Long> billIds) {
        this.billIds = billIds;
    }

    public List<Long> getEntryIds() {
        return entryIds;
    }

    public void setEntryIds(List<Long> entryIds) {
        this.entryIds = entryIds;
    }
}
