/*
 * Holds one bill entry's data for settlement as a mutable bean: header values, entry amounts,
 * currency and rate, counterpart, source and core bill links, and dimension maps, all read and
 * written through plain getters and setters. Two methods go beyond plain access. get(String) looks
 * up a value by field name through reflection. clone() gives the copy fresh maps, a fresh
 * dimension set and fresh coreBillNum and conBillNum sets, but the copy still shares the Dates and
 * every other reference with the original. The getters for those two sets create an empty set on
 * first use, so callers can add to them without a null check.
 */
package kd.fi.arapcommon.vo;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 往来核销单据统计表VO
 */

public class BillSettleVO implements Cloneable {
    /**
     * Used by get and clone to log a reflection or clone failure before it is rethrown as
     * KDBizException.
     */
    private static final Log logger = LogFactory.getLog(BillSettleVO.class);
	protected long id;
	protected String billNo; 
	protected long orgId;
	protected long currencyId;
	protected Date bizdate;
	protected String billType;
	/**
	 * Starts as null, as does entryPayableAmt, unlike the two entry amounts below, so it must be
	 * set before any arithmetic is done on it.
	 */
	protected BigDecimal payableAmt;
	
	/**
	 * 标价方式，默认直接标价法
	 */
	protected String quotation = "0";
	/**
	 * 汇率，默认1
	 */
	protected BigDecimal exchangeRate = new BigDecimal(1);//汇率
	protected String asstActType;
	protected long asstActId;
	protected String asstActName;
	
	protected long entryId;
	protected String entrySeq;
	protected long entryMaterialId;
	protected long entryExpenseItemId;
	/**
	 * Both entry amounts start at zero rather than null, so a fresh instance can be added to
	 * directly. new BigDecimal(0) has scale 0, so equals against a value such as 0.00 is false and
	 * zero tests need compareTo; the default exchange rate of 1 behaves the same way against 1.00.
	 */
	protected BigDecimal entrySettledAmt = new BigDecimal(0);
	protected BigDecimal entryUnSettleAmt = new BigDecimal(0);
	protected BigDecimal entryPayableAmt;
	
	protected String entryCoreBillType;
	protected String entryCoreBillNum;	
	protected String entryCoreBillseq;
	protected String entryConBillNum;	
	protected String entryConBillseq;	
	protected long purOrgId;
	protected long purchaserId;	
	protected long purDeptId;
	protected boolean present;//是否赠品，默认false
	protected long corebillId;
	protected long corebillEntryId;
	private long entrySouBillId;
	private long souBillId;
	private Date planDueDate;
	private String billEntity;
	private String entryEntity;
	/**
	 * Boxed Integers that default to 2. A setter may still store null, and unboxing that into an
	 * int throws NullPointerException.
	 */
	private Integer precision=2;
	private Integer basePrecision=2;
	private long profitCenter;
	private long cProfitCenter;
	/**
	 * Left null until first read through the lazy getters below; clone copies these sets rather
	 * than sharing them.
	 */
	private Set<String> coreBillNum;
	private Set<String> conBillNum;

	private String payPropertyType;
	private long payPropertyField;
	/**
	 * Starts as an empty map with initial capacity 1. setExtFields may replace it with null, and
	 * clone checks for that case.
	 */
	private Map<String, Object> extFields = new HashMap<>(1);
	private String sortDateSrc;
	private Date sortDate;

	private String settleVersion = "0";
	/**
	 * A boxed Long that defaults to 0 rather than null. setImportSettleId(null) is accepted, and
	 * any caller that then unboxes it gets NullPointerException.
	 */
	private Long importSettleId = 0L;

	/**
	 * Both stay null until set, and clone copies them only when they are non-null.
	 */
	private Map<String, Object> payDimensionValues;

	private Set<String> dimensionMembers;

	public Map<String, Object> getPayDimensionValues() {
		return payDimensionValues;
	}

	public void setPayDimensionValues(Map<String, Object> payDimensionValues) {
		this.payDimensionValues = payDimensionValues;
	}

	public Set<String> getDimensionMembers() {
		return dimensionMembers;
	}

	public void setDimensionMembers(Set<String> dimensionMembers) {
		this.dimensionMembers = dimensionMembers;
	}

	public String getSettleVersion() {
		return settleVersion;
	}

	public void setSettleVersion(String settleVersion) {
		this.settleVersion = settleVersion;
	}

	/**
	 * 核销排序日期的来源字段
	 */
	public String getSortDateSrc() {
		return sortDateSrc;
	}

	public void setSortDateSrc(String sortDateSrc) {
		this.sortDateSrc = sortDateSrc;
	}

	/**
	 * 核销排序日期
	 */
	public Date getSortDate() {
		return sortDate;
	}

	public void setSortDate(Date sortDate) {
		this.sortDate = sortDate;
	}

	@SdkDeprecated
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

	public Integer getPrecision() {
		return precision;
	}

	public void setPrecision(Integer precision) {
		this.precision = precision;
	}

	public Integer getBasePrecision() {
		return basePrecision;
	}

	public void setBasePrecision(Integer basePrecision) {
		this.basePrecision = basePrecision;
	}

	/**
	 * Defaults to 1, the second mode in the note beside it. In SettleRecordEntryVO the field of
	 * the same name defaults to 0, so the value must be copied explicitly when moving data between
	 * the two.
	 */
	private int settleEntry=1;//0:本币结算，1:原币结算

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getBillNo() {
		return billNo;
	}
	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}
	public long getOrgId() {
		return orgId;
	}
	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}
	public long getCurrencyId() {
		return currencyId;
	}
	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}
	public Date getBizdate() {
		return bizdate;
	}
	public void setBizdate(Date bizdate) {
		this.bizdate = bizdate;
	}
	public String getBillType() {
		return billType;
	}
	public void setBillType(String billType) {
		this.billType = billType;
	}
	public BigDecimal getPayableAmt() {
		return payableAmt;
	}
	public String getAsstActName() {
		return asstActName;
	}
	public void setAsstActName(String asstActName) {
		this.asstActName = asstActName;
	}

	public void setPayableAmt(BigDecimal payableAmt) {
		this.payableAmt = payableAmt;
	}
	public long getEntryId() {
		return entryId;
	}
	public void setEntryId(long entryId) {
		this.entryId = entryId;
	}
	public long getEntryMaterialId() {
		return entryMaterialId;
	}
	public void setEntryMaterialId(long entryMaterialId) {
		this.entryMaterialId = entryMaterialId;
	}
	public BigDecimal getEntrySettledAmt() {
		return entrySettledAmt;
	}
	public void setEntrySettledAmt(BigDecimal entrySettledAmt) {
		this.entrySettledAmt = entrySettledAmt;
	}
	/**
	 * 获取未结算金额
	 */
	@SdkDeprecated
	public BigDecimal getEntryUnSettleAmt() {
		return entryUnSettleAmt;
	}
	public void setEntryUnSettleAmt(BigDecimal entryUnSettleAmt) {
		this.entryUnSettleAmt = entryUnSettleAmt;
	}
	public BigDecimal getEntryPayableAmt() {
		return entryPayableAmt;
	}
	public void setEntryPayableAmt(BigDecimal entryPayableAmt) {
		this.entryPayableAmt = entryPayableAmt;
	}
	public String getEntryCoreBillType() {
		return entryCoreBillType;
	}
	public void setEntryCoreBillType(String entryCoreBillType) {
		this.entryCoreBillType = entryCoreBillType;
	}
	public String getEntryCoreBillNum() {
		return entryCoreBillNum;
	}
	public void setEntryCoreBillNum(String entryCoreBillNum) {
		this.entryCoreBillNum = entryCoreBillNum;
	}
	public String getEntryCoreBillseq() {
		return entryCoreBillseq;
	}
	public void setEntryCoreBillseq(String entryCoreBillseq) {
		this.entryCoreBillseq = entryCoreBillseq;
	}
	public String getEntryConBillNum() {
		return entryConBillNum;
	}
	public void setEntryConBillNum(String entryConBillNum) {
		this.entryConBillNum = entryConBillNum;
	}
	public String getEntryConBillseq() {
		return entryConBillseq;
	}
	public void setEntryConBillseq(String entryConBillseq) {
		this.entryConBillseq = entryConBillseq;
	}
	public String getAsstActType() {
		return asstActType;
	}
	public void setAsstActType(String asstActType) {
		this.asstActType = asstActType;
	}
	public long getEntryExpenseItemId() {
		return entryExpenseItemId;
	}
	public void setEntryExpenseItemId(long entryExpenseItemId) {
		this.entryExpenseItemId = entryExpenseItemId;
	}
	public long getPurOrgId() {
		return purOrgId;
	}
	public void setPurOrgId(long purOrgId) {
		this.purOrgId = purOrgId;
	}
	public long getPurchaserId() {
		return purchaserId;
	}
	public void setPurchaserId(long purchaserId) {
		this.purchaserId = purchaserId;
	}
	public long getPurDeptId() {
		return purDeptId;
	}
	public void setPurDeptId(long purDeptId) {
		this.purDeptId = purDeptId;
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
	public long getAsstActId() {
		return asstActId;
	}
	public void setAsstActId(long asstActId) {
		this.asstActId = asstActId;
	}
	public boolean isPresent() {
		return present;
	}
	public void setPresent(boolean present) {
		this.present = present;
	}
	public long getCorebillId() {
		return corebillId;
	}
	public void setCorebillId(long corebillId) {
		this.corebillId = corebillId;
	}
	public long getCorebillEntryId() {
		return corebillEntryId;
	}
	public void setCorebillEntryId(long corebillEntryId) {
		this.corebillEntryId = corebillEntryId;
	}
	public long getEntrySouBillId() {
		return entrySouBillId;
	}
	public void setEntrySouBillId(long entrySouBillId) {
		this.entrySouBillId = entrySouBillId;
	}
	public long getSouBillId() {
		return souBillId;
	}
	public void setSouBillId(long souBillId) {
		this.souBillId = souBillId;
	}
	public int getSettleEntry() {
		return settleEntry;
	}
	public void setSettleEntry(int settleEntry) {
		this.settleEntry = settleEntry;
	}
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
	public void setBillEntity(String billEntity) {
		this.billEntity = billEntity;
	}
	public String getEntryEntity() {
		return entryEntity;
	}
	public void setEntryEntity(String entryEntity) {
		this.entryEntity = entryEntity;
	}

	/**
	 * 核心单据编号
	 */
	public Set<String> getCoreBillNum() {
		// Creates and keeps an empty HashSet on the first call, so this getter never returns null
		// and whatever the caller adds stays on this object. After setCoreBillNum(null), the next
		// call creates a new empty set.
		if(coreBillNum==null){
			coreBillNum = new HashSet<>();
		}
		return coreBillNum;
	}

	/**
	 * 核心单据编号
	 * @param coreBillNum 核心单据编号
	 */
	public void setCoreBillNum(Set<String> coreBillNum) {
		this.coreBillNum = coreBillNum;
	}

	public Set<String> getConBillNum() {
		// Same lazy creation as getCoreBillNum: never returns null, and the created set is kept on
		// this object.
		if(conBillNum==null){
			conBillNum = new HashSet<>();
		}
		return conBillNum;
	}

	public void setConBillNum(Set<String> conBillNum) {
		this.conBillNum = conBillNum;
	}

	public String getEntrySeq() {
		return entrySeq;
	}

	public void setEntrySeq(String entrySeq) {
		this.entrySeq = entrySeq;
	}

	/**
	 * 期初导入的结算标识id
	 */
	public Long getImportSettleId() {
		return importSettleId;
	}

	public void setImportSettleId(Long importSettleId) {
		this.importSettleId = importSettleId;
	}

	/**
	 * Backed by the field profitCenter, so on a plain BillSettleVO get("profitCenterId") matches
	 * no field and returns null; reflection lookups must use profitCenter. The same holds for
	 * cProfitCenter below.
	 */
	public long getProfitCenterId() {
		return profitCenter;
	}
	
	public void setProfitCenterId(long profitCenter) {
		 this.profitCenter = profitCenter;
	}
	
	public long getCProfitCenterId() {
		return cProfitCenter;
	}
	
	public void setCProfitCenterId(long cProfitCenter) {
		this.cProfitCenter=cProfitCenter;
	}
	

	@Override
	public String toString() {
		// Shows only id, bill number, entry id and unsettled amount, so log lines built from it
		// leave out every other field.
		return "BillSettleVO [id=" + id + ", billNo=" + billNo + ", entryId=" + entryId + ", entryUnSettleAmt="
				+ entryUnSettleAmt + "]";
	}

	/**
	 * Returns the value of the field whose name equals name, searching fields of the runtime class
	 * first and then those of its direct superclass; Field.get boxes primitives, so with id 7,
	 * get("id") yields Long 7. Returns null when no field matches. On a plain BillSettleVO the
	 * superclass is Object, which adds no fields, and classes higher up a subclass chain are not
	 * searched.
	 */
	public Object get(String name) {
		Object  value = null;
		try {
			Field[] declaredFields = this.getClass().getDeclaredFields();
			Field[] superFields = this.getClass().getSuperclass().getDeclaredFields();
			declaredFields = ArrayUtils.addAll(declaredFields,superFields);
			for(Field field:declaredFields){
				// name.equals runs inside the try, so a null name throws NullPointerException
				// here, and the catch turns it into KDBizException.
				if(name.equals(field.getName())){
					// Stops at the first match, and the subclass's fields come first, so a
					// subclass field with the same name hides the one declared here. No
					// setAccessible call is made, so a field this class may not read raises
					// IllegalAccessException, which the catch converts.
					value = field.get(this);
					break;
				}
			}
		}catch(Exception e){
			logger.error("context", e);
			// The rethrown exception keeps only the message; the stack trace survives only in the
			// log.
			throw new KDBizException(e.getMessage());
		}
	  return value;
	}
	@Override
	public Object clone(){
		BillSettleVO vo = null;
		try {
			// super.clone copies every field by reference. BigDecimal, String and Long are
			// immutable, so sharing them cannot change either object, but Dates remain shared;
			// the two bill number sets are replaced below.
			vo = (BillSettleVO)super.clone();
			// These calls give the clone its own copies of the coreBillNum and conBillNum sets, so
			// a number added through either object does not show up in the other. If the
			// original's set is still null, each object later creates its own set.
			vo.setCoreBillNum(this.coreBillNum == null ? null : new HashSet<>(this.coreBillNum));
			vo.setConBillNum(this.conBillNum == null ? null : new HashSet<>(this.conBillNum));
			if(extFields!=null){
				// A new HashMap with the same entries, so puts on the copy do not reach the
				// original, although the entry values themselves are still shared.
				vo.setExtFields(new HashMap<>(this.extFields));
			}
			if(payDimensionValues !=null){
				vo.setPayDimensionValues(new HashMap<>(this.payDimensionValues));
			}
			if(dimensionMembers !=null){
				// A new HashSet with the same members, so adding or removing a member on either
				// object leaves the other unchanged.
				vo.setDimensionMembers(new HashSet<>(this.dimensionMembers));
			}
			return vo;
		} catch (CloneNotSupportedException e) {
			logger.error("context", e);
			throw new KDBizException(e.getMessage());
		}
	}
	
}
