/* Stand-in for the ERP platform: the invoice app's callback data for an issued invoice: its code, number and the
 * receivable bills it was issued for. */
package kd.imc.bdm.common.dto;

import java.util.List;

public class FiBotpCallBackVo {
    private String invoiceCode;
    private String invoiceNo;
    private List<FiBotpCallBackArBillVo> ars;

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public List<FiBotpCallBackArBillVo> getArs() {
        return ars;
    }

    public void setArs(List<FiBotpCallBackArBillVo> ars) {
        this.ars = ars;
    }
}
