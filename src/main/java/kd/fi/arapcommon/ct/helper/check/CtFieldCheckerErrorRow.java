/*
 * Plain holder for one mismatched entry, filled by CtBillFieldChecker.checkFields with identifiers
 * from the current tenant's query row and the text from getErrorMessage; the checker sorts its
 * list of these by billno, then entrySeq.
 */
package kd.fi.arapcommon.ct.helper.check;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 检查出错的数据行
 *
 */
public class CtFieldCheckerErrorRow {
    private String billno;
    /**
     * Display names of the unequal fields joined by a slash; never empty on a row built by
     * checkFields.
     */
    private String errorFieldNames;
    private Long currentTenantBillId;
    private Long currentTenantEntryId;
    /**
     * Read from the entry_seq alias; being primitive, an unset row holds 0.
     */
    private int entrySeq;
    private String errorMessage;
    /**
     * The full queried row, including the aliased checked amounts.
     */
    private DynamicObject currentTenantBillRow;

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public Long getCurrentTenantBillId() {
        return currentTenantBillId;
    }

    public void setCurrentTenantBillId(Long currentTenantBillId) {
        this.currentTenantBillId = currentTenantBillId;
    }

    public Long getCurrentTenantEntryId() {
        return currentTenantEntryId;
    }

    public void setCurrentTenantEntryId(Long currentTenantEntryId) {
        this.currentTenantEntryId = currentTenantEntryId;
    }

    public int getEntrySeq() {
        return entrySeq;
    }

    public void setEntrySeq(int entrySeq) {
        this.entrySeq = entrySeq;
    }

    public String getErrorFieldNames() {
        return errorFieldNames;
    }

    public void setErrorFieldNames(String errorFieldNames) {
        this.errorFieldNames = errorFieldNames;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public DynamicObject getCurrentTenantBillRow() {
        return currentTenantBillRow;
    }

    public void setCurrentTenantBillRow(DynamicObject currentTenantBillRow) {
        this.currentTenantBillRow = currentTenantBillRow;
    }
}
