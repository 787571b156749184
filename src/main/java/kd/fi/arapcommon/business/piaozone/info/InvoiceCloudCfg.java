/*
 * Serializable holder for the settings of an invoice service connection. It carries login identity
 * and a key, the applying organisation and currency ids, and several Boolean switches for kinds of
 * invoices. It only stores values through getters and setters. The one piece of logic is toString,
 * which hides the secret and leaves the key out.
 */
package kd.fi.arapcommon.business.piaozone.info;

import java.io.Serializable;

import kd.sdk.annotation.SdkDeprecated;

public class InvoiceCloudCfg implements Serializable {

    /**
     * Fixed explicitly so that Java serialization keeps matching saved or transmitted instances
     * after compatible changes to the fields.
     */
    private static final long serialVersionUID = -8283910321674365549L;

    public static final String SPLIT = "=";

    @SdkDeprecated
    public String getTaxRegnum() {
        return taxRegnum;
    }

    public void setTaxRegnum(String taxRegnum) {
        this.taxRegnum = taxRegnum;
    }

    @SdkDeprecated
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @SdkDeprecated
    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    public Boolean getReimedCi() {
        return reimedCi;
    }

    public void setReimedCi(Boolean reimedCi) {
        this.reimedCi = reimedCi;
    }

    public Boolean getNameNotMatchCi() {
        return nameNotMatchCi;
    }

    public void setNameNotMatchCi(Boolean nameNotMatchCi) {
        this.nameNotMatchCi = nameNotMatchCi;
    }

    public Boolean getTaxNumNotMatchCi() {
        return taxNumNotMatchCi;
    }

    public void setTaxNumNotMatchCi(Boolean taxNumNotMatchCi) {
        this.taxNumNotMatchCi = taxNumNotMatchCi;
    }

    public Boolean getCheckNotPassCi() {
        return checkNotPassCi;
    }

    public void setCheckNotPassCi(Boolean checkNotPassCi) {
        this.checkNotPassCi = checkNotPassCi;
    }

    public Boolean getBuyerNameLessEqual5Ci() {
        return buyerNameLessEqual5Ci;
    }

    public void setBuyerNameLessEqual5Ci(Boolean buyerNameLessEqual5Ci) {
        this.buyerNameLessEqual5Ci = buyerNameLessEqual5Ci;
    }

    @SdkDeprecated
    public String getFirmname() {
        return firmname;
    }

    public void setFirmname(String firmname) {
        this.firmname = firmname;
    }

    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    public long getInvoiceCurrencyId() {
        return invoiceCurrencyId;
    }

    public void setInvoiceCurrencyId(long invoiceCurrencyId) {
        this.invoiceCurrencyId = invoiceCurrencyId;
    }

    @Override
    public String toString() {
        // A non-null clientSecret prints as asterisks and a null one prints as null, so the output
        // shows only whether a secret exists. encryptKey is not printed at all.
        return "InvoiceCloudCfg{" +
                "taxRegnum='" + taxRegnum + '\'' +
                ", clientId='" + clientId + '\'' +
                ", clientSecret='" + (clientSecret == null ? null : "******") + '\'' +
                ", reimedCi=" + reimedCi +
                ", nameNotMatchCi=" + nameNotMatchCi +
                ", taxNumNotMatchCi=" + taxNumNotMatchCi +
                ", checkNotPassCi=" + checkNotPassCi +
                ", buyerNameLessEqual5Ci=" + buyerNameLessEqual5Ci +
                ", firmname='" + firmname + '\'' +
                ", invoiceOrgId=" + invoiceOrgId +
                ", invoiceCurrencyId=" + invoiceCurrencyId +
                '}';
    }

    private String taxRegnum; //税号
    private String clientId; //OPENAPI登录名称
    private String clientSecret; //OPENAPI登录密码
    private String encryptKey; //OPENAPI解密密钥

    /**
     * These switches are boxed Booleans, so each can be null as well as true or false. Unboxing
     * one that was never set throws NullPointerException.
     */
    private Boolean reimedCi; //是否报销票
    private Boolean nameNotMatchCi; //抬头不匹配票
    private Boolean taxNumNotMatchCi; //税号不匹配票
    private Boolean checkNotPassCi; //查验未通过票
    private Boolean buyerNameLessEqual5Ci; //抬头小于5不匹配票

    private String firmname; //企业名称
    private Long invoiceOrgId; //申请组织
    /**
     * This is a primitive long with an explicit 0, unlike the Long invoiceOrgId. An unset currency
     * therefore reads as 0, never null, and cannot be told apart from a currency id of 0 that was
     * set on purpose.
     */
    private long invoiceCurrencyId = 0L;
}
