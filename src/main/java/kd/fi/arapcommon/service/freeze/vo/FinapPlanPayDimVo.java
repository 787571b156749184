/*
 * Carries one payable plan line with its contract, core document, org and supplier, plus
 * prepayment amounts keyed by dimension id, and decides through isFreeze whether that line must be
 * frozen. Callers store amounts with putPlanDimAmtMap under the core document id and the contract
 * id, because isFreeze looks up both ids in that one map. The decision reads only the first amount
 * pair stored for each id and compares the paid amount against the required prepayment. Setters
 * return this for chaining, while the two put methods return nothing.
 */
package kd.fi.arapcommon.service.freeze.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 应付计划维度信息：包含计划、合同、核心单据、供应商主数据及按维度的预付金额，用于判断应付计划是否冻结
 */
public class FinapPlanPayDimVo implements Serializable {
	
	protected final static Log logger = LogFactory.getLog(FinapPlanPayDimVo.class);

	private static final long serialVersionUID = 202605231613000001L;
	
	/**
	 * 应付计划主键
	 */
	private long finapId;
	
	/**
	 * 应付计划编号
	 */
	private String billno;
	
	/**
	 * 维度主键
	 */
	private long payDimId;
	
	private long planId;
	
	/**
	 * 组织主键
	 */
	private long orgId = 0L;
	
	/**
	 * 合同主键
	 */
	private long planContractId;
	
	/**
	 * 计划合同
	 */
	private String planContract;
	
	/**
	 * 业务对象标识
	 */
	private String planCoreBilltype;
	
	/**
	 * 业务单据主键
	 */
	private long planCoreBillId;
	
	/**
	 * 按维度的预付金额
	 *  key：维度主键（核心单据主键或合同主键）
	 *  val：预付金额与已付预付金额
	 */
	private Map<Long, Map<BigDecimal, BigDecimal>> planDimAmtMap = new HashMap<>(16);
	
	/**
	 * 维度id与值对应关系
	 *  key：维度id
	 *  val：维度值
	 *  
	 */
	private Map<Long, String> planDimMap = new HashMap<>(16);
	
	/**
	 * 供应商主数据
	 */
	private long supplierMasterId = 0L;

	public long getFinapId() {
		return finapId;
	}

	public FinapPlanPayDimVo setFinapId(long finapId) {
		this.finapId = finapId;
		return this;
	}

	public String getBillno() {
		return billno;
	}

	public FinapPlanPayDimVo setBillno(String billno) {
		this.billno = billno;
		return this;
	}
	
	public long getPayDimId() {
		return payDimId;
	}

	public FinapPlanPayDimVo setPayDimId(long payDimId) {
		this.payDimId = payDimId;
		return this;
	}

	public long getPlanId() {
		return planId;
	}

	public FinapPlanPayDimVo setPlanId(long planId) {
		this.planId = planId;
		return this;
	}

	public long getOrgId() {
		return orgId;
	}

	public FinapPlanPayDimVo setOrgId(long orgId) {
		this.orgId = orgId;
		return this;
	}

	public long getPlanContractId() {
		return planContractId;
	}

	public FinapPlanPayDimVo setPlanContractId(long planContractId) {
		this.planContractId = planContractId;
		return this;
	}

	public String getPlanContract() {
		return planContract;
	}

	public FinapPlanPayDimVo setPlanContract(String planContract) {
		this.planContract = planContract;
		return this;
	}

	public String getPlanCoreBilltype() {
		return planCoreBilltype;
	}

	public FinapPlanPayDimVo setPlanCoreBilltype(String planCoreBilltype) {
		this.planCoreBilltype = planCoreBilltype;
		return this;
	}

	public long getPlanCoreBillId() {
		return planCoreBillId;
	}

	public FinapPlanPayDimVo setPlanCoreBillId(long planCoreBillId) {
		this.planCoreBillId = planCoreBillId;
		return this;
	}
	
	public void putPlanDimAmtMap(Long key, BigDecimal prePayAmt, BigDecimal paidPrePayAmt) {
		// The inner map is created on first use for each key. A later call with a different
		// prepayment amount adds a second pair, but isFreeze reads only whichever pair iteration
		// yields first.
		this.planDimAmtMap.computeIfAbsent(key, k -> new HashMap<>())
		.put(prePayAmt, paidPrePayAmt);
	}

	public Map<Long, Map<BigDecimal, BigDecimal>> getPlanDimAmtMap() {
		return planDimAmtMap;
	}

	public Map<Long, String> getPlanDimMap() {
		return planDimMap;
	}

	public void putPlanDimMap(Long key, String value) {
		// A repeated key replaces its earlier value.
		this.planDimMap.put(key, value);
	}
	
	public long getSupplierMasterId() {
		return supplierMasterId;
	}

	public FinapPlanPayDimVo setSupplierMasterId(long supplierMasterId) {
		this.supplierMasterId = supplierMasterId;
		return this;
	}
	
	/**
	 * 判断应付计划是否冻结
	 */
	public boolean isFreeze() {
		logger.info("判断付款计划是否冻结, 计划行信息：{}", this.toString());
		// 应付计划维度集合为空时，无需冻结
		if (getPlanDimAmtMap() == null || getPlanDimAmtMap().isEmpty()) {
			return false;
		}

		// 核心单据预付金额
		Map<BigDecimal, BigDecimal> coreBillAmtMap = getPlanDimAmtMap().get(getPlanCoreBillId());
		// 合同预付金额
		Map<BigDecimal, BigDecimal> contractBillAmtMap = getPlanDimAmtMap().get(getPlanContractId());
		// If both the core document id and the contract id have missing or empty amounts, there is
		// no prepayment requirement and the line is not frozen. The lookups autobox the long ids,
		// so an unset contract id looks up key 0.
		if ((coreBillAmtMap == null || coreBillAmtMap.isEmpty())
				&& (contractBillAmtMap == null || contractBillAmtMap.isEmpty())) {
			logger.info("判断付款计划是否冻结: 核心单据和合同都没有预付金额");
			return false;
		}

		BigDecimal corePrePayAmt = null;
		BigDecimal corePaidPrePayAmt = null;
		if (coreBillAmtMap != null && !coreBillAmtMap.isEmpty()) {
			// Only the first pair from iteration is used; when a HashMap holds several pairs,
			// which one comes first is not fixed.
			Map.Entry<BigDecimal, BigDecimal> entry = coreBillAmtMap.entrySet().iterator().next();
			corePrePayAmt = entry.getKey();
			corePaidPrePayAmt = entry.getValue();
		}

		BigDecimal contractPrePayAmt = null;
		BigDecimal contractPaidPrePayAmt = null;
		if (contractBillAmtMap != null && !contractBillAmtMap.isEmpty()) {
			Map.Entry<BigDecimal, BigDecimal> contractEntry = contractBillAmtMap.entrySet().iterator().next();
			contractPrePayAmt = contractEntry.getKey();
			contractPaidPrePayAmt = contractEntry.getValue();
		}

		// This is true only when every non-empty amount map yields a first pair with a null
		// prepayment key; with nothing required on either side, there is no freeze.
		if (corePrePayAmt == null && contractPrePayAmt == null) {
			logger.info("判断付款计划是否冻结: 核心单据和合同都没有预付金额");
			return false;
		}

		// 核心单据已付金额为空
		if (corePaidPrePayAmt == null) {
			// 采购订单且有合同时，继续检查合同
			if ("pm_purorderbill".equals(getPlanCoreBilltype()) && getPlanContractId() != 0) {
				// A purchase order with a nonzero contract id falls back to the contract and
				// freezes unless the contract shows a prepayment that is fully paid. For example,
				// 500 required with 500 paid gives no freeze, while 500 required with 300 paid
				// freezes.
				logger.info("判断付款计划冻结: 核心单据{}没有下推预付金额，进一步判断合同{}", getPlanCoreBillId(), getPlanContractId());

				// 合同没有预付金额
				if (contractPrePayAmt == null) {
					logger.info("付款计划冻结: 合同{}没有预付款", getPlanContractId());
					return true;
				}

				// 合同已付预付款小于合同预付款
				if (contractPaidPrePayAmt == null || contractPaidPrePayAmt.compareTo(contractPrePayAmt) < 0) {
					logger.info("付款计划冻结: 合同{}预付款{}未付完，已付{}", getPlanContractId(), contractPrePayAmt,
							contractPaidPrePayAmt);
					return true;
				}

			} else {
				// Any other type, or a purchase order with contract id 0, freezes as soon as the
				// core document has no paid amount, even if the contract is fully paid.
				logger.info("付款计划冻结: 核心单据{}没有下推预付金额", getPlanCoreBillId());
				return true;
			}
		} else if (corePaidPrePayAmt.compareTo(corePrePayAmt) < 0) {
			// A core document with 100 required and 60 paid freezes, since 60 compares below 100;
			// a paid amount of 100 or more falls through to false.
			logger.info("付款计划冻结: 核心单据{}预付金额未付完", getPlanCoreBillId());
			return true;
		}

		// Reached when the core paid amount covers its prepayment, or when the purchase-order
		// contract check passed.
		return false;
	}

	
	@Override
	public String toString() {
		return "FinapPlanPayDimVo{" +
				"finapId=" + finapId +
				", billno='" + billno +
				", payDimId=" + payDimId +
				", planId=" + planId +
				", orgId=" + orgId +
				", planContractId=" + planContractId +
				", planContract='" + planContract + '\'' +
				", planCoreBilltype='" + planCoreBilltype + '\'' +
				", planCoreBillId=" + planCoreBillId +
				", planDimAmtMap=" + planDimAmtMap +
				", planDimMap=" + planDimMap +
				", supplierMasterId=" + supplierMasterId +
				'}';
	}
}
