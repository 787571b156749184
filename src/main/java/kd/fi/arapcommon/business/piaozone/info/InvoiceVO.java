/*
 * Serializable bean for one invoice header. It holds identity and dates, seller and buyer details,
 * several amount and tax fields, check and authentication status, file links and transport-ticket
 * fees. It also carries a list of InvoiceItemVO lines and a free-form extension map. Apart from
 * the two deduction getters, it only stores and returns what it is given: no total is computed
 * from the lines and no field is validated. Lists, maps and Dates are kept by reference, so a
 * caller that changes them after setting them changes this invoice.
 */
package kd.fi.arapcommon.business.piaozone.info;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @desc 发票主体
 */

public class InvoiceVO implements Serializable {

    /**
     * Fixed so Java serialization of invoices stays compatible when compatible fields are added.
     */
    private static final long serialVersionUID = -106590976924906549L;

    @SdkDeprecated
    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getProxyMark() {
        return proxyMark;
    }

    public void setProxyMark(String proxyMark) {
        this.proxyMark = proxyMark;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    @SdkDeprecated
    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * This is a boxed Integer, so null means the flag was never supplied. Assigning it to an int
     * in that case throws NullPointerException.
     */
    public Integer getAuthenticateFlag() {
        return authenticateFlag;
    }

    public void setAuthenticateFlag(Integer authenticateFlag) {
        this.authenticateFlag = authenticateFlag;
    }

    @SdkDeprecated
    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    @SdkDeprecated
    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    @SdkDeprecated
    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    @SdkDeprecated
    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    @SdkDeprecated
    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    @SdkDeprecated
    public String getBuyerAddressPhone() {
        return buyerAddressPhone;
    }

    public void setBuyerAddressPhone(String buyerAddressPhone) {
        this.buyerAddressPhone = buyerAddressPhone;
    }

    @SdkDeprecated
    public String getSalerAccount() {
        return salerAccount;
    }

    public void setSalerAccount(String salerAccount) {
        this.salerAccount = salerAccount;
    }

    @SdkDeprecated
    public String getOriginalGraphUrl() {
        return originalGraphUrl;
    }

    public void setOriginalGraphUrl(String originalGraphUrl) {
        this.originalGraphUrl = originalGraphUrl;
    }

    @SdkDeprecated
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    @SdkDeprecated
    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getValidateMessage() {
        return validateMessage;
    }

    public void setValidateMessage(String validateMessage) {
        this.validateMessage = validateMessage;
    }

    @SdkDeprecated
    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    @SdkDeprecated
    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }

    @SdkDeprecated
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    @SdkDeprecated
    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    @SdkDeprecated
    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    @SdkDeprecated
    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    /**
     * Same as authenticateFlag: boxed, and null until set.
     */
    public Integer getCheckFlag() {
        return checkFlag;
    }

    public void setCheckFlag(Integer checkFlag) {
        this.checkFlag = checkFlag;
    }

    @SdkDeprecated
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    @SdkDeprecated
    public String getSalerAddressPhone() {
        return salerAddressPhone;
    }

    public void setSalerAddressPhone(String salerAddressPhone) {
        this.salerAddressPhone = salerAddressPhone;
    }

    /**
     * The check and authentication times are kept as text, while invoiceDate, dueDate and
     * invalidDate are Date objects. Nothing here parses these strings or checks their format.
     */
    public String getCheckTime() {
        return checkTime;
    }

    public void setCheckTime(String checkTime) {
        this.checkTime = checkTime;
    }

    @SdkDeprecated
    public String getBuyerAccount() {
        return buyerAccount;
    }

    public void setBuyerAccount(String buyerAccount) {
        this.buyerAccount = buyerAccount;
    }

    public String getAuthenticateTime() {
        return authenticateTime;
    }

    public void setAuthenticateTime(String authenticateTime) {
        this.authenticateTime = authenticateTime;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    public void setSnapshotUrl(String snapshotUrl) {
        this.snapshotUrl = snapshotUrl;
    }

    @SdkDeprecated
    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getTotalAmountCn() {
        return totalAmountCn;
    }

    public void setTotalAmountCn(String totalAmountCn) {
        this.totalAmountCn = totalAmountCn;
    }

    @SdkDeprecated
    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getExpenseStatus() {
        return expenseStatus;
    }

    public void setExpenseStatus(String expenseStatus) {
        this.expenseStatus = expenseStatus;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    /**
     * Returns the stored list itself, not a copy. It is null until setItems is called, so callers
     * must check before iterating. Adding or removing entries through it changes this invoice.
     */
    @SdkDeprecated
    public List<InvoiceItemVO> getItems() {
        return items;
    }

    /**
     * Keeps the caller's list as is; no copy is made and null is accepted.
     */
    public void setItems(List<InvoiceItemVO> items) {
        this.items = items;
    }

    public BigDecimal getFuelSurcharge() {
        return fuelSurcharge;
    }

    public void setFuelSurcharge(BigDecimal fuelSurcharge) {
        this.fuelSurcharge = fuelSurcharge;
    }

    public BigDecimal getOtherTotalTaxAmount() {
        return otherTotalTaxAmount;
    }

    public void setOtherTotalTaxAmount(BigDecimal otherTotalTaxAmount) {
        this.otherTotalTaxAmount = otherTotalTaxAmount;
    }

    public BigDecimal getInsurancePremium() {
        return insurancePremium;
    }

    public void setInsurancePremium(BigDecimal insurancePremium) {
        this.insurancePremium = insurancePremium;
    }

    public String getFillingUnit() {
        return fillingUnit;
    }

    public void setFillingUnit(String fillingUnit) {
        this.fillingUnit = fillingUnit;
    }

    public String getTrip() {
        return trip;
    }

    public void setTrip(String trip) {
        this.trip = trip;
    }

    public String getTaxPaidProofNo() {
        return taxPaidProofNo;
    }

    public void setTaxPaidProofNo(String taxPaidProofNo) {
        this.taxPaidProofNo = taxPaidProofNo;
    }

    @SdkDeprecated
    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * Prefers deductionFlag and falls back to canBeDeduction only when ObjectUtils.isEmpty reports
     * deductionFlag as empty. Example: deductionFlag null and canBeDeduction "1" gives "1". After
     * setDeductionFlag("0") it gives "0", whatever canBeDeduction holds.
     */
    @SdkDeprecated
    public String getCanBeDeduction() {
        return ObjectUtils.isEmpty(deductionFlag)? canBeDeduction: deductionFlag;
    }

    /**
     * While deductionFlag is non-empty, a value set here cannot be seen through either getter.
     */
    public void setCanBeDeduction(String canBeDeduction) {
        this.canBeDeduction = canBeDeduction;
    }

    /**
     * The entry amount is held as a String, unlike the BigDecimal amounts. Nothing converts
     * between the two.
     */
    public String getEntryAmount() {
        return entryAmount;
    }

    public void setEntryAmount(String entryAmount) {
        this.entryAmount = entryAmount;
    }

    public String getOutputReason() {
        return outputReason;
    }

    public void setOutputReason(String outputReason) {
        this.outputReason = outputReason;
    }

    public String getXbrlUrl() {
        return xbrlUrl;
    }

    public void setXbrlUrl(String xbrlUrl) {
        this.xbrlUrl = xbrlUrl;
    }

    /**
     * Uses the same fallback as getCanBeDeduction, so the two getters always return the same
     * value. The raw deductionFlag cannot be read apart from canBeDeduction.
     */
    @SdkDeprecated
    public String getDeductionFlag() {
        return ObjectUtils.isEmpty(deductionFlag)? canBeDeduction: deductionFlag;
    }

    /**
     * A non-empty value set here overrides canBeDeduction in both getters.
     */
    public void setDeductionFlag(String deductionFlag) {
        this.deductionFlag = deductionFlag;
    }

    @SdkDeprecated
    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * The Date is stored and returned as the same object, so changing it outside this class
     * changes the due date held here.
     */
    @SdkDeprecated
    public Date getDueDate()
    {
        return dueDate;
    }

    public void setDueDate(Date dueDate)
    {
        this.dueDate = dueDate;
    }

    private String invoiceType; // 发票类型
    private String serialNo; // 流水号
    private String invoiceCode; // 发票代码
    private String invoiceNo; // 发票号码
    private Date invoiceDate; // 开票日期
    private String checkCode; // 校验码
    /**
     * Boxed Long, so null means no currency was supplied. This differs from InvoiceCloudCfg, where
     * the currency id defaults to 0.
     */
    private Long currencyId;
    private Date dueDate;//到期日
    private String salerName; // 销方名称
    private String salerTaxNo; // 销方税号
    private String salerAddressPhone; // 销方地址电话
    private String salerAccount; // 销方开户行及账号
    private String buyerName; // 购方名称
    private String buyerTaxNo; // 购方税号
    private String buyerAddressPhone; // 购方地址电话
    private String buyerAccount; // 购方开户行及账号

    /**
     * The amount fields through totalAmount are set one by one. Nothing here checks that
     * invoiceAmount plus taxAmount matches a total, and totalTaxAmount and totalAmount do not read
     * from each other.
     */
    private BigDecimal invoiceAmount; // 金额（不含税）
    private BigDecimal invoiceMoney; // 金额（含税）
    private BigDecimal taxAmount; // 税额
    private BigDecimal totalTaxAmount; // 价税合计
    private BigDecimal totalAmount; // 价税合计
    private String remark; // 备注
    private String drawer; // 开票人
    private String reviewer; // 复核人
    private String payee; // 收款人
    private String invoiceStatus; // 发票状态
    private String expenseStatus; // 报销状态
    private String checkStatus; // 查验状态
    private String downloadUrl; // PDF/OFD下载地址
    private String snapshotUrl; // 原始票图URL
    private Date invalidDate; // 发票作废/红冲时间
    private String type; // 发票子类型
    private String originalInvoiceCode; // 原发票代码
    private String originalInvoiceNo; // 原发票号码
    private Integer authenticateFlag; // 是否自动认证成功
    private String authenticateTime; // 发票自动认证成功时间
    private String proxyMark; // 代开标识
    private String originalGraphUrl; // 原始票图片url
    /**
     * amount is set apart from invoiceAmount, invoiceMoney and totalAmount; no getter derives it
     * from them.
     */
    private BigDecimal amount; // 金额
    private String validateMessage; // 验证消息
    private Integer checkFlag; // 是否已进行正式查验
    private String checkTime; // 查验时间

    // 电⼦票相关字段
    private String totalAmountCn; // 价税合计大写
    private String passengerName; // 乘客姓名


    /**
     * The ticket fees from here on are stored values only; none of them is added into totalAmount
     * or totalTaxAmount.
     */
    private BigDecimal airportConstructionFee;//民航发展基金

    private BigDecimal fuelSurcharge;// 燃油附加费
    private BigDecimal otherTotalTaxAmount;// 其他金额
    private BigDecimal insurancePremium;// 保险费
    private String fillingUnit;// 填开单位
    private String trip;// 行程
    /** 完税凭证号 */
    private String taxPaidProofNo;

    /**
     * A header-level rate, held apart from each InvoiceItemVO's own taxRate. Neither is filled in
     * from the other.
     */
    private BigDecimal taxRate; //tax rate
    /**
     * Starts as an explicit null, not an empty list, so an invoice without lines reports null from
     * getItems.
     */
    private List<InvoiceItemVO> items = null;
    private String canBeDeduction;// 是否可以抵扣

    /** 发票抵扣状态 */
    private String deductionFlag;

    private String entryAmount;// 入账金额

    private String outputReason;// 输出理由

    /**
     * Has its own accessors, separate from expenseStatus. getExpenseStatus and getExpendStatus
     * never read each other's field.
     */
    private String expendStatus;// 报销状态
    public String getExpendStatus() {
        return expendStatus;
    }
    public void setExpendStatus(String expendStatus) {
        this.expendStatus = expendStatus;
    }
    @SdkDeprecated
    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }
    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }
    @SdkDeprecated
    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }
    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }
    @SdkDeprecated
    public BigDecimal getInvoiceMoney() {
        return invoiceMoney;
    }
    public void setInvoiceMoney(BigDecimal invoiceMoney) {
        this.invoiceMoney = invoiceMoney;
    }
    public Date getInvalidDate() {
        return invalidDate;
    }
    public void setInvalidDate(Date invalidDate) {
        this.invalidDate = invalidDate;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }
    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }
    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }
    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    /** 提票人姓名 */
    private String getOffice;

    /**
     * Bean-style accessor for the field named getOffice, hence the doubled prefix. JavaBeans
     * introspection therefore sees a property named getOffice.
     */
    public String getGetOffice() {
        return getOffice;
    }
    public void setGetOffice(String getOffice) {
        this.getOffice = getOffice;
    }

    /** 提票人所在部门 */
    private String deptName;

    public String getDeptName() {
        return deptName;
    }
    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    /** 科目 */
    private String subject;

    public String getSubject() {
        return subject;
    }
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /** 购方企业名称 */
    private String payerpartyname;

    /**
     * The field name is all lower case, so the bean property is payerpartyname exactly as written.
     */
    public String getPayerpartyname() {
        return payerpartyname;
    }
    public void setPayerpartyname(String payerpartyname) {
        this.payerpartyname = payerpartyname;
    }

    /** 发票扩属性 */
    private Map<String, Object> extFields;

    /**
     * Returns the stored map itself, which is null until set. Values are untyped Objects, so
     * readers must cast them and handle missing keys.
     */
    @SdkDeprecated
    public Map<String, Object> getExtFields() {
        return extFields;
    }
    public void setExtFields(Map<String, Object> extFields) {
        this.extFields = extFields;
    }

    /**
     * Stores the fee as given. It is declared apart from its getter, but the two read and write
     * the same field.
     */
    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    /**
     * 电子发票原始文件链接，XBRL格式
     */
    private String xbrlUrl;
}
