/*
 * One shipment entry and revenue-confirmation entry pair of the performance-cost split: the
 * verified base quantity summed over the pair's verification records (zero until the first is
 * added), the shipment entry's base quantity and its fee-share total.
 */
package kd.fi.arapcommon.vo.expenses;

import java.math.BigDecimal;

public class ExpenseVO {

    private Long saloutEntryId;
    private Long revcfmEntryId;
    private BigDecimal verifyBaseQty = BigDecimal.ZERO;
    private BigDecimal billBaseQty;
    private BigDecimal shareAmtLocalSum;

    public Long getSaloutEntryId() {
        return saloutEntryId;
    }

    public void setSaloutEntryId(Long saloutEntryId) {
        this.saloutEntryId = saloutEntryId;
    }

    public Long getRevcfmEntryId() {
        return revcfmEntryId;
    }

    public void setRevcfmEntryId(Long revcfmEntryId) {
        this.revcfmEntryId = revcfmEntryId;
    }

    public BigDecimal getVerifyBaseQty() {
        return verifyBaseQty;
    }

    public void setVerifyBaseQty(BigDecimal verifyBaseQty) {
        this.verifyBaseQty = verifyBaseQty;
    }

    public BigDecimal getBillBaseQty() {
        return billBaseQty;
    }

    public void setBillBaseQty(BigDecimal billBaseQty) {
        this.billBaseQty = billBaseQty;
    }

    public BigDecimal getShareAmtLocalSum() {
        return shareAmtLocalSum;
    }

    public void setShareAmtLocalSum(BigDecimal shareAmtLocalSum) {
        this.shareAmtLocalSum = shareAmtLocalSum;
    }

    @Override
    public String toString() {
        return "ExpenseVO{saloutEntryId=" + saloutEntryId + ", revcfmEntryId=" + revcfmEntryId + ", verifyBaseQty=" + verifyBaseQty
            + ", billBaseQty=" + billBaseQty + ", shareAmtLocalSum=" + shareAmtLocalSum + "}";
    }
}
