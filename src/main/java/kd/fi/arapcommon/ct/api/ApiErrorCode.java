/*
 * Defines the fixed set of error codes that the cross-tenant API controllers return, each pairing
 * a client-visible string code with a multilingual message. Controllers pass getCode() as the
 * failure code of CustomApiResult.fail, along with either getErrorMsg() or an exception message.
 * CtApplyCloseApiController sends AP_APPLICLOSE_004 with the exception text, and
 * CtBillFieldCheckApiController sends CT_ENTITYKEY_WHITELIST_DENIED with its own message.
 */
package kd.fi.arapcommon.ct.api;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;

/**
 * 跨租户接口错误码
 */
public enum ApiErrorCode {

	/**
	 * The first argument is the code string that clients receive, and it need not match the
	 * constant name (here ctSettleSync_001). The bridge carries the default Chinese text, a
	 * resource key and the resource project fi-arapcommon, so editing the key changes translation
	 * lookup while editing the code changes what callers match on.
	 */
	CTSETTLESYNC_001("ctSettleSync_001", new MultiLangEnumBridge("跨租户结算同步失败：未找到对应的结算关系。",
			"ApiErrorCode_1", "fi-arapcommon")), // 跨租户结算同步：未找到对应结算关系时，报错
	CTUNSETTLESYNC_002("ctUnSettleSync_002", new MultiLangEnumBridge("跨租户反结算同步失败",
			"ApiErrorCode_2", "fi-arapcommon")), // 跨租户 反结算同步失败
	CTDOPREMIUMOPSYNC_003("ctDoPremiumOpSync_003", new MultiLangEnumBridge(
			"跨租户质保金单据协同调用操作失败。", "ApiErrorCode_3", "fi-arapcommon")), // 跨租户 质保金协同-操作异常
	CTDOOPERATIONSYNC_004("ctDoOperationSync_004", new MultiLangEnumBridge(
			"“跨租户协同”调用操作失败。", "ApiErrorCode_4", "fi-arapcommon")), // “跨租户协同”调用操作失败。
	CTPUSHINVOICE_005("ctPushInvoice_005", new MultiLangEnumBridge("跨租户下推开票单失败",
			"ApiErrorCode_5", "fi-arapcommon")), // 跨租户下推开票单失败
	CLOSEPERIOD_007("CLOSEPERIOD_007", new MultiLangEnumBridge("跨租户结账失败",
			"ApiErrorCode_6", "fi-arapcommon")), // 跨租户结账失败
	ANTICLOSEPERIOD_008("ANTICLOSEPERIOD_008", new MultiLangEnumBridge("跨租户反结账失败",
			"ApiErrorCode_7", "fi-arapcommon")), // 跨租户反结账失败
	CTUPDATESETTLEDATE_009("ctUpdateSettleDate_009", new MultiLangEnumBridge(
			"跨租户修改结算记录日期失败。", "ApiErrorCode_8", "fi-arapcommon")), // 跨租户修改结算记录日期失败
	AP_APINITSETTING_001("AP_APINITSETTING_001", new MultiLangEnumBridge(
			"跨租户“应付初始设置”失败。", "ApiErrorCode_9", "fi-arapcommon")), // 跨租户“应付初始设置”失败
	AP_WRITEOFF_002("AP_WRITEOFF_002", new MultiLangEnumBridge("跨租户财务应付单冲销失败。",
			"ApiErrorCode_10", "fi-arapcommon")), // 跨租户“财务应付单冲销”失败
	/**
	 * Deprecated but still declared, so existing references keep compiling; deleting the constant
	 * would break them.
	 */
	@Deprecated
    AP_UNWRITEOFF_003("AP_UNWRITEOFF_003", new MultiLangEnumBridge("跨租户财务应付单冲销单反审核失败。",
	        "ApiErrorCode_11", "fi-arapcommon")), // 跨租户“财务应付单冲销单反审核”失败
	AP_APPLICLOSE_004("AP_APPLICLOSE_004", new MultiLangEnumBridge("跨租户付款申请关闭失败。",
            "ApiErrorCode_15", "fi-arapcommon")), // 跨租户“付款申请关闭”失败
	AP_DELINVNOS_005("AP_APPLICLOSE_005", new MultiLangEnumBridge("应付删除发票明细行异常。",
	        "ApiErrorCode_16", "fi-arapcommon")), // 应付删除发票明细行异常
	AR_ARINITSETTING_001("AR_ARINITSETTING_001", new MultiLangEnumBridge(
			"跨租户“应收初始设置”失败。", "ApiErrorCode_12", "fi-arapcommon")), // 跨租户“应收初始设置”失败
	AR_WRITEOFF_002("AR_WRITEOFF_002", new MultiLangEnumBridge("跨租户财务应收单冲销失败。",
			"ApiErrorCode_13", "fi-arapcommon")), // 跨租户“财务应收单冲销”失败
	AR_UNWRITEOFF_003("AR_UNWRITEOFF_003", new MultiLangEnumBridge("跨租户财务应收冲销单反审核失败。",
			"ApiErrorCode_14", "fi-arapcommon")), // 跨租户“财务应收单冲销单反审核”失败
	AP_RECEIVE_CONFIRM_WRITEOFF_FAILED("AP_RECEIVE_CONFIRM_WRITEOFF_FAILED", new MultiLangEnumBridge(
			"跨租户收入确认单冲销失败。",
			"AP_RECEIVE_CONFIRM_WRITEOFF_FAILED", "fi-arapcommon")), // 跨租户 收入确认单冲销
	ARAP_UNWRITEOFF_FAILED("ARAP_UNWRITEOFF_FAILED", new MultiLangEnumBridge(
			"跨租户冲销单反审核失败。",
			"ARAP_UNWRITEOFF_FAILED", "fi-arapcommon")), // 跨租户 冲销单反审核
	/**
	 * The three whitelist codes report requests rejected by entity-key, settle-record or
	 * operate-key allow-list checks; CtBillFieldCheckApiController returns this one when its
	 * entity key fails validation.
	 */
	CT_ENTITYKEY_WHITELIST_DENIED("ctEntityKeyWhitelistDenied", new MultiLangEnumBridge(
			"跨租户协同操作被拒绝：单据标识不在允许范围内。",
			"ApiErrorCode_17", "fi-arapcommon")), // 跨租户协同：单据标识白名单校验失败
	CT_SETTLERECORD_WHITELIST_DENIED("ctSettleRecordWhitelistDenied", new MultiLangEnumBridge(
			"跨租户反结算同步被拒绝：结算记录实体不在允许范围内。",
			"ApiErrorCode_18", "fi-arapcommon")), // 跨租户反结算同步：结算记录实体白名单校验失败
	CT_OPERATEKEY_WHITELIST_DENIED("ctOperateKeyWhitelistDenied", new MultiLangEnumBridge(
			"跨租户协同操作被拒绝：操作标识不在允许范围内。",
			"ApiErrorCode_19", "fi-arapcommon")), // 跨租户协同：操作标识白名单校验失败
	;

	private final String code;
	/**
	 * Holds the bridge rather than a resolved string, so getErrorMsg asks loadKDString for the
	 * text on every call instead of fixing it when the enum is initialised.
	 */
	private final MultiLangEnumBridge errorMsg;

	private ApiErrorCode(String code, MultiLangEnumBridge errorMsg) {
		this.code = code;
		this.errorMsg = errorMsg;
	}

	public String getCode() {
		return code;
	}

	public String getErrorMsg() {
		return this.errorMsg.loadKDString();
	}

}
