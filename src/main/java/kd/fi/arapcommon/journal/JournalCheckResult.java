/*
 * Holds one result of comparing a bill with a journal: the ids of both, the bill type and number,
 * an error type with supplement text, their dates and amounts side by side, and the auxiliary
 * accounting object's type, number and name. Callers set the values and read them back; nothing is
 * checked or derived here.
 */
package kd.fi.arapcommon.journal;

import java.math.BigDecimal;

public class JournalCheckResult {
    private String billType;
    private String billNo;
    private String errorType;
    private String supplement;
    /**
     * Both dates are held as strings, so their format is whatever the caller stored; nothing here
     * parses or compares them.
     */
    private String billDate;
    private String journalBizDate;
    /**
     * Amounts stay null until set, so code comparing billAmt with journalAmt must cope with a side
     * that is missing.
     */
    private BigDecimal billAmt;
    private BigDecimal journalAmt;
    private String asstactType;
    private String asstactNumber;
    private String asstactName;

    /**
     * These are primitive longs, unlike the other fields, so an id that was never set reads as 0
     * rather than null.
     */
    private long billId;
    private long journalId;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public long getJournalId() {
        return journalId;
    }

    public void setJournalId(long journalId) {
        this.journalId = journalId;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getSupplement() {
        return supplement;
    }

    public void setSupplement(String supplement) {
        this.supplement = supplement;
    }

    public String getBillDate() {
        return billDate;
    }

    public void setBillDate(String billDate) {
        this.billDate = billDate;
    }

    public String getJournalBizDate() {
        return journalBizDate;
    }

    public void setJournalBizDate(String journalBizDate) {
        this.journalBizDate = journalBizDate;
    }

    public BigDecimal getBillAmt() {
        return billAmt;
    }

    public void setBillAmt(BigDecimal billAmt) {
        this.billAmt = billAmt;
    }

    public BigDecimal getJournalAmt() {
        return journalAmt;
    }

    public void setJournalAmt(BigDecimal journalAmt) {
        this.journalAmt = journalAmt;
    }

    public String getAsstactType() {
        return asstactType;
    }

    public void setAsstactType(String asstactType) {
        this.asstactType = asstactType;
    }

    public String getAsstactNumber() {
        return asstactNumber;
    }

    public void setAsstactNumber(String asstactNumber) {
        this.asstactNumber = asstactNumber;
    }

    public String getAsstactName() {
        return asstactName;
    }

    public void setAsstactName(String asstactName) {
        this.asstactName = asstactName;
    }

}
