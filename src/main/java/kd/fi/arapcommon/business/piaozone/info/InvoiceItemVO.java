/*
 * Serializable value object for one line of an invoice. It holds the item's code and name,
 * specification and unit, quantity, unit and net price, tax rate and tax amount, line amount and
 * discount details. It is a plain bean with no derived values: nothing here computes one amount
 * from another or checks that they agree. An InvoiceVO holds a list of these as its lines.
 */
package kd.fi.arapcommon.business.piaozone.info;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.sdk.annotation.SdkDeprecated;

public class InvoiceItemVO implements Serializable {

    /**
     * Fixed so Java serialization stays compatible across field changes that don't break the
     * format.
     */
    private static final long serialVersionUID = 5202465323603586224L;

    @SdkDeprecated
    public BigDecimal getDiscountAmt() {
        return discountAmt;
    }

    @SdkDeprecated
    public void setDiscountAmt(BigDecimal discountAmt) {
        this.discountAmt = discountAmt;
    }

    @SdkDeprecated
    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    @SdkDeprecated
    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    @SdkDeprecated
    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    @SdkDeprecated
    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @SdkDeprecated
    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    @SdkDeprecated
    public BigDecimal getDetailAmount() {
        return detailAmount;
    }

    @SdkDeprecated
    public void setDetailAmount(BigDecimal detailAmount) {
        this.detailAmount = detailAmount;
    }

    @SdkDeprecated
    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    @SdkDeprecated
    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    @SdkDeprecated
    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    @SdkDeprecated
    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    @SdkDeprecated
    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    @SdkDeprecated
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public BigDecimal getNetPrice() {
        return netPrice;
    }

    public void setNetPrice(BigDecimal netPrice) {
        this.netPrice = netPrice;
    }

    /**
     * Primitive int, so a line that was never numbered reads as 0, not null.
     */
    private int seq; //行

    private String goodsCode;
    private String goodsName;//商品名称
    private String specModel;//规格
    private String unit;//单位
    /**
     * The BigDecimal fields start as null, with no zero default. Arithmetic on one that was never
     * set throws NullPointerException.
     */
    private BigDecimal unitPrice;
    /**
     * BigDecimal rather than an integer type, so fractional quantities such as 2.5 are carried
     * exactly.
     */
    private BigDecimal num;//数量
    private BigDecimal taxRate;//税率

    private BigDecimal taxAmount;//税额
    private BigDecimal detailAmount;//明细金额
    private String discountType;//折扣行
    private BigDecimal discountAmt;
    /** 明细金额（不含税） */
    private BigDecimal netPrice;
}
