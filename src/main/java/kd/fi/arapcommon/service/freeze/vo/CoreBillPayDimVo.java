/*
 * Extends the document value with a cost-accounting dimension id, a supplier master id, a settle
 * model that defaults to 1, pending settlement entries grouped under Long keys, and prepayment
 * amounts per dimension. Both maps are filled through put methods and returned directly by their
 * getters, so callers share and can change the live maps. Equality is inherited, so these objects
 * still compare only by coreBillId.
 */
package kd.fi.arapcommon.service.freeze.vo;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 应付业务单据成本核算维度信息：在业务单据信息基础上记录成本核算维度、供应商主数据、结算模式、待结算分录及按维度的预付金额
 */
public class CoreBillPayDimVo extends CoreBilVo {
	
	protected final static Log logger = LogFactory.getLog(CoreBillPayDimVo.class);

	private static final long serialVersionUID = 202605270958050001L;
	
	/**
	 * 成本核算维度主键
	 */
	private Long payDimensionId = 0L;
	
	/**
	 * 供应商主数据
	 */
	private Long supplierMasterId = 0L;
	
	/**
	 * 核心单据结算模式，默认为1
	 */
	private int settleModel = 1;
	
	/**
	 * 待结算信息
	 *  val：单据分录主键Set
	 */
	private Map<Long, Set<Long>> payBillIdMap = new HashMap<>(16);

	/**
	 * 成本核算维度及其预付金额
	 *  key：维度值
	 *  val：预付金额与已付预付金额
	 */
	private Map<String, Map<BigDecimal, BigDecimal>> dimAmountMap = new HashMap<>();

	public Long getPayDimensionId() {
		return payDimensionId;
	}

	public CoreBillPayDimVo setPayDimensionId(Long payDimensionId) {
		this.payDimensionId = payDimensionId;
		return this;
	}

	public Long getSupplierMasterId() {
		return supplierMasterId;
	}

	public CoreBillPayDimVo setSupplierMasterId(Long supplierMasterId) {
		this.supplierMasterId = supplierMasterId;
		return this;
	}
	

	public Map<String, Map<BigDecimal, BigDecimal>> getDimAmountMap() {
		return dimAmountMap;
	}

	public int getSettleModel() {
		return settleModel;
	}

	public CoreBillPayDimVo setSettleModel(int settleModel) {
		this.settleModel = settleModel;
		return this;
	}

	public Map<Long, Set<Long>> getPayBillIdMap() {
		return payBillIdMap;
	}

	public CoreBillPayDimVo putPayBillIdMap(Map<Long, Set<Long>> payBillIdMap) {
		// putAll merges by key, so a key already present gets the new Set in place of its old one
		// rather than a union of both. A null argument throws NullPointerException.
		this.payBillIdMap.putAll(payBillIdMap);
		return this;
	}

	public CoreBillPayDimVo putDimAmountMap(String dimValue, BigDecimal prePayAmount, BigDecimal paidPrePayAmount) {
		// Each dimension value gets an inner map from prepayment amount to paid amount, created on
		// first use. BigDecimal keys compare with scale, so 100 and 100.00 become two separate
		// entries.
		this.dimAmountMap.computeIfAbsent(dimValue, k -> new HashMap<>())
				.put(prePayAmount, paidPrePayAmount);
		return this;
	}
	
	/**
	 * 获取全部待结算分录主键
	 * 
	 * @return Set<Long>
	 */
	public Set<Long> getPayBillEntryIds() {
		// Flattens every Set into one result, so an entry id listed under two keys appears once;
		// an empty map gives an empty set.
		return this.payBillIdMap.values().stream().flatMap(Collection::stream)
				.collect(Collectors.toSet());
	}

	@Override
	public String toString() {
		return "CoreBillPayDimVo [settleOrgId=" + settleOrgId + ", coreBilltype=" + coreBillType + ", coreBillId=" + coreBillId + ", coreBillNo="
				+ coreBillNo + ", payDimensionId=" + payDimensionId + ", supplierMasterId=" + supplierMasterId + ", dimAmountMap="
				+ dimAmountMap + ", settleModel=" + settleModel + ", payBillIdMap=" + payBillIdMap + "]";
	}
	

}
