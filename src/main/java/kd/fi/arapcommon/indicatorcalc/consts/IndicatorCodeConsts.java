/*
 * Holds the indicator code strings and the bill field names used by the receivable, payable and
 * payment-request indicator calculations. ALL_INDICATOR_CODES lists all 46 codes in a fixed order.
 * Four getters each build a fresh HashSet for one group: 16 receivable codes, 14 payable codes, 10
 * payment-request codes and 4 reverse-close codes. These groups share no code and together cover
 * 44 of the 46, because the two period-information codes appear only in the array.
 * ReverseCloseRecordGenerateHelper writes createtime and org as literals rather than through the
 * field constants here, so renaming a constant does not change that helper.
 */
package kd.fi.arapcommon.indicatorcalc.consts;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 常量类，定义指标编码
 */
public class IndicatorCodeConsts {
	// 销售单及时率(按单数—按年)
	public static final String DOC_TIMELINESS_SQ_AR_Y = "docs_timeliness_sq_invoicear_y";
	// 销售单及时率(按单数—按月)
	public static final String DOC_TIMELINESS_SQ_AR_M = "docs_timeliness_sq_invoicear_m";
	// 采购单及时率(按单数—按年)
	public static final String DOC_TIMELINESS_SQ_AP_Y = "docs_timeliness_sq_invoiceap_y";
	// 采购单及时率(按单数—按月)
	public static final String DOC_TIMELINESS_SQ_AP_M = "docs_timeliness_sq_invoiceap_m";
	// 销售单单据累计量(按年)
	public static final String DOC_CR_AR_Y = "docs_cr_invoicear_y";
	// 销售单单据累计量(按月)
	public static final String DOC_CR_AR_M = "docs_cr_invoicear_m";
	// 采购单单据累计量(按年)
	public static final String DOC_CR_AP_Y = "docs_cr_invoiceap_y";
	// 采购单单据累计量(按月)
	public static final String DOC_CR_AP_M = "docs_cr_invoiceap_m";
	// 销售单日均增长量(按年)
	public static final String DOC_ADD_AR_Y = "docs_add_invoicear_y";
	// 销售单日均增长量(按月)
	public static final String DOC_ADD_AR_M = "docs_add_invoicear_m";
	// 采购单日均增长量(按年)
	public static final String DOC_ADD_AP_Y = "docs_add_invoiceap_y";
	// 采购单日均增长量(按月)
	public static final String DOC_ADD_AP_M = "docs_add_invoiceap_m";
	// 发货单→销售单平均拆分率(按年)
	public static final String SD_DELIVERY_Y = "sd_deliverytoinvoice_y";
	// 发货单→销售单平均拆分率(按月)
	public static final String SD_DELIVERY_M = "sd_deliverytoinvoice_m";
	// 销售单源头单据累计量(按年)
	public static final String DOC_CR_SOURCE_AR_Y = "docs_cr_source_invoicear_y";
	// 销售单源头单据累计量(按月)
	public static final String DOC_CR_SOURCE_AR_M = "docs_cr_source_invoicear_m";
	// 采购单源头单据累计量(按年)
	public static final String DOC_CR_SOURCE_AP_Y = "docs_cr_source_invoiceap_y";
	// 采购单源头单据累计量(按月)
	public static final String DOC_CR_SOURCE_AP_M = "docs_cr_source_invoiceap_m";
	// 应收单审批及时率(按年)
	public static final String APPROVAL_TIMELINESS_AR_Y = "approval_timeliness_invoicear_y";
	// 应收单审批及时率(按单数—按月)
	public static final String APPROVAL_TIMELINESS_AR_M = "approval_timeliness_invoicear_m";
	// 应付单审批及时率(按年)
	public static final String APPROVAL_TIMELINESS_AP_Y = "approval_timeliness_invoiceap_y";
	// 应付单审批及时率(按月)
	public static final String APPROVAL_TIMELINESS_AP_M = "approval_timeliness_invoiceap_m";
	// 应收单处理及时率(按年)
	public static final String DOC_TIMELINESS_AR_Y = "docs_timeliness_invoicear_y";
	// 应收单处理及时率(按月)
	public static final String DOC_TIMELINESS_AR_M = "docs_timeliness_invoicear_m";
	// 应付单处理及时率(按年)
	public static final String DOC_TIMELINESS_AP_Y = "docs_timeliness_invoiceap_y";
	// 应付单处理及时率(按月)
	public static final String DOC_TIMELINESS_AP_M = "docs_timeliness_invoiceap_m";
	// 应收单维护时效(按年)
	public static final String DOC_TIMELINESS_SUP_AR_Y = "docs_timeliness_suptime_invoicear_y";
	// 应收单维护时效(按月)
	public static final String DOC_TIMELINESS_SUP_AR_M = "docs_timeliness_suptime_invoicear_m";
	// 应付单维护时效(按年)
	public static final String DOC_TIMELINESS_SUP_AP_Y = "docs_timeliness_suptime_invoiceap_y";
	// 应付单维护时效(按月)
	public static final String DOC_TIMELINESS_SUP_AP_M = "docs_timeliness_suptime_invoiceap_m";
	// AR反结账率(按年)
	public static final String REVERSE_CLOSE_AR_Y = "ar_reverseclosing_y";
	// AR反结账率(按月)
	public static final String REVERSE_CLOSE_AR_M = "ar_reverseclosing_m";
	// AP反结账率(按年)
	public static final String REVERSE_CLOSE_AP_Y = "ap_reverseclosing_y";
	// AP反结账率(按月)
	public static final String REVERSE_CLOSE_AP_M = "ap_reverseclosing_m";

	// AR期间信息(按月)
	public static final String PERIOD_INFORMATION_AR = "ar_periodInformation";

	// AP期间信息(按月)
	public static final String PERIOD_INFORMATION_AP = "ap_periodInformation";
	// 付款申请自动处理及时率(按年)
	public static final String APPROVAL_TIMELINESS_PAY_Y = "approval_timeliness_payrequest_y";
	// 付款申请自动处理及时率(按月)
	public static final String APPROVAL_TIMELINESS_PAY_M = "approval_timeliness_payrequest_m";

	// AP某期间/累计新增付款申请单量(按年)
	public static final String DOC_ADD_PAY_Y = "docs_add_payrequest_y";
	// AP某期间/累计新增付款申请单量(按月)
	public static final String DOC_ADD_PAY_M = "docs_add_payrequest_m";

	// 付款申请单及时率(按年)
	public static final String DOC_TIMELINESS_SQ_PAY_Y = "docs_timeliness_sq_payrequest_y";
	// 付款申请单及时率(按月)
	public static final String DOC_TIMELINESS_SQ_PAY_M = "docs_timeliness_sq_payrequest_m";

	// 付款申请维护时效(按年)
	public static final String DOC_TIMELINESS_SUP_PAY_Y = "docs_timeliness_suptime_payrequest_y";
	// 付款申请维护时效(按月)
	public static final String DOC_TIMELINESS_SUP_PAY_M = "docs_timeliness_suptime_payrequest_m";
	// 付款申请处理及时率(按年)
	public static final String DOC_TIMELINESS_PAY_Y = "docs_timeliness_payrequest_y";
	// 付款申请处理及时率(按月)
	public static final String DOC_TIMELINESS_PAY_M = "docs_timeliness_payrequest_m";

	// 查询参数

	// 创建时间(createtime)
	public static final String CREATE_DATE = "createtime";
	// 审核时间(auditdate)
	public static final String AUDIT_DATE = "auditdate";
	// 单据日期(bizdate)
	public static final String BIZ_DATE = "bizdate";
	// 单据状态(billstatus)
	public static final String BILL_STATUS = "billstatus";
	// 组织(org)
	public static final String ORG = "org";
	// 申请日期(applydate)
	public static final String PAY_DATE = "applydate";

	/**
	 * Contains every code constant exactly once, 46 in all, and is the only collection that holds
	 * PERIOD_INFORMATION_AR and PERIOD_INFORMATION_AP. A new code has to be added both here and to
	 * the matching getter below, or one of the two views will lack it. Iterating the array follows
	 * this declaration order, which the HashSet getters do not keep.
	 */
	public static final String[] ALL_INDICATOR_CODES = { // 销售单及时率(按单数—按年)
			DOC_TIMELINESS_SQ_AR_Y,
			// 销售单及时率(按单数—按月)
			DOC_TIMELINESS_SQ_AR_M,
			// 采购单及时率(按单数—按年)
			DOC_TIMELINESS_SQ_AP_Y,
			// 采购单及时率(按单数—按月)
			DOC_TIMELINESS_SQ_AP_M,
			// 销售单单据累计量(按年)
			DOC_CR_AR_Y,
			// 销售单单据累计量(按月)
			DOC_CR_AR_M,
			// 采购单单据累计量(按年)
			DOC_CR_AP_Y,
			// 采购单单据累计量(按月)
			DOC_CR_AP_M,
			// 销售单日均增长量(按年)
			DOC_ADD_AR_Y,
			// 销售单日均增长量(按月)
			DOC_ADD_AR_M,
			// 采购单日均增长量(按年)
			DOC_ADD_AP_Y,
			// 采购单日均增长量(按月)
			DOC_ADD_AP_M,
			// 发货单→销售单平均拆分率(按年)
			SD_DELIVERY_Y,
			// 发货单→销售单平均拆分率(按月)
			SD_DELIVERY_M,
			// 销售单源头单据累计量(按年)
			DOC_CR_SOURCE_AR_Y,
			// 销售单源头单据累计量(按月)
			DOC_CR_SOURCE_AR_M,
			// 采购单源头单据累计量(按年)
			DOC_CR_SOURCE_AP_Y,
			// 采购单源头单据累计量(按月)
			DOC_CR_SOURCE_AP_M,
			// 应收单审批及时率(按年)
			APPROVAL_TIMELINESS_AR_Y,
			// 应收单审批及时率(按单数—按月)
			APPROVAL_TIMELINESS_AR_M,
			// 应付单审批及时率(按年)
			APPROVAL_TIMELINESS_AP_Y,
			// 应付单审批及时率(按月)
			APPROVAL_TIMELINESS_AP_M,
			// 应收单处理及时率(按年)
			DOC_TIMELINESS_AR_Y,
			// 应收单处理及时率(按月)
			DOC_TIMELINESS_AR_M,
			// 应付单处理及时率(按年)
			DOC_TIMELINESS_AP_Y,
			// 应付单处理及时率(按月)
			DOC_TIMELINESS_AP_M,
			// 应收单维护时效(按年)
			DOC_TIMELINESS_SUP_AR_Y,
			// 应收单维护时效(按月)
			DOC_TIMELINESS_SUP_AR_M,
			// 应付单维护时效(按年)
			DOC_TIMELINESS_SUP_AP_Y,
			// 应付单维护时效(按月)
			DOC_TIMELINESS_SUP_AP_M,
			// AR反结账率(按年)
			REVERSE_CLOSE_AR_Y,
			// AR反结账率(按月)
			REVERSE_CLOSE_AR_M,
			// AP反结账率(按年)
			REVERSE_CLOSE_AP_Y,
			// AP反结账率(按月)
			REVERSE_CLOSE_AP_M,
			// AR期间信息(按月)
			PERIOD_INFORMATION_AR,
			// AP期间信息(按月)
			PERIOD_INFORMATION_AP ,
			// 付款申请自动处理及时率(按年)
			APPROVAL_TIMELINESS_PAY_Y,
			// 付款申请自动处理及时率(按月)
			APPROVAL_TIMELINESS_PAY_M,

			// AP某期间/累计新增付款申请单量(按年)
			DOC_ADD_PAY_Y,
			// AP某期间/累计新增付款申请单量(按月)
			DOC_ADD_PAY_M,

			// 付款申请单及时率(按年)
			DOC_TIMELINESS_SQ_PAY_Y,
			// 付款申请单及时率(按月)
			DOC_TIMELINESS_SQ_PAY_M,

			// 付款申请维护时效(按年)
			DOC_TIMELINESS_SUP_PAY_Y,
			// 付款申请维护时效(按月)
			DOC_TIMELINESS_SUP_PAY_M,
			// 付款申请处理及时率(按年)
			DOC_TIMELINESS_PAY_Y,
			// 付款申请处理及时率(按月)
			DOC_TIMELINESS_PAY_M



	};


	/**
	 * Returns a new mutable set on every call, so a caller may add or remove codes without
	 * affecting any other caller. It holds eight receivable kinds, each in a year and a month
	 * form, 16 codes in all. The receivable reverse-close and period-information codes are not in
	 * it.
	 */
	public static Set<String> getAllArIndicatorCodes(){
		// The initial capacity of 16 is only a sizing hint, and the set grows as needed.
		Set<String> arIndicatorCodes = new HashSet<>(16);
		arIndicatorCodes.add(DOC_TIMELINESS_SQ_AR_Y);
		arIndicatorCodes.add(DOC_TIMELINESS_SQ_AR_M);
		arIndicatorCodes.add(DOC_TIMELINESS_AR_Y);
		arIndicatorCodes.add(DOC_TIMELINESS_AR_M);
		arIndicatorCodes.add(DOC_TIMELINESS_SUP_AR_Y);
		arIndicatorCodes.add(DOC_TIMELINESS_SUP_AR_M);
		arIndicatorCodes.add(DOC_CR_AR_Y);
		arIndicatorCodes.add(DOC_CR_AR_M);
		arIndicatorCodes.add(DOC_ADD_AR_Y);
		arIndicatorCodes.add(DOC_ADD_AR_M);
		arIndicatorCodes.add(DOC_CR_SOURCE_AR_Y);
		arIndicatorCodes.add(DOC_CR_SOURCE_AR_M);
		arIndicatorCodes.add(APPROVAL_TIMELINESS_AR_Y);
		arIndicatorCodes.add(APPROVAL_TIMELINESS_AR_M);
		// The delivery-to-invoice split pair is added only here, and getAllApIndicatorCodes has no
		// matching pair. That is why this set has 16 codes and the payable set has 14.
		arIndicatorCodes.add(SD_DELIVERY_Y);
		arIndicatorCodes.add(SD_DELIVERY_M);
		return arIndicatorCodes;
	}

	/**
	 * Mirrors getAllArIndicatorCodes for the payable side and builds a fresh set on each call. It
	 * holds the same seven kinds in year and month form, 14 codes, with no delivery-split pair.
	 * The AP reverse-close codes are in getAllReverseCloseIndicatorCodes, and the AP
	 * period-information code is in no set.
	 */
	public static Set<String> getAllApIndicatorCodes(){
		Set<String> apIndicatorCodes = new HashSet<>(16);
		apIndicatorCodes.add(DOC_TIMELINESS_SQ_AP_Y);
		apIndicatorCodes.add(DOC_TIMELINESS_SQ_AP_M);
		apIndicatorCodes.add(DOC_TIMELINESS_AP_Y);
		apIndicatorCodes.add(DOC_TIMELINESS_AP_M);
		apIndicatorCodes.add(DOC_TIMELINESS_SUP_AP_Y);
		apIndicatorCodes.add(DOC_TIMELINESS_SUP_AP_M);
		apIndicatorCodes.add(DOC_CR_AP_Y);
		apIndicatorCodes.add(DOC_CR_AP_M);
		apIndicatorCodes.add(DOC_ADD_AP_Y);
		apIndicatorCodes.add(DOC_ADD_AP_M);
		apIndicatorCodes.add(DOC_CR_SOURCE_AP_Y);
		apIndicatorCodes.add(DOC_CR_SOURCE_AP_M);
		apIndicatorCodes.add(APPROVAL_TIMELINESS_AP_Y);
		apIndicatorCodes.add(APPROVAL_TIMELINESS_AP_M);
		return apIndicatorCodes;
	}

	/**
	 * Builds a fresh HashSet from a fixed list of the ten payment-request codes, five kinds each
	 * in year and month form. None of them appears in the payable set, so the payable and
	 * payment-request groups never overlap.
	 */
	public static Set<String> getAllPayIndicatorCodes(){
		Set<String> apIndicatorCodes = new HashSet<>(Arrays.asList(
				// 付款申请自动处理及时率(按年)
				APPROVAL_TIMELINESS_PAY_Y,
				// 付款申请自动处理及时率(按月)
				APPROVAL_TIMELINESS_PAY_M,

				// AP某期间/累计新增付款申请单量(按年)
				DOC_ADD_PAY_Y,
				// AP某期间/累计新增付款申请单量(按月)
				DOC_ADD_PAY_M,

				// 付款申请单及时率(按年)
				DOC_TIMELINESS_SQ_PAY_Y,
				// 付款申请单及时率(按月)
				DOC_TIMELINESS_SQ_PAY_M,

				// 付款申请维护时效(按年)
				DOC_TIMELINESS_SUP_PAY_Y,
				// 付款申请维护时效(按月)
				DOC_TIMELINESS_SUP_PAY_M,
				// 付款申请处理及时率(按年)
				DOC_TIMELINESS_PAY_Y,
				// 付款申请处理及时率(按月)
				DOC_TIMELINESS_PAY_M

		));
		// Duplicate entries in the list would collapse silently in the set. The ten listed codes
		// are distinct, so the result always has size 10.
		return apIndicatorCodes;
	}




	/**
	 * Returns the four reverse-close codes for receivables and payables together in one new set. A
	 * caller that wants only one side has to test each code itself. Copying Arrays.asList into a
	 * HashSet makes the result mutable and independent of other calls.
	 */
	public static Set<String> getAllReverseCloseIndicatorCodes(){
		return new HashSet<>(Arrays.asList(
				// AR反结账率(按年)
				REVERSE_CLOSE_AR_Y,
				// AR反结账率(按月)
				REVERSE_CLOSE_AR_M,
				// AP反结账率(按年)
				REVERSE_CLOSE_AP_Y,
				// AP反结账率(按月)
				REVERSE_CLOSE_AP_M
		));
	}
}
