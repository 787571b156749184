/*
 * One invoice of a create request: its serial number and the amount of it that the bill uses, as
 * text.
 */
package kd.fi.arapcommon.business.piaozone.info.billcreate;

public class XHBillCreateInvoiceDataInfo {

    private String serialNo;
    private String billAmount;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getBillAmount() {
        return billAmount;
    }

    public void setBillAmount(String billAmount) {
        this.billAmount = billAmount;
    }
}
