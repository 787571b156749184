/*
 * The status-update request sent to the invoice cloud for one bill (FpzsService statusUpdate):
 * the bill's id, number, type, the business system code and the bill status in the cloud's codes.
 */
package kd.fi.arapcommon.business.piaozone.info.statusupdate;

public class XHStatusUpdateParam {

    private String billId;
    private String billNo;
    private String bussinSysCode;
    private String billType;
    private String bussinSysBillStatus;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBussinSysCode() {
        return bussinSysCode;
    }

    public void setBussinSysCode(String bussinSysCode) {
        this.bussinSysCode = bussinSysCode;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBussinSysBillStatus() {
        return bussinSysBillStatus;
    }

    public void setBussinSysBillStatus(String bussinSysBillStatus) {
        this.bussinSysBillStatus = bussinSysBillStatus;
    }
}
