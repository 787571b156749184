/*
 * String keys for a manual settlement form: control and toolbar keys, entity numbers of the bills
 * that can be listed for settlement, field keys for a main bill list and an assistant bill list,
 * plus callback ids and a cache key. The class holds constants only, so changing a value changes
 * which control, entity or field every caller reaches. Main and assistant keys come in matched
 * pairs, and each asst_ field key is its main counterpart with that prefix added, so the two lists
 * never share a field key.
 */
package kd.fi.arapcommon.consts;

/**
 * 手工核销视图模型常量
 */
public class ManualSettleViewModel {

	public static final String QUERYPANEL = "querypanel";
	public static final String TOOLBARPANEL = "toolbarpanel";
	public static final String TOOLBAR = "toolbarap";
	public static final String SETTLERELATION = "settlerelation";
	public static final String SETTLEPARAM = "settleparam";
	public static final String SCHEMENAME = "schemename";
	public static final String SCHEMEPANEL = "schemepanel";
	/**
	 * The grid, advanced bill, name label and summary keys that follow also come as main and asst
	 * pairs.
	 */
	public static final String MAINFILTERGRID = "mainfiltergrid";
	public static final String ASSTFILTERGRID = "asstfiltergrid";
	public static final String ADV_MAINBILL = "adv_mainbill";
	public static final String ADV_ASSTBILL = "adv_asstbill";
	public static final String MAINNAMELABEL = "mainnamelabel";
	public static final String ASSTNAMELABEL = "asstnamelabel";
	public static final String BTN_QUERY = "btnquery";
	public static final String BTN_SAVE = "btnsave";
	public static final String SETTLE = "settle";
	public static final String RESETTLE = "resettle";
	public static final String CLEARING = "clearing";
	public static final String REFRESH = "refresh";
	public static final String VIEWCURRENT = "viewcurrent";
	public static final String VIEWHISTORY = "viewhistory";
	public static final String ASSTMAINSAME = "asstmainsame";
	public static final String MATCHCONDITION = "matchcondition";
	public static final String COONTENTPANEL = "contentpanel";
	/**
	 * The display modes defined for this key are PAGE_DISPLAY_ENTRY and PAGE_DISPLAY_TOTAL further
	 * down: by entry and by bill.
	 */
	public static final String PAGEDISPLAY = "pagedisplay";
	public static final String SETTLESELFFIRST = "settleselffirst";
	public static final String ONLY_BY_REC_DIM = "onlybyrecdim";
	public static final String PRIORITY_BY_REC_DIM = "prioritybyrecdim";
	public static final String ONLY_BY_PAY_DIM = "onlybypaydim";
	public static final String PRIORITY_BY_PAY_DIM = "prioritybypaydim";
	public static final String GRIDPANEL = "gridpanel";
	public static final String SUMMARY_MAIN = "summary_main";
	public static final String SUMMARY_ASST = "summary_asst";

	/** 应付、付款核销处理单据列表实体 */
	public static final String FINAPBILL = "ap_finapbill";
	/**
	 * This entity number carries the cas_ prefix rather than ap_, so a contains("ap_") test such
	 * as ArApConvertPlugin.isAp is false for it.
	 */
	public static final String PAYBILL = "cas_paybill";
	public static final String PAIDBILL = "ap_paidbill";

	/** 应收、收款核销处理单据列表实体 */
	public static final String FINARBILL = "ar_finarbill";
	public static final String RECBILL = "cas_recbill";
	/**
	 * This is the same literal that ArApConvertPlugin compares the target entity name with before
	 * it copies the bad debt date option into bizdate.
	 */
	public static final String LOSSBILL = "ar_baddebtlossbill";
	public static final String RECEDBILL = "ar_receivedbill";
	public static final String LIQUIDATIONBILL = "ar_liquidation";
	/**
	 * Of the two liquidation entities only this one contains ap_, so ArApConvertPlugin.isAp gives
	 * true for ap_liquidation and false for ar_liquidation.
	 */
	public static final String AP_LIQUIDATIONBILL = "ap_liquidation";

	/** 单据列表字段 */
	public static final String AP_ID = "id";
	/**
	 * Main list keys are bare field names despite the AP_ constant prefix; for example, AP_BIZDATE
	 * is bizdate and its assistant twin ASST_BIZDATE is asst_bizdate.
	 */
	public static final String AP_BILLNO = "billno";
	public static final String AP_BIZDATE = "bizdate";
	public static final String AP_BILLTYPE = "billtype";
	public static final String AP_ASSTACTTYPE = "asstacttype";
	public static final String AP_ASSTACTNAME = "asstactname";
	public static final String AP_CURRENCY = "currency";
	public static final String AP_EXCHANGERATE = "exchangerate";
	public static final String AP_PRICETAXTOTAL = "pricetaxtotal";
	public static final String AP_ENTRYID = "entryid";
	public static final String AP_MATERIAL = "material";
	public static final String AP_EXPENSEITEM = "expenseitem";
	public static final String AP_E_PRICETAXTOTAL = "e_pricetaxtotal";
	public static final String AP_UNSETTLEAMT = "unsettleamt";
	public static final String AP_CURSETTLEAMT = "cursettleamt";

	/** 辅方单据列表字段 */
	public static final String ASST_BILL = "asstbill";
	public static final String ASST_ID = "asst_id";
	public static final String ASST_BILLNO = "asst_billno";
	public static final String ASST_BIZDATE = "asst_bizdate";
	public static final String ASST_ASSTACTTYPE = "asst_asstacttype";
	public static final String ASST_ASSTACTNAME = "asst_asstactname";
	public static final String ASST_CURRENCY = "asst_currency";
	public static final String ASST_EXCHANGERATE = "asst_exchangerate";
	public static final String ASST_AMOUNT = "asst_amount";
	public static final String ASST_ENTRYID = "asst_entryid";
	/**
	 * The assistant material and expense item keys carry the E_ prefix only in the constant name:
	 * their values, asst_material and asst_expenseitem, have no e_, unlike asst_e_amount.
	 */
	public static final String ASST_E_MATERIAL = "asst_material";
	public static final String ASST_E_EXPENSEITEM = "asst_expenseitem";
	public static final String ASST_E_AMOUNT = "asst_e_amount";
	public static final String ASST_UNSETTLEAMT = "asst_unsettleamt";
	public static final String ASST_CURSETTLEAMT = "asst_cursettleamt";
	
	public static final String MAIN_BILL = "mainbill";
	
	/** 回调标识 */
	public static final String CALLBACK_DIM_SETTLE_TO_ENTRY = "dimSettleToEntry";
	public static final String CALLBACK_PAGE_DISPLAY_TO_TOTAL = "pageDisplayToTotal";
	
	/** 缓存待确认的纬度字段信息 */
	public static final String CACHE_PENDING_DIM_FIELD = "pendingDimField";
	/** 页面显示方式：按分录 */
	public static final String PAGE_DISPLAY_ENTRY = "entry";
	/** 页面显示方式：按单据 */
	public static final String PAGE_DISPLAY_TOTAL = "total";
	
}
