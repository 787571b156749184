/*
 * Connects AR/AP business code to SDK extension points, with no state beyond a logger and one
 * cached proxy. Each method builds a PluginProxy for one extension interface under a scenario code
 * and runs the registered plugins through callReplace. Methods that receive the caller's plugin
 * object use callReplaceIfPresent instead. The per-plugin results are folded into one answer:
 * boolean checks pass unless some plugin returns false, maps are merged, filters are chained with
 * and, and single-value points take the first result. Complex arguments are often serialized to
 * JSON before plugins see them, and the settle-match proxy is cached in SettleMatchExtContext.
 */
package kd.fi.arapcommon.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.list.ListFilterParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.service.ext.SettleMatchExtContext;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.ap.extpoint.adjustDiff.IFilterAdjustDiffBill;
import kd.sdk.fi.ap.extpoint.dap.IAfterGenerateVoucherExt;
import kd.sdk.fi.ap.extpoint.importext.IAfterImportDataExt;
import kd.sdk.fi.ap.extpoint.invoice.IInvoiceEntryFillExt;
import kd.sdk.fi.ap.extpoint.invoice.IInvoiceImport;
import kd.sdk.fi.ap.extpoint.invoice.IReceiptNoteCollectFillExt;
import kd.sdk.fi.ap.extpoint.list.IAfterBizProcess;
import kd.sdk.fi.ap.extpoint.list.IApproverSetting;
import kd.sdk.fi.ap.extpoint.list.IPayeeBankInfoFilter;
import kd.sdk.fi.ap.extpoint.payapply.ICasPayBillPayCallback;
import kd.sdk.fi.ap.extpoint.push.IPushAssignField;
import kd.sdk.fi.ap.extpoint.settle.IAfterSettleProcess;
import kd.sdk.fi.ap.extpoint.settle.IGetMaxBookDate;
import kd.sdk.fi.ap.extpoint.settle.IManualSettleCheck;
import kd.sdk.fi.ap.extpoint.settle.IPaySettleWarnFilter;
import kd.sdk.fi.ap.extpoint.settle.IPreSettleFilter;
import kd.sdk.fi.ap.extpoint.settle.ISettleMatchExt;
import kd.sdk.fi.ap.extpoint.validator.IAddErrorFilter;
import kd.sdk.fi.ap.extpoint.woff.IAfterWoffProcess;
import kd.sdk.fi.ap.extpoint.woff.IWoffMatchExt;
import kd.sdk.fi.ar.extpoint.invoice.IInvIssueCallback;
import kd.sdk.fi.ar.extpoint.plan.IPlanRowSplit;
import kd.sdk.fi.ar.extpoint.plugin.IConvertVerify;
import kd.sdk.fi.ar.extpoint.settle.IRecSettleWarnFilter;
import kd.sdk.fi.arapcommon.extpoint.IXhBillCreateParam;

/**
 * 业务扩展点调用助手类
 */
public class BizExtendHelper {

	/**
	 * Only the invokeBeforeAddError overloads use this, to record which bill and validator had an
	 * error suppressed by a plugin.
	 */
	protected static Log logger = LogFactory.getLog(BizExtendHelper.class);

	/**
	 * 票据回调
	 * 
	 * @param callBackVoJson
	 */
	public static void invokeIssueCallbackExt(String callBackVoJson) {
		// The proxy is created on every call, so plugins registered under the scenario code are
		// looked up again each time.
		PluginProxy<IInvIssueCallback> pluginProxy = PluginProxy.create(IInvIssueCallback.class,
				"FI_AR_INVOICE_ISSUECALLBACK");
		// The extension method returns nothing, so the lambda returns null only to satisfy the
		// function callReplace expects.
		pluginProxy.callReplace(ext -> {
			ext.afterProcess(callBackVoJson);
			return null;
		});
	}

	/**
	 * 核销回调扩展点
	 * 
	 * @param resultList
	 * @param scheme
	 */
	public static void invokeAfterSettleCallback(List<SettleRecordVO> resultList, SettleSchemeVO scheme) {

		// With no records or no scheme, the method returns before any proxy is built, so plugins
		// are never called with nothing to process.
		if (resultList == null || resultList.size() == 0 || scheme == null) {
			return;
		}

		// Both arguments are serialized with fastjson once, before the plugins run, so every
		// plugin receives the same strings.
		String settleRecordJson = JSON.toJSONString(resultList);
		String schemeJson = JSON.toJSONString(scheme);

		PluginProxy<IAfterSettleProcess> pluginProxy = PluginProxy.create(IAfterSettleProcess.class,
				"FI_AFTER_SETTLE_EXTEND");
		pluginProxy.callReplace(ext -> {
			ext.afterProcess(schemeJson, settleRecordJson);
			return null;
		});

	}

	/**
	 * 下推赋值扩展点获取字段设置
	 * 
	 * @return 各扩展插件返回的字段映射合并结果
	 */
	public static Map<String, List<String>> invoicePushAssignFieldCallback() {
		// The lambda writes into this map, so plugin results accumulate across calls. A key
		// returned by two plugins keeps the value put last. With no plugins the result is an empty
		// map.
		Map<String, List<String>> extendFieldMap = new HashMap<>(2);
		PluginProxy<IPushAssignField> pluginProxy = PluginProxy.create(IPushAssignField.class,
				"FI_PUSH_ASSIGN_FIELD_EXTEND");
		pluginProxy.callReplace(ext -> {
			Map<String, List<String>> afterPushAssignFieldMap = ext.getAfterPushAssignField();
			// Null or empty maps from a plugin are skipped instead of being merged.
			if (afterPushAssignFieldMap != null && !afterPushAssignFieldMap.isEmpty()) {
				extendFieldMap.putAll(afterPushAssignFieldMap);
			}
			return null;
		});
		return extendFieldMap;
	}

	/**
	 * 手工核销前的回调
	 * 
	 * @param view
	 * @return
	 */
	@SdkDeprecated
	public static Boolean invokeBeforeSettleCallback(IFormView view) {
		PluginProxy<IManualSettleCheck> pluginProxy = PluginProxy.create(IManualSettleCheck.class,
				"FI_BEFORE_MANUAL_SETTLE_CALLBACK");
		List<Boolean> pluginExecuteResults = pluginProxy.callReplace(ext -> {
			return ext.check(view);
		});

		// With no plugins or no results, manual settlement is allowed by default.
		if (pluginExecuteResults == null || pluginExecuteResults.size() <= 0) {
			return true;
		}
		// Any single false vetoes the action. For example, results [true, false, true] return
		// false at the second element without reading the third.
		for (Boolean result : pluginExecuteResults) {
			if (!result) {
				return result;
			}
		}
		return true;
	}

	/**
	 * 核销匹配扩展，判断主单与辅单是否允许匹配
	 * 
	 * @param main         主单数据信息
	 * @param asst         辅单数据信息
	 * @param settleScheme 核销规则
	 * @return 是否匹配
	 */
	public static boolean settleMatchCallbackExt(BillSettleVO main, BillSettleVO asst, SettleSchemeVO settleScheme) {

		// The proxy is taken from SettleMatchExtContext because this check runs for each
		// main/assistant pair. A freshly created proxy is stored there so that later calls reuse
		// it.
		PluginProxy<ISettleMatchExt> pluginProxy = SettleMatchExtContext.getSettleMatchExt();

		if (pluginProxy == null) {
			pluginProxy = PluginProxy.create(ISettleMatchExt.class, "FI_BEFORE_SETTLE_MATCH_EXT");
			SettleMatchExtContext.setSettleMatchExt(pluginProxy);
		}

		// With no plugins registered, the pair matches at once, which skips the three JSON
		// conversions below.
		if (pluginProxy.getPlugins().size() == 0) {
			return true;
		}

		// These arguments go through SerializationUtils, not the fastjson call used elsewhere in
		// this class.
		String mainBillSettleVoJson = SerializationUtils.toJsonString(main);
		String asstBillSettleVoJson = SerializationUtils.toJsonString(asst);
		String settleSchemeVoJson = SerializationUtils.toJsonString(settleScheme);
		List<Boolean> pluginExecuteResults = pluginProxy
				.callReplace(ext -> ext.match(mainBillSettleVoJson, asstBillSettleVoJson, settleSchemeVoJson));

		// The result is combined the same way as in invokeBeforeSettleCallback: the pair matches
		// unless some plugin returns false.
		if (pluginExecuteResults == null || pluginExecuteResults.size() <= 0) {
			return true;
		}
		for (Boolean result : pluginExecuteResults) {
			if (!result) {
				return result;
			}
		}
		return true;

	}

	/**
	 * 发票导入扩展
	 * 
	 * @param invoiceVOs   导入的发票
	 * @param downLoadInvs 导入的发票
	 */
	public static void afterImportInvoice(List<InvoiceVO> invoiceVOs, List<DynamicObject> downLoadInvs) {
		// Only the invoice VOs are turned into JSON. The downloaded DynamicObjects are handed to
		// plugins as they are, so plugins can change them.
		String invoiceVOsJSON = JSON.toJSONString(invoiceVOs);
		PluginProxy<IInvoiceImport> pluginProxy = PluginProxy.create(IInvoiceImport.class,
				"FI_AP_INVOICE_AFTERINVOICEIM");
		pluginProxy.callReplace(ext -> {
			ext.afterImportInvoice(invoiceVOsJSON, downLoadInvs);
			return null;
		});
	}

	/**
	 * 工作流节点显示审批意见设置插件扩展
	 *
	 * @return String
	 */
	public static String showApproverCaptionExt() {
		PluginProxy<IApproverSetting> pluginProxy = PluginProxy.create(IApproverSetting.class,
				"FI_ARAP_SHOWAPPROVER_EXTEND");
		List<String> captionList = pluginProxy.callReplace(ext -> {
			return ext.showApproverCaptionExt();
		});
		// A null or empty result list yields an empty caption. Otherwise only the first plugin's
		// caption is used and any others are ignored.
		if (ObjectUtils.isEmpty(captionList)) {
			return "";
		}
		return captionList.get(0);
	}

	/**
	 * 工作流节点显示审批意见设置插件扩展
	 *
	 * @return Map<String, String>
	 */
	@Deprecated
	public static Map<String, String> showApproverExt() {
		// Results are merged in the same way as in the overload that takes bill ids, but no bills
		// are passed to the plugins.
		Map<String, String> extendFieldMap = new HashMap<>(2);
		PluginProxy<IApproverSetting> pluginProxy = PluginProxy.create(IApproverSetting.class,
				"FI_ARAP_SHOWAPPROVER_EXTEND");
		pluginProxy.callReplace(ext -> {
			Map<String, String> approverMap = ext.showApproverExt();
			if (approverMap != null && !approverMap.isEmpty()) {
				extendFieldMap.putAll(approverMap);
			}
			return null;
		});
		return extendFieldMap;
	}

	/**
	 * 工作流节点显示审批意见设置插件扩展
	 *
	 * @param billIds 当前单据id
	 * @return Map<String, String>
	 */
	public static Map<String, String> showApproverExt(List<String> billIds) {
		// Every plugin receives the same billIds list. Their returned maps are merged, and a key
		// returned twice keeps the value put last.
		Map<String, String> extendFieldMap = new HashMap<>(2);
		PluginProxy<IApproverSetting> pluginProxy = PluginProxy.create(IApproverSetting.class,
				"FI_ARAP_SHOWAPPROVER_EXTEND");
		pluginProxy.callReplace(ext -> {
			Map<String, String> approverMap = ext.showApproverExt(billIds);
			if (approverMap != null && !approverMap.isEmpty()) {
				extendFieldMap.putAll(approverMap);
			}
			return null;
		});
		return extendFieldMap;
	}

	/**
	 * 应付发票生成凭证扩展点
	 */
	public static void afterGenerateVoucherApInvoiceExt(String voucherOpValue, String billEntityNumber,
			Map<Long, Long> billPkMap) {
		// The AP invoice, AP bill and AR bill methods below share one interface and differ only in
		// scenario code. A plugin therefore receives only the voucher events of the bill type it
		// is registered for.
		PluginProxy<IAfterGenerateVoucherExt> pluginProxy = PluginProxy.create(IAfterGenerateVoucherExt.class,
				"FI_AP_INVOICE_AFTER_VOUCHER_EXTEND");
		pluginProxy.callReplace(ext -> {
			ext.afterGenerateVoucher(voucherOpValue, billEntityNumber, billPkMap);
			return null;
		});
	}

	/**
	 * 应付单生成凭证扩展
	 */
	public static void afterGenerateVoucherApExt(String voucherOpValue, String billEntityNumber,
			Map<Long, Long> billPkMap) {
		PluginProxy<IAfterGenerateVoucherExt> pluginProxy = PluginProxy.create(IAfterGenerateVoucherExt.class,
				"FI_AP_AFTER_VOUCHER_EXTEND");
		pluginProxy.callReplace(ext -> {
			ext.afterGenerateVoucher(voucherOpValue, billEntityNumber, billPkMap);
			return null;
		});
	}

	/**
	 * 应收单生成凭证扩展
	 */
	public static void afterGenerateVoucherArExt(String voucherOpValue, String billEntityNumber,
			Map<Long, Long> billPkMap) {
		PluginProxy<IAfterGenerateVoucherExt> pluginProxy = PluginProxy.create(IAfterGenerateVoucherExt.class,
				"FI_AR_AFTER_VOUCHER_EXTEND");
		pluginProxy.callReplace(ext -> {
			ext.afterGenerateVoucher(voucherOpValue, billEntityNumber, billPkMap);
			return null;
		});
	}

	/**
	 * 应付待结算列表过滤条件获取
	 * 
	 * @return
	 */
	public static QFilter addFinapPaySettleWarnFilter(IDataModel model, String entity) {
		QFilter filter = null;
		PluginProxy<IPaySettleWarnFilter> pluginProxy = PluginProxy.create(IPaySettleWarnFilter.class,
				"FI_AP_PAYSETTLEWARN_EXTEND");
		List<QFilter> filters;
		// Only the entity "cas_paybill" selects addPayFilter. Every other value, including null,
		// selects addPaidFilter.
		if ("cas_paybill".equals(entity)) {
			filters = pluginProxy.callReplace(ext -> {
				return ext.addPayFilter(model);
			});
		} else {
			filters = pluginProxy.callReplace(ext -> {
				return ext.addPaidFilter(model);
			});
		}
		// The first filter becomes the result, and each later filter is joined to it with and. For
		// example, [A, B, C] gives A and B and C, while no filters give null, which means no extra
		// condition.
		for (QFilter qfilter : filters) {
			if (filter == null) {
				filter = qfilter;
			} else {
				filter.and(qfilter);
			}
		}
		return filter;
	}

	/**
	 * 应收待结算列表过滤条件获取
	 *
	 * @return
	 */
	public static QFilter addFinarRecSettleWarnFilter(IDataModel model, String entity) {
		QFilter filter = null;
		PluginProxy<IRecSettleWarnFilter> pluginProxy = PluginProxy.create(IRecSettleWarnFilter.class,
				"FI_AR_RECSETTLEWARN_EXTEND");
		List<QFilter> filters;
		// The rule matches the payable version: "cas_recbill" selects addRecFilter, and every
		// other entity selects addReceiveFilter.
		if ("cas_recbill".equals(entity)) {
			filters = pluginProxy.callReplace(ext -> ext.addRecFilter(model));
		} else {
			filters = pluginProxy.callReplace(ext -> ext.addReceiveFilter(model));
		}
		// Filters are combined as in addFinapPaySettleWarnFilter, and the result is null when no
		// plugin contributes a filter.
		for (QFilter qfilter : filters) {
			if (filter == null) {
				filter = qfilter;
			} else {
				filter.and(qfilter);
			}
		}
		return filter;
	}

	/**
	 * 付款服务回调
	 *
	 * @param params 回调参数集合
	 */
	public static void casPayBillPayCallbackExt(Object params) {
		// params is passed through untyped. Its content is agreed between the payment callback
		// caller and the plugins.
		PluginProxy<ICasPayBillPayCallback> pluginProxy = PluginProxy.create(ICasPayBillPayCallback.class,
				"FI_AP_CasPayBill_PayCALLBACK");
		pluginProxy.callReplace(ext -> {
			ext.afterProcess(params);
			return null;
		});
	}

	/**
	 * 应付数据导入后扩展插件。
	 */
	public static void afterImportDataApExt(ImportDataEventArgs e, Object plugin, IDataModel model) {
		// The caller's plugin object is cast to the extension interface. A non-null object that
		// does not implement IAfterImportDataExt throws ClassCastException here.
		PluginProxy<IAfterImportDataExt> pluginProxy = PluginProxy.create((IAfterImportDataExt) plugin,
				IAfterImportDataExt.class, "FI_AP_AFTER_IMPORT_EXTEND");
		pluginProxy.callReplaceIfPresent(ext -> {
			ext.afterImportData(e, model);
			return null;
		});
	}

	/**
	 * 应收数据导入后扩展插件。
	 */
	public static void afterImportDataArExt(ImportDataEventArgs e, Object plugin, IDataModel model) {
		// This is the receivable counterpart: it has the same cast and call, with only the
		// scenario code changed.
		PluginProxy<IAfterImportDataExt> pluginProxy = PluginProxy.create((IAfterImportDataExt) plugin,
				IAfterImportDataExt.class, "FI_AR_AFTER_IMPORT_EXTEND");
		pluginProxy.callReplaceIfPresent(ext -> {
			ext.afterImportData(e, model);
			return null;
		});
	}

	/**
	 * 应收业务插件回调，获取单据行拆分信息
	 *
	 * @param plugin
	 * @param view
	 */
	@Deprecated
	public static void invokePlanRowSplitExt(Object plugin, IFormView view) {
		// The plugin object must implement IPlanRowSplit. Plugins change the view directly, and
		// nothing is returned.
		PluginProxy<IPlanRowSplit> pluginProxy = PluginProxy.create((IPlanRowSplit) plugin, IPlanRowSplit.class,
				"FI_AR_PLANENTRY_SPLIT");
		pluginProxy.callReplaceIfPresent(ext -> {
			ext.splitPlanEntry(view);
			return null;
		});
	}

	@Deprecated
	public static void invokePlanRowSplitApExt(Object plugin, IFormView view) {
		// This is the AP counterpart of invokePlanRowSplitExt and differs only in scenario code.
		PluginProxy<IPlanRowSplit> pluginProxy = PluginProxy.create((IPlanRowSplit) plugin, IPlanRowSplit.class,
				"FI_AP_PLANENTRY_SPLIT");
		pluginProxy.callReplaceIfPresent(ext -> {
			ext.splitPlanEntry(view);
			return null;
		});
	}

	/*
	 * 功能描述:取单据收款银行账号过滤
	 * @param lfp
	 * @param view
	 */
	public static void payeeBankInfoFilter(ListFilterParameter lfp, IFormView view) {
		// Plugins add their conditions directly to lfp, so the caller's list filter parameter
		// holds the result.
		PluginProxy<IPayeeBankInfoFilter> pluginProxy = PluginProxy.create(IPayeeBankInfoFilter.class,
				"FI_AP_PAYBANKFILTER_EXTEND");
		pluginProxy.callReplace(ext -> {
			ext.setIFilters(lfp, view);
			return null;
		});
	}

	/**
	 * 业务处理后扩展点
	 *
	 * @param view    操作所在的单据视图
	 * @param bizName 业务名称
	 */
	public static void afterBizProcess(IFormView view, String bizName) {

		PluginProxy<IAfterBizProcess> pluginProxy = PluginProxy.create(IAfterBizProcess.class,
				"FI_AP_AFTERBIZPROCESS_EXTEND");
		pluginProxy.callReplace(ext -> {
			ext.afterBizProcess(view, bizName);
			return null;
		});
	}

	/**
	 * 获取核销匹配的扩展字段
	 *
	 * @param woffMode      核销类型
	 * @param finEntityCode 核销单实体标识
	 * @return
	 */
	public static Map<String, String> moreMatchField(String woffMode, String finEntityCode) {
		Map<String, String> matchField = new HashMap<>(2);
		// Extra match fields from all plugins are merged into one map. Null or empty maps are
		// skipped, and a duplicate key keeps the value put last.
		PluginProxy<IWoffMatchExt> pluginProxy = PluginProxy.create(IWoffMatchExt.class, "FI_BEFORE_WOFF_MATCH_EXT");
		pluginProxy.callReplace(ext -> {
			Map<String, String> matchFieldMap = ext.moreMatchField(woffMode, finEntityCode);
			if (!ObjectUtils.isEmpty(matchFieldMap)) {
				matchField.putAll(matchFieldMap);
			}
			return null;
		});
		return matchField;
	}

	/**
	 * 核销处理后回调
	 *
	 * @param isWoff        是否为核销 ,true: 核销，false: 取消核销
	 * @param woffMode      核销类型
	 * @param finBillIds    核销单单据ID
	 * @param srcBusBillIds 核销源单单据ID
	 * @param woffBillIds   核销单据ID
	 */
	public static void afterProcess(boolean isWoff, String woffMode, Set<Long> finBillIds, Set<Long> srcBusBillIds,
			List<Object> woffBillIds) {
		// The same callback serves both write-off and its cancellation, and isWoff tells plugins
		// which one it is. The id collections are passed as they are, without copies.
		PluginProxy<IAfterWoffProcess> pluginProxy = PluginProxy.create(IAfterWoffProcess.class,
				"FI_AFTER_WOFF_EXTEND");
		pluginProxy.callReplace(ext -> {
			ext.afterProcess(isWoff, woffMode, finBillIds, srcBusBillIds, woffBillIds);
			return null;
		});
	}

	/**
	 * 获取核销前的F7过滤条件
	 *
	 * @param view
	 * @param filterEntry
	 * @return
	 */
	public static QFilter getFilterbeforeShowRecOrPayBillF7(IFormView view, String filterEntry) {
		QFilter filter = null;
		// Starting with an empty list means an unrecognized filterEntry skips the loop and returns
		// null.
		List<QFilter> filters = new ArrayList<>(2);
		PluginProxy<IPreSettleFilter> pluginProxy = PluginProxy.create(IPreSettleFilter.class,
				"FI_ARAP_ADDPREFILTER_EXTEND");
		// Each of the four entity codes maps to one getter on IPreSettleFilter, and no other code
		// calls the plugins.
		if ("cas_paybill".equals(filterEntry)) {
			filters = pluginProxy.callReplace(ext -> {
				return ext.getPayExtFilter(view);
			});
		} else if ("ap_paidbill".equals(filterEntry)) {
			filters = pluginProxy.callReplace(ext -> {
				return ext.getPaidExtFilter(view);
			});
		} else if ("cas_recbill".equals(filterEntry)) {
			filters = pluginProxy.callReplace(ext -> {
				return ext.getRecExtFilter(view);
			});
		} else if ("ar_receivedbill".equals(filterEntry)) {
			filters = pluginProxy.callReplace(ext -> {
				return ext.getReceivedExtFilter(view);
			});
		}
		// Filters are chained with and, as in the settle-warn filters. For example,
		// getPayExtFilter results [A, B] give A and B.
		for (QFilter qfilter : filters) {
			if (filter == null) {
				filter = qfilter;
			} else {
				filter.and(qfilter);
			}
		}
		return filter;
	}

	/**
	 * 调差过滤可调差单据扩展
	 *
	 * @param finApBills         待过滤的单据
	 * @param canAdjustDiffBills 可调差的单据
	 */
	public static void filterAdjustDiffFinAp(DynamicObject[] finApBills, List<DynamicObject> canAdjustDiffBills) {
		PluginProxy<IFilterAdjustDiffBill> pluginProxy = PluginProxy.create(IFilterAdjustDiffBill.class,
				"FI_FILTER_DIFF_EXTEND");
		pluginProxy.callReplace(ext -> {
			ext.filterAdjustDiffFinAp(finApBills, canAdjustDiffBills);
			return null;
		});
	}

	/**
	 * 获取最大记账日期
	 *
	 * @param billIdsMap
	 * @param maxDate
	 * @return
	 */
	public static Date getMaxBookDate(Map<String, Set<Long>> billIdsMap, Date maxDate) {
		// Only one plugin may contribute a date.
		PluginProxy<IGetMaxBookDate> pluginProxy = PluginProxy.create(IGetMaxBookDate.class, "FI_AP_GET_MAX_BOOK_DATE");
		List<Date> resultDates = pluginProxy.callReplace(ext -> {
			return ext.getMaxBookDate(billIdsMap, maxDate);
		});
		// More than one result raises KDBizException with the scenario code in the message. This
		// happens even if the dates are equal, because results are counted and not compared.
		if (null != resultDates && resultDates.size() > 1) {
			throw new KDBizException(String.format(
					(ResManager.loadKDString("业务场景编码%1$s的扩展插件数量不允许配置多个", "BizExtendHelper_0", "fi-arapcommon",
							new Object[0])),
					"FI_AP_GET_MAX_BOOK_DATE"));
		}
		// With exactly one result, that result is returned. With none, null is returned.
		return null != resultDates && !resultDates.isEmpty() ? resultDates.get(0) : null;
	}

	/**
	 * 校验是否添加错误
	 * 
	 * @param clazz      校验器类名
	 * @param content    具体错误信息
	 * @param context    校验上下文
	 * @param dataEntity 业务单据
	 * @return true: 需要添加错误|false: 不需要添加错误
	 */
	public static boolean invokeBeforeAddError(Class<? extends AbstractValidator> clazz, String content,
			ValidateContext context, DynamicObject dataEntity) {

		// true means the validator should add the error. Any plugin returning false suppresses it,
		// and with no plugins the error is always added.
		PluginProxy<IAddErrorFilter> pluginProxy = PluginProxy.create(IAddErrorFilter.class, "FI_AP_VALIDATOR_EXT");
		List<Boolean> pluginExecuteResults = pluginProxy
				.callReplace(ext -> ext.isAddErrorMsg(clazz, content, context, dataEntity));

		if (pluginExecuteResults == null || pluginExecuteResults.size() <= 0) {
			return true;
		}

		// The first false stops the loop and is logged with the bill id and validator class before
		// being returned.
		for (Boolean result : pluginExecuteResults) {
			if (!result) {
				logger.info("FI_AP_VALIDATOR_EXT ,billid is :{},validator is:{}", dataEntity.getLong("id"),
						clazz);
				return result;
			}
		}
		return true;
	}

	/**
	 * 校验是否添加错误
	 * 
	 * @param clazz      校验器类名
	 * @param content    具体错误信息
	 * @param errorCode  错误代码
	 * @param context    校验上下文
	 * @param dataEntity 业务单据
	 * @return true: 需要添加错误|false: 不需要添加错误
	 */
	@SuppressWarnings("unchecked")
	public static boolean invokeBeforeAddError(Class<? extends AbstractValidator> clazz, String content, String errorCode,
			ValidateContext context, DynamicObject dataEntity) {

		// This overload also passes errorCode so that plugins can decide by error code. It
		// combines results under the same veto rule.
		PluginProxy<IAddErrorFilter> pluginProxy = PluginProxy.create(IAddErrorFilter.class, "FI_AP_VALIDATOR_EXT");
		List<Boolean> pluginExecuteResults = pluginProxy.callReplace(ext -> {
			return ext.isAddErrorMsg(clazz, content, errorCode, context, dataEntity);
		});

		if (pluginExecuteResults == null || pluginExecuteResults.size() <= 0) {
			return true;
		}

		for (Boolean result : pluginExecuteResults) {
			if (!result) {
				logger.info("FI_AP_VALIDATOR_EXT ,billid is :{},validator is:{}", dataEntity.getLong("id"),
						clazz);
				return result;
			}
		}
		return true;
	}

	/**
	 * 校验是否添加错误
	 * 
	 * @param clazz      校验器类名
	 * @param content    具体错误信息
	 * @param errorCode  错误代码
	 * @param dataEntity 业务单据
	 * @return true: 需要添加错误|false: 不需要添加错误
	 */
	@SuppressWarnings("unchecked")
	public static boolean invokeBeforeAddError(Class<?> clazz, String content, String errorCode,
			DynamicObject dataEntity) {

		// This overload passes no ValidateContext and accepts any class, not only
		// AbstractValidator subclasses. It uses the same veto rule and logging.
		PluginProxy<IAddErrorFilter> pluginProxy = PluginProxy.create(IAddErrorFilter.class, "FI_AP_VALIDATOR_EXT");
		List<Boolean> pluginExecuteResults = pluginProxy
				.callReplace(ext -> ext.isAddErrorMsg(clazz, content, errorCode, dataEntity));

		if (pluginExecuteResults == null || pluginExecuteResults.size() <= 0) {
			return true;
		}

		for (Boolean result : pluginExecuteResults) {
			if (!result) {
				logger.info("FI_AP_VALIDATOR_EXT ,billid is :{},validator is:{}", dataEntity.getLong("id"),
						clazz);
				return result;
			}
		}
		return true;
	}

	/**
	 * 参与发票录入
	 *
	 * @param finInvRow 分录实体
	 * @param invoice   发票对象
	 */
	public static void fillInvoiceEntry(DynamicObject finInvRow, DynamicObject invoice) {
		// Plugins fill fields of finInvRow from invoice in place. Nothing is returned.
		PluginProxy<IInvoiceEntryFillExt> pluginProxy = PluginProxy.create(IInvoiceEntryFillExt.class,
				"FI_AP_INVOICE_ENTRY_FILL_EXT");
		pluginProxy.callReplace(ext -> {
			ext.fillInvoiceEntry(finInvRow, invoice);
			return null;
		});
	}

	/**
	 * 参与批量受理
	 *
	 * @param receiptNote 受理单的分录实体
	 * @param invVo       回执单的发票数据
	 */
	public static void fillReceiptNote(DynamicObject receiptNote, InvoiceVO invVo) {
		String json;
		// invVo must not be null. When its extension fields hold "__rawJson__", that string goes
		// to plugins unchanged. Otherwise the VO itself is serialized with fastjson.
		if (invVo.getExtFields() != null && invVo.getExtFields().containsKey("__rawJson__")) {
			// 存在原始json，则使用原始json
			json = (String) invVo.getExtFields().get("__rawJson__");
		} else {
			// 不存在原始json，则使用发票对象转成的json
			json = JSON.toJSONString(invVo);
		}
		PluginProxy<IReceiptNoteCollectFillExt> pluginProxy = PluginProxy.create(IReceiptNoteCollectFillExt.class,
				"FI_AP_RECEIPT_NOTE_COLLECT_FILL_EXT");
		pluginProxy.callReplace(ext -> {
			ext.fillReceiptNote(receiptNote, json);
			return null;
		});
	}

	/**
	 * 转换时校验是否已存在相同的目标单
	 */
	public static void verifyHasSameTarBill(Object plugin, BeforeBuildRowConditionEventArgs e, String srcBillKey,
			String tarBillKey) {
		// The plugin object is cast to IConvertVerify. Plugins check for an existing target bill
		// using the source and target bill keys.
		PluginProxy<IConvertVerify> pluginProxy = PluginProxy.create((IConvertVerify) plugin, IConvertVerify.class,
				"FI_AR_VERIFYHASSAMETARBILL");
		pluginProxy.callReplaceIfPresent(ext -> {
			ext.verifyHasSameTarBill(e, srcBillKey, tarBillKey);
			return null;
		});
	}
	
	/**
	 * 单据创建参数扩展点
	 */
	public static Map<String, Object> getXHBillCreateParam(Object plugin,DynamicObject bill,String entityName,String operationKey) {
		// Parameters from every plugin are merged into this map. A key returned twice keeps the
		// value put last, and the map is empty when no plugin contributes.
		Map<String, Object> mapParam = new HashMap<>();
		PluginProxy<IXhBillCreateParam> pluginProxy = PluginProxy.create((IXhBillCreateParam) plugin,IXhBillCreateParam.class,
				"FI_ARAP_XHBILLCREATE_EXTEND");
		pluginProxy.callReplaceIfPresent(ext -> {
			mapParam.putAll(ext.getXHBillCreateParamMap(bill,entityName,operationKey));
			return null;
		});
		return mapParam;
	}
}
