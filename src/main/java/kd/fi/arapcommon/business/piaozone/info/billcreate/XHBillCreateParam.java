/*
 * The create request sent to the invoice cloud for one bill (FpzsService billCreate): the bill's
 * id, number, type and status in the cloud's codes, its creator and create time, org, currency
 * and due date, the invoices it uses, its attachments and, when the bill has an image number, the
 * cover. XHBillCreateParamHelper fills it; it is sent as the JSON map of its properties.
 */
package kd.fi.arapcommon.business.piaozone.info.billcreate;

import java.util.List;

/**
 * Plain holder with no checks or conversions: each setter stores its argument as given, so nulls,
 * empty lists and unformatted text reach the request unchanged, and because the request is sent as
 * the map of its properties, renaming a getter and setter pair changes the key the cloud receives.
 */
public class XHBillCreateParam {

    /**
     * The bill id is held as text, so the caller turns the numeric id into a string before setting
     * it.
     */
    private String billId;
    private String billNo;
    /**
     * Keep the property names bussinSysCode and bussinSysBillStatus spelled as they are, since
     * they become the keys sent.
     */
    private String bussinSysCode;
    private String billType;
    private String bussinSysBillStatus;
    private String userId;
    private String userName;
    /**
     * createTime and dueDate are plain strings; nothing here formats dates, so whatever text is
     * set is the text sent.
     */
    private String createTime;
    private String orgNumber;
    private String currencyId;
    private String dueDate;
    /**
     * The list reference is stored and returned as is, with no copy, so adding to the list after
     * setInvoiceData or through getInvoiceData changes this request's invoices.
     */
    private List<XHBillCreateInvoiceDataInfo> invoiceData;
    /**
     * Shared by reference in the same way as invoiceData; a null list and an empty list both pass
     * through unchanged.
     */
    private List<XHBillCreateAttachDataInfo> attachData;
    /**
     * Stays null unless a caller sets it; this class gives it no default.
     */
    private String updateAttachRelation;
    /**
     * Stays null until setCoverData is called, and the request carries whatever was last set.
     */
    private XHBillCreateCoverDataInfo coverData;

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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public List<XHBillCreateInvoiceDataInfo> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(List<XHBillCreateInvoiceDataInfo> invoiceData) {
        this.invoiceData = invoiceData;
    }

    public List<XHBillCreateAttachDataInfo> getAttachData() {
        return attachData;
    }

    public void setAttachData(List<XHBillCreateAttachDataInfo> attachData) {
        this.attachData = attachData;
    }

    public String getUpdateAttachRelation() {
        return updateAttachRelation;
    }

    public void setUpdateAttachRelation(String updateAttachRelation) {
        this.updateAttachRelation = updateAttachRelation;
    }

    public XHBillCreateCoverDataInfo getCoverData() {
        return coverData;
    }

    public void setCoverData(XHBillCreateCoverDataInfo coverData) {
        this.coverData = coverData;
    }
}
