/*
 * One write-off record: a finance entry written off against a source estimated entry, with the
 * quantity, the estimate's amount without tax and with tax that it reverses, and the finance
 * entry's amount without tax (finAmt) that it books against them. The same object also carries
 * what is still open on one entry while a match runs (qty, amt, taxAmt of that entry).
 */
package kd.fi.arapcommon.service.buswoff;

import java.math.BigDecimal;

public class BusWoffRecordVO {
    private Long finId;
    private Long finEntryId;
    private Long srcBusId;
    private Long srcBusEntryId;
    private BigDecimal qty = BigDecimal.ZERO;
    private BigDecimal amt = BigDecimal.ZERO;
    private BigDecimal taxAmt = BigDecimal.ZERO;
    private BigDecimal finAmt = BigDecimal.ZERO;

    public BusWoffRecordVO() {
    }

    public BusWoffRecordVO(BigDecimal qty, BigDecimal amt, BigDecimal taxAmt) {
        this.qty = qty;
        this.amt = amt;
        this.taxAmt = taxAmt;
    }

    public Long getFinId() {
        return finId;
    }

    public void setFinId(Long finId) {
        this.finId = finId;
    }

    public Long getFinEntryId() {
        return finEntryId;
    }

    public void setFinEntryId(Long finEntryId) {
        this.finEntryId = finEntryId;
    }

    public Long getSrcBusId() {
        return srcBusId;
    }

    public void setSrcBusId(Long srcBusId) {
        this.srcBusId = srcBusId;
    }

    public Long getSrcBusEntryId() {
        return srcBusEntryId;
    }

    public void setSrcBusEntryId(Long srcBusEntryId) {
        this.srcBusEntryId = srcBusEntryId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    public BigDecimal getTaxAmt() {
        return taxAmt;
    }

    public void setTaxAmt(BigDecimal taxAmt) {
        this.taxAmt = taxAmt;
    }

    public BigDecimal getFinAmt() {
        return finAmt;
    }

    public void setFinAmt(BigDecimal finAmt) {
        this.finAmt = finAmt;
    }

    /** The same record with every quantity and amount negated: what undoes it. */
    public BusWoffRecordVO negate() {
        BusWoffRecordVO vo = new BusWoffRecordVO(qty.negate(), amt.negate(), taxAmt.negate());
        vo.finId = finId;
        vo.finEntryId = finEntryId;
        vo.srcBusId = srcBusId;
        vo.srcBusEntryId = srcBusEntryId;
        vo.finAmt = finAmt.negate();
        return vo;
    }
}
