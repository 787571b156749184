/*
 * Carries one settled entry of a settlement record: bill and entry ids, counterpart, currency,
 * settled amounts in transaction and local currency, exchange gain or loss, rate, settle type,
 * precisions and profit centre ids. It is Java-serializable except for the extension map, which is
 * transient. Unlike BillSettleVO, no field here has an initializer, so precision, basePrecision,
 * the rate and all amounts start null, and settleEntry starts at 0.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 往来（分录）核销记录表VO
 */
@SdkPublic
public class SettleRecordEntryVO implements Serializable {

	/**
	 * Fixed so that previously serialized instances still deserialize; changing it makes streams
	 * written with the current value fail to read back.
	 */
	private static final long serialVersionUID = -2147285753543565653L;
    
	protected Date billDate;
	protected String billNum;    //单据编号
	protected String billType;
	protected String asstActType;
	protected long asstActId;   //核算对象id
	protected String asstAct;
	protected String description;//摘要
	protected long currencyId;
	protected BigDecimal payableAmt;
	protected BigDecimal settleAmt;//核销原币金额
	protected long materialId;
	protected long expenseItemId;
	protected long billId;
	protected long billEntryId;
	/**
	 * Nothing in this class derives one amount from another. settleAmt, localSettleAmt and swapPL
	 * are each stored exactly as set, with no check that they agree with exchangeRate.
	 */
	protected BigDecimal swapPL;   //汇兑损益
	protected String quotation;    //标价方式
	protected BigDecimal exchangeRate; //汇率
	protected BigDecimal localSettleAmt; //本位币核销金额
	protected String settleType;
	private Date planDueDate;
	/**
	 * Defaults to 0 here, while BillSettleVO starts the same setting at 1, so a record built
	 * without copying the value reads as the 0 case.
	 */
	private int settleEntry;// 结算类型 0:本币结算，1:原币结算
	private String billEntity;//单据实体
	/**
	 * Both precisions are boxed and null by default, unlike BillSettleVO's default of 2, so
	 * unboxing an unset value throws NullPointerException.
	 */
	private Integer precision; //交易币币种精度
	private Integer basePrecision; //本位币币种精度
	private String payPropertyType;//付款属性类型
	private long payPropertyField;//付款属性字段
	/**
	 * Plain longs, so an unset profit centre id reads as 0.
	 */
	private long profitCenterId;
	private long cProfitCenterId;
	/**
	 * Transient, so Java serialization skips it; after deserialization this map is null and must
	 * be checked before use.
	 */
	private transient Map<String, Object> extFields;//扩展字段
	/**
	 * Starts null and is not included in toString.
	 */
	private String autoSettleType;

	public Map<String, Object> getExtFields() {
		return extFields;
	}

	public void setExtFields(Map<String, Object> extFields) {
		this.extFields = extFields;
	}

	/**
	 * 支付单付款属性类型
	 */
	public String getPayPropertyType() {
		return payPropertyType;
	}

	public void setPayPropertyType(String payPropertyType) {
		this.payPropertyType = payPropertyType;
	}

	/**
	 * 支付单付款属性，具体数据值
	 */
	public long getPayPropertyField() {
		return payPropertyField;
	}

	public void setPayPropertyField(long payPropertyField) {
		this.payPropertyField = payPropertyField;
	}

	public Date getBillDate() {
		return billDate;
	}
	@SdkDeprecated
	public void setBillDate(Date billDate) {
		this.billDate = billDate;
	}
	@SdkDeprecated
	public String getBillNum() {
		return billNum;
	}
	@SdkDeprecated
	public void setBillNum(String billNum) {
		this.billNum = billNum;
	}
	public String getBillType() {
		return billType;
	}
	public void setBillType(String billType) {
		this.billType = billType;
	}
	public String getAsstActType() {
		return asstActType;
	}
	@SdkDeprecated
	public void setAsstActType(String asstActType) {
		this.asstActType = asstActType;
	}
	public String getAsstAct() {
		return asstAct;
	}
	public void setAsstAct(String asstAct) {
		this.asstAct = asstAct;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	@SdkDeprecated
	public BigDecimal getSettleAmt() {
		return settleAmt;
	}
	@SdkDeprecated
	public void setSettleAmt(BigDecimal settleAmt) {
		this.settleAmt = settleAmt;
	}
	@SdkDeprecated
	public long getBillId() {
		return billId;
	}
	@SdkDeprecated
	public void setBillId(long billId) {
		this.billId = billId;
	}
	@SdkDeprecated
	public long getBillEntryId() {
		return billEntryId;
	}
	@SdkDeprecated
	public void setBillEntryId(long billEntryId) {
		this.billEntryId = billEntryId;
	}
	public long getCurrencyId() {
		return currencyId;
	}
	@SdkDeprecated
	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}

	public BigDecimal getPayableAmt() {
		return payableAmt;
	}
	public void setPayableAmt(BigDecimal payableAmt) {
		this.payableAmt = payableAmt;
	}
	public long getMaterialId() {
		return materialId;
	}
	public void setMaterialId(long materialId) {
		this.materialId = materialId;
	}
	public long getExpenseItemId() {
		return expenseItemId;
	}
	public void setExpenseItemId(long expenseItemId) {
		this.expenseItemId = expenseItemId;
	}
	public BigDecimal getSwapPL() {
		return swapPL;
	}
	public void setSwapPL(BigDecimal swapPL) {
		this.swapPL = swapPL;
	}
	public String getQuotation() {
		return quotation;
	}
	public void setQuotation(String quotation) {
		this.quotation = quotation;
	}
	public BigDecimal getExchangeRate() {
		return exchangeRate;
	}
	public void setExchangeRate(BigDecimal exchangeRate) {
		this.exchangeRate = exchangeRate;
	}
	public BigDecimal getLocalSettleAmt() {
		return localSettleAmt;
	}
	public void setLocalSettleAmt(BigDecimal localSettleAmt) {
		this.localSettleAmt = localSettleAmt;
	}
	public long getAsstActId() {
		return asstActId;
	}
	@SdkDeprecated
	public void setAsstActId(long asstActId) {
		this.asstActId = asstActId;
	}
	public String getSettleType() {
		return settleType;
	}
	public void setSettleType(String settleType) {
		this.settleType = settleType;
	}

	/**
	 * 0:本币结算，1：原币结算
	 */
	public int getSettleEntry() {
		return settleEntry;
	}

	@SdkDeprecated
	public void setSettleEntry(int settleEntry) {
		this.settleEntry = settleEntry;
	}

	/**
	 * 获取计划收付款时间
	 */

	public Date getPlanDueDate() {
		return planDueDate;
	}

	public void setPlanDueDate(Date planDueDate) {
		this.planDueDate = planDueDate;
	}
	@SdkDeprecated
	public String getBillEntity() {
		return billEntity;
	}
	@SdkDeprecated
	public void setBillEntity(String billEntity) {
		this.billEntity = billEntity;
	}

	public String getAutoSettleType() {
		return autoSettleType;
	}

	public void setAutoSettleType(String autoSettleType) {
		this.autoSettleType = autoSettleType;
	}

	@Override
	public String toString() {
		// Lists the bill number, ids, amounts and rate, but leaves out the counterpart, dates,
		// settle types and extension fields.
		return "SettleRecordEntryVO [billNum=" + billNum + ", settleAmt=" + settleAmt + ", billId=" + billId
				+ ", billEntryId=" + billEntryId + ", swapPL=" + swapPL + ", exchangeRate=" + exchangeRate
				+ ", localSettleAmt=" + localSettleAmt + "]";
	}

	/**
	 * 获取交易货币精度
	 *
	 * @return 精度
	 */
	public Integer getPrecision() {
		return precision;
	}

	/**
	 * 设置交易货币精度
	 *
	 * @param precision 交易货币精度
	 */
	public void setPrecision(Integer precision) {
		this.precision = precision;
	}

	/**
	 * 获取本位币币种精度
	 *
	 * @return 精度
	 */
	public Integer getBasePrecision() {
		return basePrecision;
	}

	/**
	 * 设置本位币币种精度
	 *
	 * @param basePrecision 本位币币种精度
	 */
	public void setBasePrecision(Integer basePrecision) {
		this.basePrecision = basePrecision;
	}

	public long getProfitCenterId() {
		return profitCenterId;
	}
	
	public void setProfitCenterId(long profitCenterId) {
		this.profitCenterId=profitCenterId;
	}

	public long getCProfitCenterId() {
		return cProfitCenterId;
	}
	public void setCProfitCenterId(long cProfitCenterId) {
		this.cProfitCenterId=cProfitCenterId;
	}
}
