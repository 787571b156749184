/*
 * Carries one settlement (立账) record between settlement steps as a serializable bean. It holds
 * header values, amounts, ids and a list of SettleRecordEntryVO lines. Every accessor reads or
 * writes one field directly, with no checks and no copying, so any list, map, Date or BigDecimal a
 * caller passes in is shared by reference with later readers. Primitive id fields read 0 until
 * set, while the Integer, String, Date and BigDecimal fields read null, so readers can only tell
 * "unset" apart by those defaults. The transient extFields map is the only state that does not
 * survive serialization.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * Fields are split between protected ones, which a subclass may read directly, and private ones,
 * which a subclass reaches only through the accessors below.
 */
@SdkPublic
public class SettleRecordVO implements Serializable {
    /**
     * Java serialization compares this value on read, so it should change only together with a
     * field change that makes older serialized records incompatible.
     */
    private static final long serialVersionUID = -1657759173426622785L;
    /**
     *  立账记录ID
     */
    private long settleRecordId;
    /**
     * 组织ID
     */
    protected long orgId;
    /**
     * 单据编号
     */
    protected String billNo;
    /**
     * 单据日期
     */
    protected Date billDate;
    /**
     * 单据类型
     */
    protected String billType;
    /**
     * 立账次数
     */
    protected Integer settleSeq;
    /**
     * 往来类型
     */
    protected String asstActType;
    /**
     * 往来对象ID
     */
    protected long asstActId;

    /**
     * Holds the counterpart's display name next to asstActType and asstActId; nothing here keeps
     * the three consistent, so a caller changing the counterpart must set all of them.
     */
    protected String asstActName;
    /**
     * 币别
     */
    protected long currencyId;
    /**
     * 合同应付金额
     */
    protected BigDecimal mainPayableAmt;
    /**
     * 立账归属日期
     */
    protected Date settleDate;
    /**
     * 立账合计金额
     */
    protected BigDecimal totalSettleAmt;

    /**
     * 创建人id
     */
    protected long creatorId;

    /**
     * 立账事务关系
     */
    protected String settleRela;
    /**
     * 立账类型
     */
    protected String settleType;
    /**
     * 是否现销
     */
    protected boolean cashSale;
    /**
     * 核心单据ID
     */
    protected long mainBillId;
    /**
     * 核心单据分录ID
     */
    protected long mainBillEntryId;

    /**
     * 当有多个上游单据的时候，出现差异的金额
     */
    protected BigDecimal diffAmount;

    /**
     * 物料
     */
    protected long materialId;

    /**
     * 费用项目
     */
    protected long expenseItemId;
    /**
     *  结算流水分录ID(绿字)
     */
    protected long settleLogEntryId;
    /** 换汇损益*/
    protected BigDecimal swapPL;
    /**报价方式*/
    protected String quotation;
    /**汇率*/
    protected BigDecimal exchangeRate;
    /**本位币合计金额*/
    protected BigDecimal localTotalSettleamt;
    /**
     * 主单据id
     */
    private long corebillId;
    /**
     * 主单据分录id
     */
    private long corebillEntryId;
    /**
     * 计划账期
     */
    private Date planDueDate;
    /**
     * 立账分录
     */
    private int settleEntry;
    /**
     * 业务实体标识
     */
    private String billEntity;
    /**
     * 金额精度
     */
    private Integer precision;
    /**
     * 本位币精度
     */
    private Integer basePrecision;
    /**
     * 付款属性类别
     */
    private String payPropertyType;
    /**
     * 付款属性字段
     */
    private long payPropertyField;
    /**
     * 与SettleRecordVO有1对1对应的扩展字段信息。可用于传参、存储中间临时结果等
     */
    private transient Map<String,Object> extFields;
    /**
     * 自动立账成功类型，常见的有两种：1收到自动生成发票成功 2、没有收到自动生成发票成功
     */
    private String autoSettleType;
    /**
     * Starts as true for every new instance and only setMainVo turns it off, so a record built
     * without that call reads as the main one through isMainVo.
     */
    private boolean isMainVo = true;

    /**
     * Separate from settleRecordId and 0 until setSrcSettleRecordId is called, so 0 cannot tell an
     * unset source apart from one explicitly set to 0.
     */
    private long srcSettleRecordId;

    /**
     * 利润中心
     */
    private long profitCenterId;
    /**
     * 收利润中心
     */
    private long cProfitCenterId;

    public long getSrcSettleRecordId() {
        return srcSettleRecordId;
    }

    public void setSrcSettleRecordId(long srcSettleRecordId) {
        this.srcSettleRecordId = srcSettleRecordId;
    }

    public String getAutoSettleType() {
        return autoSettleType;
    }

    @SdkDeprecated
    public void setAutoSettleType(String autoSettleType) {
        this.autoSettleType = autoSettleType;
    }

    /**
     * Returns the live map or null; because the field is transient it comes back null after the
     * record is serialized and read again, so callers must null-check before putting temporary
     * results into it.
     */
    public Map<String, Object> getExtFields() {
        return extFields;
    }

    /**
     * Stores the caller's map itself, so later changes the caller makes to that map are seen
     * through getExtFields.
     */
    public void setExtFields(Map<String, Object> extFields) {
        this.extFields = extFields;
    }

    public String getPayPropertyType() {
        return payPropertyType;
    }

    public void setPayPropertyType(String payPropertyType) {
        this.payPropertyType = payPropertyType;
    }

    public long getPayPropertyField() {
        return payPropertyField;
    }

    public void setPayPropertyField(long payPropertyField) {
        this.payPropertyField = payPropertyField;
    }

    public long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    /**
     * Starts as an empty ArrayList so getEntrys never returns null for a new record; setEntrys can
     * still replace it with null or with a list the caller keeps mutating.
     */
    private List<SettleRecordEntryVO> entrys = new ArrayList<>();
    public long getOrgId() {
        return orgId;
    }
    @SdkDeprecated
    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
    @SdkDeprecated
    public String getBillNo() {
        return billNo;
    }

    @SdkDeprecated
    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Date getBillDate() {
        return billDate;
    }
    @SdkDeprecated
    public void setBillDate(Date billDate) {
        this.billDate = billDate;
    }

    public String getBillType() {
        return billType;
    }
    @SdkDeprecated
    public void setBillType(String billType) {
        this.billType = billType;
    }

    /**
     * Returns the boxed sequence, which is null until set; unboxing it into an int without a check
     * throws NullPointerException.
     */
    public Integer getSettleSeq() {
        return settleSeq;
    }
    @SdkDeprecated
    public void setSettleSeq(Integer settleSeq) {
        this.settleSeq = settleSeq;
    }

    public String getAsstActType() {
        return asstActType;
    }

    @SdkDeprecated
    public void setAsstActType(String asstActType) {
        this.asstActType = asstActType;
    }
    public String getAsstActName() {
        return asstActName;
    }
    @SdkDeprecated
    public void setAsstActName(String asstActName) {
        this.asstActName = asstActName;
    }
    public long getCurrencyId() {
        return currencyId;
    }
    @SdkDeprecated
    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public Date getSettleDate() {
        return settleDate;
    }
    @SdkDeprecated
    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }
    /**
     * Null until set, not zero, so code summing several records must handle a null total before
     * calling add.
     */
    @SdkDeprecated
    public BigDecimal getTotalSettleAmt() {
        return totalSettleAmt;
    }
    @SdkDeprecated
    public void setTotalSettleAmt(BigDecimal totalSettleAmt) {
        this.totalSettleAmt = totalSettleAmt;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public boolean isCashSale() {
        return cashSale;
    }

    public void setCashSale(boolean cashSale) {
        this.cashSale = cashSale;
    }

    public BigDecimal getMainPayableAmt() {
        return mainPayableAmt;
    }
    @SdkDeprecated
    public void setMainPayableAmt(BigDecimal mainPayableAmt) {
        this.mainPayableAmt = mainPayableAmt;
    }
    @SdkDeprecated
    public String getSettleRela() {
        return settleRela;
    }
    @SdkDeprecated
    public void setSettleRela(String settleRela) {
        this.settleRela = settleRela;
    }

    public String getSettleType() {
        return settleType;
    }
    @SdkDeprecated
    public void setSettleType(String settleType) {
        this.settleType = settleType;
    }
    /**
     * mainBillId and mainBillEntryId are separate fields from corebillId and corebillEntryId;
     * setting one pair leaves the other pair at its own value, 0 if never set.
     */
    @SdkDeprecated
    public long getMainBillId() {
        return mainBillId;
    }
    @SdkDeprecated
    public void setMainBillId(long mainBillId) {
        this.mainBillId = mainBillId;
    }

    public BigDecimal getDiffAmount() {
        return diffAmount;
    }

    public void setDiffAmount(BigDecimal diffAmount) {
        this.diffAmount = diffAmount;
    }

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    /**
     * Returns the same list object this record holds, so adding or removing entries on the result
     * changes the record itself.
     */
    @SdkDeprecated
    public List<SettleRecordEntryVO> getEntrys() {
        return entrys;
    }

    @SdkDeprecated
    public void setEntrys(List<SettleRecordEntryVO> entrys) {
        this.entrys = entrys;
    }

    @SdkDeprecated
    public long getMainBillEntryId() {
        return mainBillEntryId;
    }
    @SdkDeprecated
    public void setMainBillEntryId(long mainBillEntryId) {
        this.mainBillEntryId = mainBillEntryId;
    }

    public long getSettleLogEntryId() {
        return settleLogEntryId;
    }

    public void setSettleLogEntryId(long settleLogEntryId) {
        this.settleLogEntryId = settleLogEntryId;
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

    /**
     * Not derived here from totalSettleAmt and exchangeRate; it holds exactly what the last setter
     * call stored.
     */
    public BigDecimal getLocalTotalSettleamt() {
        return localTotalSettleamt;
    }

    @SdkDeprecated
    public void setLocalTotalSettleamt(BigDecimal localTotalSettleamt) {
        this.localTotalSettleamt = localTotalSettleamt;
    }

    public long getAsstActId() {
        return asstActId;
    }
    @SdkDeprecated
    public void setAsstActId(long asstActId) {
        this.asstActId = asstActId;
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

    /**
     * Plain int, so an unset value reads 0 and cannot be told apart from an explicit 0.
     */
    public int getSettleEntry() {
        return settleEntry;
    }

    @SdkDeprecated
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
    @SdkDeprecated
    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    @Override
    public String toString() {
        // Prints only a subset of fields; settleRecordId, corebillId, the entries and extFields
        // are left out. A new instance prints orgId=0 and totalSettleAmt=null, because long fields
        // default to 0 and BigDecimal fields to null.
        return "SettleRecordVO [orgId=" + orgId + ", billNo=" + billNo + ", settleSeq=" + settleSeq + ", settleDate="
                + settleDate + ", totalSettleAmt=" + totalSettleAmt + ", settleRela=" + settleRela + ", settleType="
                + settleType + ", mainBillId=" + mainBillId + ", mainBillEntryId=" + mainBillEntryId
                + ", swapPL=" + swapPL + ", exchangeRate=" + exchangeRate + ", localTotalSettleamt=" + localTotalSettleamt + "]";
    }

    /**
     * Boxed and null until set, so using it directly as a BigDecimal scale would throw on
     * unboxing; check for null first.
     */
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

    public boolean isMainVo() {
        return isMainVo;
    }

    public void setMainVo(boolean mainVo) {
        isMainVo = mainVo;
    }

    /**
     * Id of this record itself, distinct from srcSettleRecordId and settleLogEntryId; reads 0
     * until set.
     */
    public long getSettleRecordId() {
        return settleRecordId;
    }

    public void setSettleRecordId(long settleRecordId) {
        this.settleRecordId = settleRecordId;
    }

    public long getProfitCenterId() {
        return profitCenterId;
    }

    public void setProfitCenterId(long profitCenterId) {
        this.profitCenterId = profitCenterId;
    }

    /**
     * Returns cProfitCenterId, the second profit-center id kept beside profitCenterId; the two are
     * set independently.
     */
    public long getCProfitCenterId() {
        return cProfitCenterId;
    }

    public void setCProfitCenterId(long cProfitCenterId) {
        this.cProfitCenterId = cProfitCenterId;
    }
}
