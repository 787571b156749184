/*
 * Bundles the switches and lookup data that steer one settlement run. Boolean flags choose which
 * relations may match (botp, core bill, contract, material, payment attributes), and int params
 * choose header-only, entry-only or both kinds of settlement records. Maps carry the field values
 * and dimension links of the core and business bills. The class only stores and returns these
 * values and checks no combination; every boolean starts false, every map, list and Date starts
 * null except paramList, and setters keep the caller's objects by reference.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.fi.arapcommon.helper.PayDimensionHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 结算方案VO
 */
@SdkPublic
public class SettleSchemeVO implements Serializable {

    /**
     * Java serialization compares this value on read, so keep it unless a field change makes older
     * serialized schemes incompatible.
     */
    private static final long serialVersionUID = -5583007758166240491L;

    /**
     * 是否需要结算
     */
    private boolean settle;

    /**
     * 是否自行结算(1:收款、红冲、退款、核销单自行结算；会立账)
     */
    private boolean settleSelf;

    /**
     * 是否手工结算
     */
    private boolean manual;

    /**
     * 仅根据botp关系结算
     */
    private boolean onlyByBotp;

    /**
     * 仅根据核心单据关系结算
     */
    private boolean onlyByCoreBill;

    /**
     * 仅根据合同单据关系结算
     */
    private boolean onlyByConBill;

    /**
     * 是否认领收款
     */
    private boolean isClaim = false;

    /**
     * 是否根据物料结算
     */
    private boolean byMaterial;

    /**
     * 历史结算的次数
     */
    private Integer settleSeq;

    /**
     * 是否转付款（转付款的逻辑会与其他单据结算时的多提供边界场景）
     */
    private boolean transferPay;

    /**
     * 是否为反冲业务（反冲业务结算匹配与普通业务有差异性）
     */
    private boolean liquidateSettle;
    /**
     * 是否指定方案自动结算时进行结算
     */
    private boolean schemeSettle;
    /**
     * 是否通过RPA机器生成的应收单进行的结算
     */
    private boolean rpaSchemeSettle;
    /**
     * 是否需要处理汇率损益结算
     * 上游单据是跨币种结算过来的，需要走汇率损益
     */
    private boolean diffCurrencySettle;

    /**
     * 暂估统一转应付立账时是否需要匹配暂估上游
     */
    private boolean premAutoSettle;

    /**
     * 业务单据id
     */
    private long asstBillId;

    /**
     * 业务单据实体
     */
    private String asstEntity;

    /**
     * 是否为核心单据上的确认及其他操作
     */
    private boolean mainOp;

    /**
     * 是否调整
     */
    private boolean isAdjust;

    /**
     * 是否列表操作反结算，用在规则流
     */
    private boolean unSettleByListOP;

    /**
     * 是否为核销单单据反结算
     */
    private boolean unSettleByWriteOff;

    /**
     * 匹配字段
     */
    private List<Map<String, Object>> matchFieldMap;

    /**
     * 核心单据匹配字段值（key为单据ID，顺序与规则参数中的不变化）
     */
    private Map<Long, Map<String, Object>> mainFieldValueMap;

    /**
     * 业务单据匹配字段值（key为单据ID，顺序与规则参数中的不变化）
     */
    private Map<Long, Map<String, Object>> asstFieldValueMap;

    /**
     * 核心单据维度信息（key为分录ID，value为维度编号）
     */
    private Map<Long, List<String>> mainEntryDimensions;

    /**
     * 业务单据维度信息（key为维度编号，value为该维度下的分录信息）
     */
    private Map<String, List<Long>> asstDimensionEntries;

    /**
     * 结算选择业务关系时有的botp关系
     */
    private Map<Long, Long> botpMap;

    /**
     * Long-to-Long map with no field comment; it is reached only through setAsstactIdToMasterIdMap
     * and getAsstactIdToMasterIdMap, is null until set, and is left out of toString.
     */
    private Map<Long, Long> asstactIdToMasterIdMap;

    /**
     * 核心单据立账分录处理方式
     * 0：核心单据仅生成单头立账记录（在核心单据为多为的情况下，仅校验最后一维）
     * 1：核心单据仅生成分录立账记录（分录字段在规则中与往来单位、币别放在一起，与逻辑上二维一致）
     * 2：核心单据分为几个维度（单据维度、单据维度+分录维度），两个维度下都生成立账记录（单据维度下的立账记录需被分录维度下的立账记录关联，才能充当分录维度的立账记录，反结算时通过该关联把单据维度下的立账记录删除）
     */
    private int settleEntryParam;

    /**
     * 业务单据立账分录处理方式
     * 0：业务单据仅创建立账单头记录（在业务单据为多为的情况下，有多维度时校验最小维度。比如行维度，分录维度）
     * 1：业务单据生成分录立账记录（分录字段在规则中与往来单位、币别放在一起，与逻辑上二维一致）
     * 2：业务单据分为几个维度（单据维度、单据维度+分录维度），两个维度下都生成立账记录（需被分录维度下的立账记录关联，才能充当分录维度的立账记录，反结算时通过该关联把单据维度下的立账记录删除）
     */
    private int asstSettleEntryParam = 0;
    /**
     * 反结算是否需要校验反结算分录
     */
    private boolean allVerify;
    /**
     * 立账生成核销记录时的财务核算日期
     */
    private Date settleDate;
    /**
     * 是否确认标志
     */
    private boolean confirmLogo;

    /**
     * 是否为机器退票反结算
     */
    private boolean unSettleByReturn;

    /**
     * 是否为原币红字生成的核销记录
     */
    private boolean redVerifyRecord;

    /**
     * 记录主键集合类
     */
    private List<Object> recordPks;

    /**
     * 结算关系
     */
    private String settleRelation;

    /**
     * 是否需要异币种结算
     */
    private boolean isMatchDiffCurrency;

    /**
     * 保存结算参数的入参信息
     */
    @Deprecated
    private List<Map<String, Object>> paramList = new ArrayList<>(64);

    /**
     * 自定义匹配服务
     */
    private String matchServiceClass;

    // 付款属性结算方案需要的参数start ========================
    /**
     * 核心单据付款属性映射结果（基础资料字段 -> 实付+实收维度ID值）
     */
    private PayDimensionHelper.DimFieldMappingResult mainDimMapping;

    /**
     * 业务单据付款属性映射结果（基础资料字段 -> 实付+实收维度ID值）
     */
    private PayDimensionHelper.DimFieldMappingResult asstDimMapping;

    /**
     * 仅付款属性结算
     */
    private boolean onlyByDim;
    /**
     * 优先付款属性结算
     */
    private boolean priorityByDim;
    /**
     * 本币结算
     */
    private boolean asstAndCurSame;

    /**
     * 所有付款属性维度ID值，用于快速筛选备选核销数据。
     *
     * <p>包含核心单据和业务单据付款属性映射结果中的所有维度ID。</p>
     */
    private Collection<Long> allDimensionIds;

    // 付款属性结算方案需要的参数end ========================
    public boolean isSettle() {
        // False on a new scheme, so a run that never calls setSettle reads as not needing
        // settlement.
        return settle;
    }

    public void setSettle(boolean settle) {
        this.settle = settle;
    }

    /**
     * onlyByBotp, onlyByCoreBill and onlyByConBill are independent booleans; nothing here stops
     * more than one from being true, so a caller choosing one source must clear the others.
     */
    public boolean isOnlyByBotp() {
        return onlyByBotp;
    }

    @SdkDeprecated
    public void setOnlyByBotp(boolean onlyByBotp) {
        this.onlyByBotp = onlyByBotp;
    }

    public boolean isOnlyByCoreBill() {
        return onlyByCoreBill;
    }
    @SdkDeprecated
    public void setOnlyByCoreBill(boolean onlyByCoreBill) {
        this.onlyByCoreBill = onlyByCoreBill;
    }

    public boolean isOnlyByConBill() {
        return onlyByConBill;
    }

    public void setOnlyByConBill(boolean onlyByConBill) {
        this.onlyByConBill = onlyByConBill;
    }

    public boolean isByMaterial() {
        return byMaterial;
    }

    public void setByMaterial(boolean byMaterial) {
        this.byMaterial = byMaterial;
    }

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public boolean isSettleSelf() {
        return settleSelf;
    }

    public void setSettleSelf(boolean settleSelf) {
        this.settleSelf = settleSelf;
    }

    /**
     * Boxed and null until set; unboxing it without a check throws NullPointerException.
     */
    public Integer getSettleSeq() {
        return settleSeq;
    }

    public void setSettleSeq(Integer settleSeq) {
        this.settleSeq = settleSeq;
    }

    @SdkDeprecated
    public boolean isTransferPay() {
        return transferPay;
    }

    public void setTransferPay(boolean transferPay) {
        this.transferPay = transferPay;
    }

    public boolean isSchemeSettle() {
        return schemeSettle;
    }

    public void setSchemeSettle(boolean schemeSettle) {
        this.schemeSettle = schemeSettle;
    }

    public boolean isRpaSchemeSettle() {
        return rpaSchemeSettle;
    }

    public void setRpaSchemeSettle(boolean rpaSchemeSettle) {
        this.rpaSchemeSettle = rpaSchemeSettle;
    }

    /**
     * Returns the stored list itself or null; each element is a String-keyed map, and changes made
     * through the result change this scheme.
     */
    public List<Map<String, Object>> getMatchFieldMap() {
        return matchFieldMap;
    }

    public void setMatchFieldMap(List<Map<String, Object>> matchFieldMap) {
        this.matchFieldMap = matchFieldMap;
    }

    /**
     * The outer and inner maps are returned as stored, so the key order a reader sees comes from
     * the map type the caller supplied: a LinkedHashMap keeps insertion order, while a HashMap
     * does not.
     */
    public Map<Long, Map<String, Object>> getMainFieldValueMap() {
        return mainFieldValueMap;
    }

    public void setMainFieldValueMap(Map<Long, Map<String, Object>> mainFieldValueMap) {
        this.mainFieldValueMap = mainFieldValueMap;
    }

    public Map<Long, Map<String, Object>> getAsstFieldValueMap() {
        return asstFieldValueMap;
    }

    public void setAsstFieldValueMap(Map<Long, Map<String, Object>> asstFieldValueMap) {
        this.asstFieldValueMap = asstFieldValueMap;
    }

    /**
     * Points from entry id to dimension numbers, while asstDimensionEntries points the other way,
     * from dimension number to entry ids. Chaining them goes from a core entry to business
     * entries: core entry 101 mapped to ["d1"] and business dimension "d1" mapped to [201, 202]
     * pair entry 101 with entries 201 and 202.
     */
    public Map<Long, List<String>> getMainEntryDimensions() {
        return mainEntryDimensions;
    }

    public void setMainEntryDimensions(Map<Long, List<String>> mainEntryDimensions) {
        this.mainEntryDimensions = mainEntryDimensions;
    }

    public Map<String, List<Long>> getAsstDimensionEntries() {
        return asstDimensionEntries;
    }

    public void setAsstDimensionEntries(Map<String, List<Long>> asstDimensionEntries) {
        this.asstDimensionEntries = asstDimensionEntries;
    }

    public boolean isDiffCurrencySettle() {
        return diffCurrencySettle;
    }

    public void setDiffCurrencySettle(boolean diffCurrencySettle) {
        this.diffCurrencySettle = diffCurrencySettle;
    }

    public boolean isUnSettleByListOP() {
        return unSettleByListOP;
    }

    public void setUnSettleByListOP(boolean unSettleByListOP) {
        this.unSettleByListOP = unSettleByListOP;
    }

    @SdkDeprecated
    public boolean isLiquidateSettle() {
        return liquidateSettle;
    }

    public void setLiquidateSettle(boolean liquidateSettle) {
        this.liquidateSettle = liquidateSettle;
    }

    /**
     * Plain int defaulting to 0, the header-only mode in the field comment; the setter accepts any
     * int, so values other than 0, 1 or 2 are stored as given.
     */
    public int getSettleEntryParam() {
        return settleEntryParam;
    }

    public void setSettleEntryParam(int settleEntryParam) {
        this.settleEntryParam = settleEntryParam;
    }

    public boolean isAllVerify() {
        return allVerify;
    }

    public void setAllVerify(boolean allVerify) {
        this.allVerify = allVerify;
    }
    @SdkDeprecated
    public boolean isPremAutoSettle() {
        return premAutoSettle;
    }
    public void setPremAutoSettle(boolean premAutoSettle) {
        this.premAutoSettle = premAutoSettle;
    }

    /**
     * Null until set; the Date object is shared with the caller, so mutating it afterwards also
     * changes this scheme's settle date.
     */
    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }

    /**
     * Plain long, so an unset business bill id reads 0; asstEntity, the entity of that bill, stays
     * null until set.
     */
    public long getAsstBillId() {
        return asstBillId;
    }

    public void setAsstBillId(long asstBillId) {
        this.asstBillId = asstBillId;
    }

    public String getAsstEntity() {
        return asstEntity;
    }

    public void setAsstEntity(String asstEntity) {
        this.asstEntity = asstEntity;
    }

    public boolean isMainOp() {
        return mainOp;
    }

    public void setMainOp(boolean mainOp) {
        this.mainOp = mainOp;
    }

    public boolean isConfirmLogo() {
        return confirmLogo;
    }

    public void setConfirmLogo(boolean confirmLogo) {
        this.confirmLogo = confirmLogo;
    }

    /**
     * Null until setBotpMap is called; returns the stored Long-to-Long map itself, so callers must
     * null-check before lookups.
     */
    public Map<Long, Long> getBotpMap() {
        return botpMap;
    }

    public void setBotpMap(Map<Long, Long> botpMap) {
        this.botpMap = botpMap;
    }

    public void setAsstactIdToMasterIdMap(Map<Long,Long> asstactIdToMasterIdMap) {
        this.asstactIdToMasterIdMap = asstactIdToMasterIdMap;
    }

    public Map<Long,Long> getAsstactIdToMasterIdMap() {
        return this.asstactIdToMasterIdMap;
    }

    public boolean isUnSettleByReturn() {
        return unSettleByReturn;
    }

    public void setUnSettleByReturn(boolean unSettleByReturn) {
        this.unSettleByReturn = unSettleByReturn;
    }

    public boolean isRedVerifyRecord() {
        return redVerifyRecord;
    }

    public void setRedVerifyRecord(boolean redVerifyRecord) {
        this.redVerifyRecord = redVerifyRecord;
    }

    /**
     * Null until set; elements are stored untyped as Object, so readers must cast them to the key
     * type they expect.
     */
    public List<Object> getRecordPks() {
        return recordPks;
    }

    public void setRecordPks(List<Object> recordPks) {
        this.recordPks = recordPks;
    }

    @SdkDeprecated
    public boolean isAdjust() {
        return isAdjust;
    }

    public void setAdjust(boolean adjust) {
        isAdjust = adjust;
    }

    /**
     * Unlike the other collections this one starts as an empty ArrayList sized for 64 elements, so
     * it is never null on a new scheme; setParamList can still replace it with null.
     */
    @Deprecated
    public List<Map<String, Object>> getParamList() {
        return paramList;
    }

    @Deprecated
    public void setParamList(List<Map<String, Object>> paramList) {
        this.paramList = paramList;
    }

    public String getMatchServiceClass() {
        return matchServiceClass;
    }

    public void setMatchServiceClass(String matchServiceClass) {
        this.matchServiceClass = matchServiceClass;
    }
    @SdkDeprecated
    public String getSettleRelation() {
        return settleRelation;
    }

    public void setSettleRelation(String settleRelation) {
        this.settleRelation = settleRelation;
    }

    public boolean isClaim() {
        return isClaim;
    }

    public void setClaim(boolean claim) {
        isClaim = claim;
    }

    /**
     * isMatchDiffCurrency and diffCurrencySettle are separate flags with no link between them
     * here; setting one leaves the other unchanged.
     */
    public boolean isMatchDiffCurrency() {
        return isMatchDiffCurrency;
    }

    public void setMatchDiffCurrency(boolean matchDiffCurrency) {
        isMatchDiffCurrency = matchDiffCurrency;
    }

    // 付款属性结算需要的参数start ==========================
    public PayDimensionHelper.DimFieldMappingResult getMainDimMapping() {
        return mainDimMapping;
    }

    public void setMainDimMapping(PayDimensionHelper.DimFieldMappingResult mainDimMapping) {
        this.mainDimMapping = mainDimMapping;
    }

    public PayDimensionHelper.DimFieldMappingResult getAsstDimMapping() {
        return asstDimMapping;
    }

    public void setAsstDimMapping(PayDimensionHelper.DimFieldMappingResult asstDimMapping) {
        this.asstDimMapping = asstDimMapping;
    }
    /**
     * unSettleByListOP, unSettleByReturn and unSettleByWriteOff are separate flags for different
     * reverse-settlement triggers; none is cleared when another is set.
     */
    public boolean isUnSettleByWriteOff() {
        return unSettleByWriteOff;
    }

    public void setUnSettleByWriteOff(boolean unSettleByWriteOff) {
        this.unSettleByWriteOff = unSettleByWriteOff;
    }

    /**
     * Set independently of settleEntryParam; a scheme may hold 2 for the core bill and 0 for the
     * business bill, and each side is read on its own.
     */
    public int getAsstSettleEntryParam() {
        return asstSettleEntryParam;
    }

    public void setAsstSettleEntryParam(int asstSettleEntryParam) {
        this.asstSettleEntryParam = asstSettleEntryParam;
    }

    /**
     * onlyByDim and priorityByDim are independent; both can be true at once, and nothing here says
     * which one wins.
     */
    public boolean isOnlyByDim() {
        return onlyByDim;
    }

    public void setOnlyByDim(boolean onlyByDim) {
        this.onlyByDim = onlyByDim;
    }

    public boolean isPriorityByDim() {
        return priorityByDim;
    }

    public void setPriorityByDim(boolean priorityByDim) {
        this.priorityByDim = priorityByDim;
    }

    /**
     * Not computed from mainDimMapping and asstDimMapping; it holds only what setAllDimensionIds
     * stored, so a caller replacing either mapping must also reset this collection to keep the
     * filter in step.
     */
    public Collection<Long> getAllDimensionIds() {
        return allDimensionIds;
    }

    public void setAllDimensionIds(Collection<Long> allDimensionIds) {
        this.allDimensionIds = allDimensionIds;
    }

    /**
     * False on a new scheme and not printed by toString, so logged schemes never show this flag.
     */
    public boolean isAsstAndCurSame() {
        return asstAndCurSame;
    }

    public void setAsstAndCurSame(boolean asstAndCurSame) {
        this.asstAndCurSame = asstAndCurSame;
    }
    // 付款属性结算需要的参数end ==========================
    @Override
    public String toString() {
        // Lists the main flags, the two entry params and settleDate only. rpaSchemeSettle,
        // transferPay, isAdjust, the ids, all maps and the payment-attribute fields are left out,
        // so two schemes differing only there print alike. A new scheme prints settle=false,
        // settleEntryParam=0 and settleDate=null.
        return "SettleSchemeVO{" +
                "settle=" + settle +
                ", settleSelf=" + settleSelf +
                ", manual=" + manual +
                ", onlyByBotp=" + onlyByBotp +
                ", isclaim=" + isClaim +
                ", onlyByCoreBill=" + onlyByCoreBill +
                ", onlyByConBill=" + onlyByConBill +
                ", byMaterial=" + byMaterial +
                ", liquidateSettle=" + liquidateSettle +
                ", schemeSettle=" + schemeSettle +
                ", diffCurrencySettle=" + diffCurrencySettle +
                ", premAutoSettle=" + premAutoSettle +
                ", mainOp=" + mainOp +
                ", unSettleByListOP=" + unSettleByListOP +
                ", settleEntryParam=" + settleEntryParam +
                ", asstSettleEntryParam=" + asstSettleEntryParam +
                ", allVerify=" + allVerify +
                ", settleDate=" + settleDate +
                ", confirmLogo=" + confirmLogo +
                '}';
    }

}
