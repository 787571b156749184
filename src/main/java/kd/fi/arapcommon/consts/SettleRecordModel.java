/*
 * Field keys of a settlement record: header keys first, then keys for the rows of its entry, whose
 * key is entry. The class holds constants only, so a changed value changes which stored field
 * every caller reads or writes. Header keys for the main bill mostly take a main prefix, such as
 * maincurrency and mainbilltype, which keeps them apart from the entry keys currency and billtype.
 */
package kd.fi.arapcommon.consts;

/**
 * 核销记录视图模型常量
 */
public class SettleRecordModel {

	/** 主表 */
	public static final String ORG = "org";
	public static final String BILLNO = "billno";
	public static final String BILLSTATUS = "billstatus";
	public static final String MAINBILLTYPE = "mainbilltype";
	public static final String MAINBIZDATE = "mainbizdate";
	public static final String SETTLESEQ = "settleseq";
	public static final String MAINASSTACTTYPE = "mainasstacttype";
	public static final String MAINASSTACTID = "mainasstactid";
	public static final String MAINASSTACT = "mainasstact";
	public static final String MAINCURRENCY = "maincurrency";
	public static final String MAINPAYABLEAMT = "mainpayableamt";
	public static final String SETTLEDATE = "settledate";
	public static final String QUOTATION = "quotation";
	/**
	 * EXCHANGE is exchangerate, the same string as ManualSettleViewModel.AP_EXCHANGERATE; the
	 * entry side uses e_exchangerate instead.
	 */
	public static final String EXCHANGE = "exchangerate";
	public static final String TOTALSETTLEAMT = "totalsettleamt";
	public static final String LOCALTOTALSETTLEAMT = "localtotalsettleamt";
	public static final String CREATOR = "creator";
	public static final String SETTLERELATION = "settlerelation";
	public static final String SETTLETYPE = "settletype";
	public static final String ISCASHSALE = "iscahsale";
	public static final String MATERIAL = "material";
	public static final String EXPENSEITEM = "expenseitem";
	public static final String SWAPPL = "swappl";
	/**
	 * The main bill is identified by a bill id plus a bill entry id, while the entry rows carry
	 * their own pair, billid and billentryid.
	 */
	public static final String MAINBILLID = "mainbillid";
	public static final String MAINBILLENTRYID = "mainbillentryid";
	public static final String COREBILLID = "corebillid";
	public static final String COREBILLENTRYID = "corebillentryid";
	public static final String SETTLELOGENTRYID = "settlelogentryid";
	public static final String PLANDUEDATE = "planduedate";
	public static final String SETTLEENTRY = "settleentry";
	public static final String BILLENTITY = "billentity";
	public static final String ISWRITTENOFF = "iswrittenoff";
	public static final String HADWRITTENOFF = "hadwrittenoff";
	public static final String PAYPROPRETYTYPE = "paypropertytype";
	public static final String PAYPROPRETYFIELD = "paypropertyfield";
	public static final String AUTOSETTLETYPE = "autosettletype";
	public static final String PROFIT_CENTER = "profitcenter";
	public static final String C_PROFIT_CENTER = "cprofitcenter";

	/** 子表 */
	public static final String ENTRY = "entry";
	/**
	 * Where a word already appears among the header keys, the entry key gets an e_ prefix, as with
	 * material and e_material or planduedate and e_planduedate. Words used only on the entry side,
	 * such as billdate and settleamt, stay bare.
	 */
	public static final String E_BILLDATE = "billdate";
	public static final String E_BILLNUM = "billnum";
	public static final String E_BILLTYPE = "billtype";
	public static final String E_ASSTACTTYPE = "asstacttype";
	public static final String E_ASSTACTID = "asstactid";
	public static final String E_ASSTACT = "asstact";
	public static final String E_MATERIAL = "e_material";
	public static final String E_EXPENSEITEM = "e_expenseitem";
	public static final String E_DESCRIPTION = "description";
	public static final String E_CURRENCY = "currency";
	public static final String E_PAYABLEAMT = "payableamt";
	public static final String E_QUOTATION = "e_quotation";
	public static final String E_EXCHANGE = "e_exchangerate";
	/**
	 * The per-row settleamt and localsettleamt sit beside the header's totalsettleamt and
	 * localtotalsettleamt.
	 */
	public static final String E_SETTLEAMT = "settleamt";
	public static final String E_LOCALSETTLEAMT = "localsettleamt";
	public static final String E_SWAPPL = "e_swappl";
	public static final String E_BILLID = "billid";
	public static final String E_BILLENTRYID = "billentryid";
	public static final String E_PLANDUEDATE = "e_planduedate";
	public static final String E_SETTLEENTRY = "e_settleentry";
	public static final String E_BILLENTITY = "e_billentity";
	public static final String E_HADWRITTENOFF = "e_hadwrittenoff";
	public static final String E_PAYPROPRETYTYPE = "e_paypropertytype";
	public static final String E_PAYPROPRETYFIELD = "e_paypropertyfield";
	public static final String E_PROFIT_CENTER = "e_profitcenter";
	public static final String E_C_PROFIT_CENTER = "e_cprofitcenter";

}
