/*
 * Loads payable bills of entity "ap_finapbill" for settlement and hands settlement results back to
 * the matching write-back path. The load overloads share one field list from getSelector, add a
 * bill-status condition, and may add dimension fields, returning bills ordered by createtime. The
 * VO methods pass bills to FinApSettleVOConverter. The dispose methods read each bill's
 * settleversion and route records to either FinApSettleWBService or an ISettleWriteBacker.
 * processBillByDetailParam spreads caller-given settle amounts over entry or plan rows, chosen by
 * settleModel, and writes them into the in-memory rows' unsettle fields.
 */
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.enums.SettleDetailTypeEnum;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.service.settle.FinSettleWriteBackerFactory;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.service.settle.convert.FinApSettleVOConverter;
import kd.fi.arapcommon.service.settle.writeback.ISettleWriteBacker;
import kd.fi.arapcommon.service.settle.writeback.SettleWriteBackerParam;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.writeback.settle.FinApSettleWBService;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class FinApBillHandleHelper {

	private static final Log logger = LogFactory.getLog(FinApBillHandleHelper.class);

	/**
	 * Builds a new mutable list on every call, so callers such as the load overloads can append
	 * dimension fields without affecting each other. It holds head fields, detailentry fields and
	 * planentity fields, followed by extension keys.
	 */
	public static List<String> getSelector() {
		// 单据字段
		List<String> selector = new ArrayList<>(64);
		selector.add("id");
		/*
		 * ###################################
		 * ######### 单据字段 #######
		 * ###################################
		 */
		selector.add("org");
		selector.add("billno");
		selector.add("bizdate");
		selector.add("duedate");
		selector.add("asstacttype");
		selector.add("asstact");
        selector.add("asstactname");
		selector.add("billtypeid");
		selector.add("unsettleamount");
		selector.add("amount");
		selector.add("quotation");
		selector.add("exchangerate");
		selector.add("payproperty");
		selector.add("pricetaxtotal");
		selector.add("currency");
		selector.add("basecurrency");
		selector.add("settleamount");
		selector.add("settleamountbase");
		selector.add("sourcebilltype");
		selector.add("billstatus");

		selector.add("settleversion"); // 判断单据使用新、旧结算标准

		selector.add("paydimension");

		/*
		 * ###################################
		 * ######### 单据分录 #######
		 * ###################################
		 */
		selector.add("detailentry.e_pricetaxtotal");// 价税合计
		selector.add("detailentry.e_pricetaxtotalbase");

		selector.add("detailentry.material");
		selector.add("detailentry.expenseitem");
		selector.add("detailentry.e_prepayrate");// 预付比例

		selector.add("detailentry.unsettleamt");
        selector.add("detailentry.settledamt");

        selector.add("detailentry.corebillno");// 结算来源单据编号
		selector.add("detailentry.corebillentryseq"); // 结算来源单据行号

        // 业务来源单据
        selector.add("detailentry.e_sourcebillid");
        selector.add("detailentry.e_sourcebillentryid");

        // 核心来源单据
        selector.add("detailentry.corebillid");
        selector.add("detailentry.corebillentryid");

		// 锁定金额
        selector.add("detailentry.unlockamt");
        selector.add("detailentry.lockedamt");

        // 固定锁定金额
        selector.add("detailentry.e_fixlockedamt");

        // 合同编号
        selector.add("detailentry.e_conbillnumber");
        selector.add("detailentry.e_conbillrownum");

        // 利润中心
        selector.add("detailentry.profitcenter");
        selector.add("detailentry.cprofitcenter");

		/*
		 * ###################################
		 * ######### 单据计划 #######
		 * ###################################
		 */
		selector.add("planentity.planduedate");
		selector.add("planentity.plansettletype");
		selector.add("planentity.planpricetax"); // 应结算总金额
		selector.add("planentity.unplanlockamt");
        selector.add("planentity.planlockedamt");// 已锁定金额
        selector.add("planentity.unplansettleamt");// 未结算金额

        selector.add("planentity.plansettledamt");
        // 固定结算金额
        selector.add("planentity.e_fixsettleedamt");

		// 单据来源
        selector.add("planentity.p_sourcebillid");
        selector.add("planentity.p_sourcebillentryid");
        selector.add("planentity.plancorebillno");// 结算来源单据编号

		// 合同编号
        selector.add("planentity.plancontract");

		// 利润中心
        selector.add("planentity.planprofitcenter");
        selector.add("planentity.plancprofitcenter");

		/*
		 * #####################################
		 * ######### 单据基础资料特殊核算项 #######
		 * #####################################
		 */
        List<SettleRecordExtDataListKeyVO> keys = SettleExtDataLoader.loadSettleRecordExtListKeys("ap_finapbill");
		keys.forEach(v -> selector.add(v.getBillKey()));

		return selector;
	}

    /**
     * 加载单据更新锁定金额的字段
     */
    public static List<String> getLockWBSelector() {

        List<String> selector = new ArrayList<>(12);

        selector.add("id");


        // 单据字段
        selector.add("org");
        selector.add("pricetaxtotal");
        selector.add("currency");// 付款归属币别

        selector.add("settleversion");// 判断单据使用新、旧结算标准
        selector.add("premiumamt");

        // 单据分录
        selector.add("detailentry.e_pricetaxtotal"); // 价税合计
        selector.add("detailentry.unlockamt");
        selector.add("detailentry.lockedamt");
        selector.add("detailentry.e_fixlockedamt");// 固定锁定金额
        selector.add("detailentry.e_splitdimensionid");// 拆分维度

        // 付款计划
        selector.add("planentity.planpricetax"); // 单位应结算金额
        selector.add("planentity.unplanlockamt");
        selector.add("planentity.planlockedamt");
        selector.add("planentity.p_splitdimensionid");
        return selector;
    }


    /**
     * 加载单据
     */
	public static DynamicObject[] load(QFilter[] filter) {
		// A dimension id of 0 means no dimension fields are added, so this loads only the
		// getSelector fields.
		return load(filter, 0L);
	}

	/**
	 * 加载单据
	 * 
	 * @param dimensionId 为0时表示不使用维度
	 */
	public static DynamicObject[] load(QFilter[] filter, long dimensionId) {
		// 加载所有业务数据为结算服务做准备
		QFilter billStatusFilter = new QFilter("billstatus", "<>", "A");
		// Adds the status condition to the caller's conditions, so bills with status "A" are never
		// returned by this overload.
		filter = ArrayUtils.addAll(filter, new QFilter[] {billStatusFilter});

		List<String> selector = getSelector();
		// Dimension fields are added only for a non-zero id, and a null or empty selector list
		// from the helper is ignored.
		if (dimensionId != 0L) {
			List<String> dimSelectors = CommonSettleServiceHelper.getDimensionSelectorsById("ap_finapbill", dimensionId,
					"detailentry", "planentity");
			if (dimSelectors != null && !dimSelectors.isEmpty()) {
				selector.addAll(dimSelectors);
			}
		}

        // Results come sorted by createtime, so code that consumes them walks the bills in
        // creation order.
        return BusinessDataServiceHelper.load(
                "ap_finapbill",
                String.join(",", selector),
                filter, "createtime");
	}

	/**
	 * 加载单据
	 */
	public static DynamicObject[] load(QFilter[] filter, boolean submitSettle) {
		return load(filter, submitSettle, 0L);
	}
	/**
	 * 加载单据
	 * 
	 * @param dimensionId 为0时表示不使用维度
	 */
    public static DynamicObject[] load(QFilter[] filter, boolean submitSettle, long dimensionId) {
		QFilter billStatusFilter;
		// With submitSettle, bills in status B or C qualify. Without it, only C qualifies. The
		// existing comment names these as submitted and audited.
		if (submitSettle) { // 提交结算时包含已提交、已审核的单据
			billStatusFilter = new QFilter("billstatus", "in", new String[] {"B", "C"});
		} else {
			billStatusFilter = new QFilter("billstatus", "=", "C");
		}

		filter = ArrayUtils.addAll(filter, new QFilter[] {billStatusFilter});

		List<String> selector = getSelector();

		// Same dimension handling as the two-argument overload: 0 skips it, and a null or empty
		// result is ignored.
		if (dimensionId != 0L) {
			List<String> dimSelectors = CommonSettleServiceHelper.getDimensionSelectorsById("ap_finapbill", dimensionId,
					"detailentry", "planentity");
			if (dimSelectors != null && !dimSelectors.isEmpty()) {
				selector.addAll(dimSelectors);
			}
		}

        return BusinessDataServiceHelper.load(
                "ap_finapbill",
                String.join(",", selector),
                filter, "createtime");
	}

	/**
	 * 加载单据
	 */
    public static DynamicObject[] load(QFilter[] filter, boolean submitSettle, Collection<Long> dimensionIds) {
		QFilter billStatusFilter;
		if (submitSettle) { // 提交结算时包含已提交、已审核的单据
			billStatusFilter = new QFilter("billstatus", "in", new String[] {"B", "C"});
		} else {
			billStatusFilter = new QFilter("billstatus", "=", "C");
		}

		filter = ArrayUtils.addAll(filter, new QFilter[] {billStatusFilter});

		List<String> selector = getSelector();
		// The result is used without a null check, so getDimensionSelectorsByIds must return a
		// list. An empty collection of ids should yield an empty list, which adds nothing.
		List<String> dimSelectors = CommonSettleServiceHelper.getDimensionSelectorsByIds("ap_finapbill", dimensionIds,
				"detailentry", "planentity");
		if (!dimSelectors.isEmpty()) {
			selector.addAll(dimSelectors);
		}

        return BusinessDataServiceHelper.load(
                "ap_finapbill",
                String.join(",", selector),
                filter, "createtime");
	}


    /**
     * Same status rule as load(filter, dimensionId), which excludes only "A", but this one merges
     * the fields of several dimensions.
     */
    public static DynamicObject[] load(QFilter[] filter, Collection<Long> dimensionIds) {
        // 加载所有业务数据为结算服务做准备
        QFilter billStatusFilter = new QFilter("billstatus", "<>", "A");
        filter = ArrayUtils.addAll(filter, new QFilter[] {billStatusFilter});

        List<String> selector = getSelector();
        // As in the other collection overload, the selector list is assumed non-null here.
        List<String> dimSelectors = CommonSettleServiceHelper.getDimensionSelectorsByIds("ap_finapbill", dimensionIds,
                "detailentry", "planentity");
        if (!dimSelectors.isEmpty()) {
            selector.addAll(dimSelectors);
        }

        return BusinessDataServiceHelper.load(
                "ap_finapbill",
                String.join(",", selector),
                filter, "createtime");
    }

	/**
	 * Main and assistant bills go through the same converter call, so the two methods give
	 * identical results for the same input.
	 */
	public static List<BillSettleVO> getMainListVO(DynamicObject[] mainBillArr, SettleSchemeVO schemeVo) {

		return FinApSettleVOConverter.convert2VO(mainBillArr, schemeVo);
	}

	public static List<BillSettleVO> getAsstListVO(DynamicObject[] asstBillArr, SettleSchemeVO schemeVo) {

		return FinApSettleVOConverter.convert2VO(asstBillArr, schemeVo);
	}

	/**
	 * Uses the converter's separate conversion for the premium and transfer flows instead of
	 * convert2VO.
	 */
	public static List<BillSettleVO> getAsstListVOForPremAndTransfor(DynamicObject[] asstBillArr, SettleSchemeVO schemeVo) {

		return FinApSettleVOConverter.convert2VOForPremAndTransfor(asstBillArr, schemeVo);
	}

	/**
	 * 通过主单据结算回写结算金额
	 * 
	 * @param result
	 */
	public static void disposeByMainBill(SettleRecordVO result, SettleSchemeVO scheme) {
		// Wraps the single record in a one-element list so it goes through the same version
		// routing and status check as a batch.
		List<SettleRecordVO> voList = new ArrayList<SettleRecordVO>(1);
		voList.add(result);
		batchDisposeByMainBill(voList, scheme);
	}

	@SdkDeprecated
	/**
	 * 通过辅助单据结算回写结算金额
	 * 
	 * @param entryList
	 */
	public static void disposeByAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
		// Each distinct bill id is loaded once, and only the fields needed for the status check
		// and routing are read.
		Set<Long> billIdSet = entryList.stream().map(SettleRecordEntryVO::getBillId).collect(Collectors.toSet());
		DynamicObject[] apBills = BusinessDataServiceHelper.load("ap_finapbill",
				"id,org,settleversion,billstatus,billno", new QFilter[] {new QFilter("id", "in", billIdSet)});
		Map<Long, String> billVersion = new HashMap<Long, String>(8);
		for (DynamicObject apBill : apBills) {
			String billstatus = apBill.getString("billstatus");
			String billno = apBill.getString("billno");
			// When the scheme reverses settlement by write-off, every loaded bill must be in
			// status C. The first bill that is not throws, before any write-back runs.
			if (scheme.isUnSettleByWriteOff() && !"C".equals(billstatus)) {
				throw new KDBizException(ResManager.loadKDString("反结算失败，财务应付单“%s”的单据状态需为“已审核”。",
						"FinApBillHandleHelper_4", "fi-arapcommon", billno));
			}
			// Entries whose bill was not loaded get a null version. Null is neither "0" nor "", so
			// those entries are routed by the org switch below.
			billVersion.put(apBill.getLong("id"), apBill.getString("settleversion"));
		}
		// The org switch below is read from apBills[0] only, so every entry is judged by the first
		// loaded bill's org. If nothing was loaded, that index access throws.
		List<SettleRecordEntryVO> oldList = new ArrayList<SettleRecordEntryVO>(8);
		List<SettleRecordEntryVO> newList = new ArrayList<SettleRecordEntryVO>(8);
		// 判断控制参数：是否允许非新客户使用新结算
		boolean allowNewSettleByOrg = SettleVersionServiceHelper.isAllowNewSettleByOrg(apBills[0].getLong("org.id"));
		//是否是新客户结算新方案
		boolean newCustomerUseNewSettle = SettleVersionServiceHelper.isNewCustomerUseNewSettle();
		logger.info("FinApBillHandleHelper.disposeByAsstBill newCustomerUseNewSettle:" + newCustomerUseNewSettle);
		// Routing example: if newCustomerUseNewSettle is true, every entry goes new. Otherwise
		// version "0" or "" goes old, and version "1" goes new only when the org allows it, else
		// old.
		for (SettleRecordEntryVO vo : entryList) {
			long billId = vo.getBillId();
			String version = billVersion.get(billId);
			//新客户结算新方案
			if (newCustomerUseNewSettle) {
				newList.add(vo);
			} else {
				if ("0".equals(version) || "".equals(version)) {
					oldList.add(vo);
				} else if (allowNewSettleByOrg) {
					newList.add(vo);
				} else {
					oldList.add(vo);
				}
			}
		}
		logger.info("FinApBillHandleHelper.disposeByAsstBill oldList.size:" + oldList.size() + ",newList.size:"
				+ newList.size());
		// Old-standard entries go to FinApSettleWBService as assistant-side write-back.
		if (oldList.size() > 0) {
			FinApSettleWBService wbSesrvice = BeanFactory.getBean(FinApSettleWBService.class);
			wbSesrvice.writeBackAsst(oldList, scheme);
		}
		if (newList.size() > 0) {
			// initParam must run before writeBackAsAsst, so the write-back knows the scheme and
			// the entity "ap_finapbill".
			ISettleWriteBacker finApSettleWriteBacker = FinSettleWriteBackerFactory.getFinApSettleWriteBacker(scheme);
			finApSettleWriteBacker.initParam(new SettleWriteBackerParam(scheme, "ap_finapbill"));
			finApSettleWriteBacker.writeBackAsAsst(newList);
		}
	}

	/**
	 * 批量通过主单据结算回写结算金额
	 * 
	 * @param voList
	 * @param scheme
	 */
	public static void batchDisposeByMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
		// Mirrors disposeByAsstBill but keys on each record's main bill id. It ends in writeBack
		// and writeBackAsMain instead of the assistant variants.
		Set<Long> billIdSet = voList.stream().map(SettleRecordVO::getMainBillId).collect(Collectors.toSet());
		DynamicObject[] apBills = BusinessDataServiceHelper.load("ap_finapbill",
				"id,org,settleversion,billstatus,billno", new QFilter[] {new QFilter("id", "in", billIdSet)});
		Map<Long, String> billVersion = new HashMap<Long, String>(8);
		for (DynamicObject apBill : apBills) {
			String billstatus = apBill.getString("billstatus");
			String billno = apBill.getString("billno");
			// The same status check as the assistant path applies: a write-off reversal needs
			// every bill in status C, and the first failure aborts the whole batch.
			if (scheme.isUnSettleByWriteOff() && !"C".equals(billstatus)) {
				throw new KDBizException(ResManager.loadKDString("反结算失败，财务应付单“%s”的单据状态需为“已审核”。",
						"FinApBillHandleHelper_4", "fi-arapcommon", billno));
			}
			billVersion.put(apBill.getLong("id"), apBill.getString("settleversion"));
		}
		List<SettleRecordVO> oldList = new ArrayList<SettleRecordVO>(8);
		List<SettleRecordVO> newList = new ArrayList<SettleRecordVO>(8);
		// The org switch again comes from the first loaded bill, and an empty load throws here.
		boolean allowNewSettleByOrg = SettleVersionServiceHelper.isAllowNewSettleByOrg(apBills[0].getLong("org.id"));
		// 是否是新客户结算新方案
		boolean newCustomerUseNewSettle = SettleVersionServiceHelper.isNewCustomerUseNewSettle();
		logger.info("FinApBillHandleHelper.batchDisposeByMainBill newCustomerUseNewSettle:" + newCustomerUseNewSettle);
		for (SettleRecordVO vo : voList) {
			long mainBillId = vo.getMainBillId();
			String version = billVersion.get(mainBillId);
			// The three-way rule matches disposeByAsstBill: the global new-customer switch wins,
			// then blank or "0" versions stay old, then the org switch decides.
			if (newCustomerUseNewSettle) {
				newList.add(vo);
			} else {
				if ("0".equals(version) || "".equals(version)) {
					oldList.add(vo);
				} else if (allowNewSettleByOrg) {
					newList.add(vo);
				} else {
					oldList.add(vo);
				}
			}
		}
		logger.info("FinApBillHandleHelper.batchDisposeByMainBill oldList.size:" + oldList.size() + ",newList.size:"
				+ newList.size());
		if (oldList.size() > 0) {
			FinApSettleWBService wbSesrvice = BeanFactory.getBean(FinApSettleWBService.class);
			wbSesrvice.writeBack(oldList, scheme);
		}
		// The new write-back is built from the scheme and initialised before writeBackAsMain, the
		// same as in the assistant path.
		if (newList.size() > 0) {
			ISettleWriteBacker finApSettleWriteBacker = FinSettleWriteBackerFactory.getFinApSettleWriteBacker(scheme);
			finApSettleWriteBacker.initParam(new SettleWriteBackerParam(scheme, "ap_finapbill"));
			finApSettleWriteBacker.writeBackAsMain(newList);
		}
	}

    @Deprecated
	public static void disposeLockedAmt(long billEntryId, BigDecimal amt, Boolean isTrans) {
		// Updates one entry row directly in the database, skipping the entity layer, and stamps
		// the current user and time as modifier.
		String entrySql = "update t_ap_finapbilldetailentry ";

		long modifierId = RequestContext.get().getCurrUserId();
		Date modifyTime = Date.from(Instant.now());
		// isTrans true moves amt from the unlocked column to the locked column, and false moves it
		// back, so their sum stays constant. Example: locked 100 and unlocked 400, locking 50,
		// gives 150 and 350. A null isTrans throws on unboxing.
		if (isTrans) {// 加锁操作
			entrySql += " set flockedamt = flockedamt+?,funlockamt = funlockamt-?,fmodifierid = ?,fmodifytime = ?";
		} else { // 解锁操作
			entrySql += " set flockedamt = flockedamt-?,funlockamt = funlockamt+?,fmodifierid = ?,fmodifytime = ?";
		}
		entrySql += " where fentryid = ?";

		// Values follow the placeholder order: amt twice, then modifier, then time, then entry id.
		Object[] entryParam = new Object[] {amt, amt, modifierId, modifyTime, billEntryId};

		DB.execute(DBRouteConst.AP, entrySql, entryParam);
	}

	/**
	 * Returns "30" when every detail entry has zero unverifyquantity, "10" when every entry has
	 * zero verifyquantity, and otherwise "20". A bill with no entries returns "30", because the
	 * first check passes vacuously. A null bill returns null.
	 */
	public static String getBillVerifyStatus(DynamicObject bill) {
		if (bill == null) {
			return null;
		}

		DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("detailentry");
		boolean verified = true;
		for (DynamicObject entry : entryColl) {
			BigDecimal unverify = entry.getBigDecimal("unverifyquantity");
			// compareTo ignores scale, so 0.00 counts as zero.
			if (unverify.compareTo(BigDecimal.ZERO) != 0) {
				verified = false;
				break;
			}
		}
		if (verified) {
			// verified
			return "30";
		}

		boolean unVerify = true;
		for (DynamicObject entry : entryColl) {
			BigDecimal unverify = entry.getBigDecimal("verifyquantity");
			if (unverify.compareTo(BigDecimal.ZERO) != 0) {
				unVerify = false;
				break;
			}
		}
		if (unVerify) {
			// unverify
			return "10";
		}

		// partverify
		return "20";
	}

	@Deprecated
	public static String getBillSettleStatus(DynamicObject bill) {
		if (bill == null) {
			return null;
		}

		DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("detailentry");
		boolean settled = true;
		for (DynamicObject entry : entryColl) {
			BigDecimal unsettleAmt = entry.getBigDecimal("unsettleamt");
			if (unsettleAmt.compareTo(BigDecimal.ZERO) != 0) {
				settled = false;
				break;
			}
		}
		if (settled) {
			// settled
			return "settled";
		}
		boolean unSettle = true;
		for (DynamicObject entry : entryColl) {
			BigDecimal settledAmt = entry.getBigDecimal("settledamt");
			if (settledAmt.compareTo(BigDecimal.ZERO) != 0) {
				unSettle = false;
				break;
			}
		}
		if (unSettle) {
			// unsettle
			return "unsettle";
		}

		return "partsettle";
	}

    /**
     * 应付单处理结算明细及未结算金额
     *
     * @param param 结算参数
     */
    public static void processBillByDetailParam(AssignSettleParam param, DynamicObject[] bills,
        List<SettleDetailParam> detailParamList, int settleModel) {
        // BYHEAD mode: the amounts for one bill are added up and spread over its rows in
        // collection order, filling each row up to its unlocked amount. Each row's unsettle field
        // is overwritten with its share to settle now, not its stored balance.
        if (SettleDetailTypeEnum.BYHEAD.getValue().equals(param.getSettleDetailType())) {
            for (DynamicObject bill : bills) {
                //该单据应结算的金额
                List<SettleDetailParam> billSettleDetailParams = detailParamList.stream()
                    .filter(settleDetailParam -> settleDetailParam.getBillId() == bill.getLong("id"))
                    .collect(Collectors.toList());
                BigDecimal billSettleAmt = BigDecimal.ZERO;
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection(getApEntryKey(settleModel));

                for (SettleDetailParam billSettleDetailParam : billSettleDetailParams) {
                    BigDecimal settleAmt = billSettleDetailParam.getSettleAmt();
                    billSettleAmt = billSettleAmt.add(settleAmt);
                }

                boolean isSameDirection = false;
                for (DynamicObject entry : entrys) {
                    BigDecimal entryUnLockAmt = entry.getBigDecimal(getApEntryUnLockKey(settleModel));
                    // A row takes part when its unlocked amount is non-zero and has the same sign
                    // as the remaining amount. Example: 150 over rows of 100 and 80 gives 100,
                    // then 50. Once the remainder reaches 0 the product is 0, so later rows still
                    // pass and get 0.
                    if (entryUnLockAmt.compareTo(BigDecimal.ZERO) != 0 && (entryUnLockAmt.multiply(billSettleAmt)).compareTo(BigDecimal.ZERO) >= 0) {
                        isSameDirection = true;
                        if (billSettleAmt.abs().compareTo(entryUnLockAmt.abs()) >= 0) {
                            entry.set(getApEntryUnSettleKey(settleModel), entryUnLockAmt);
                            billSettleAmt = billSettleAmt.subtract(entryUnLockAmt);
                        } else {
                            entry.set(getApEntryUnSettleKey(settleModel), billSettleAmt);
                            billSettleAmt = BigDecimal.ZERO;
                        }
                    } else {
                        // A row of opposite sign or with zero unlocked amount gets 0, so it
                        // settles nothing.
                        entry.set(getApEntryUnSettleKey(settleModel), BigDecimal.ZERO);//不是同向的置为0
                    }

                }
                // Fails when no row matched the sign of the amount, for example a positive request
                // against only negative unlocked amounts.
                if (!isSameDirection) {
                    throw new KDBizException(
                        ResManager.loadKDString("单据%s的未结算金额与指定的结算金额方向不一致，请检查。", "FinApBillHandleHelper_3",
                            "fi-arapcommon", bill.getString("billno")));
                }
                // Any amount left after all rows means the request was larger than the bill's
                // combined unlocked amounts in that direction.
                if (billSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                    throw new KDBizException(
                        ResManager.loadKDString("单据%s的允许结算金额小于指定的结算金额，请检查。", "FinApBillHandleHelper_0",
                            "fi-arapcommon", bill.getString("billno")));
                }
            }
        } else if (SettleDetailTypeEnum.BYENTRY.getValue().equals(param.getSettleDetailType())) {
            // BYENTRY mode: rows not named by any detail param are removed from the bill's
            // collection. Callers then see only the rows being settled.
            Set<Long> billEntryIdSet =
                detailParamList.stream().map(SettleDetailParam::getBillEntryId).collect(Collectors.toSet());

            for (DynamicObject bill : bills) {
                long id = bill.getLong("id");
                List<SettleDetailParam> billSettleDetailParams = detailParamList.stream()
                    .filter(settleDetailParam -> settleDetailParam.getBillId() == id).collect(Collectors.toList());

                DynamicObjectCollection entrys = bill.getDynamicObjectCollection(getApEntryKey(settleModel));

                // Walks backwards so that removing row i does not shift the rows still to be
                // visited.
                for (int i = entrys.size() - 1; i >= 0; i--) {
                    DynamicObject entry = entrys.get(i);
                    long entryId = entry.getLong("id");
                    // For refunds driven by BOTP, the cap is the row's current unsettled amount
                    // rather than its unlocked amount.
                    BigDecimal entryUnLockAmt = param.isRefundByBotp() ? entry.getBigDecimal(getApEntryUnSettleKey(settleModel)) :
                        entry.getBigDecimal(getApEntryUnLockKey(settleModel));
                    if (!billEntryIdSet.contains(entryId)) {
                        entrys.remove(i);
                    } else {
                        BigDecimal totalSettleAmt = BigDecimal.ZERO;
                        for (SettleDetailParam settleDetailParam : billSettleDetailParams) {
                            long billId = settleDetailParam.getBillId();
                            long billEntryId = settleDetailParam.getBillEntryId();
                            if (id == billId && entryId == billEntryId) {
                                BigDecimal settleAmt = settleDetailParam.getSettleAmt();
                                // Each amount given for this row must have the same sign as the
                                // cap, or be zero. Otherwise the whole call fails.
                                if (entryUnLockAmt.multiply(settleAmt).compareTo(BigDecimal.ZERO) < 0) {
                                    throw new KDBizException(ResManager.loadKDString(
                                        "单据%s指定的分录本次结算金额与单据分录的未结算金额方向不一致，请检查。",
                                        "FinApBillHandleHelper_1", "fi-arapcommon",
                                        bill.getString("billno")));
                                }
                                totalSettleAmt = totalSettleAmt.add(settleAmt);
                            }
                        }

                        // Several params may name the same row, and their total is checked against
                        // the cap by absolute value. Example: a cap of 100 with params of 60 and
                        // 50 gives 110, which fails.
                        if (totalSettleAmt.abs().subtract(entryUnLockAmt.abs()).compareTo(BigDecimal.ZERO) > 0) {
                            throw new KDBizException(
                                ResManager.loadKDString("单据%s指定的分录本次结算金额不能大于单据分录的可结算金额，请检查。",
                                    "FinApBillHandleHelper_2", "fi-arapcommon",
                                    bill.getString("billno")));
                        }
                        // As in BYHEAD mode, the row's unsettle field now holds this settlement's
                        // amount. Settle detail types other than BYHEAD and BYENTRY leave the
                        // bills unchanged.
                        entry.set(getApEntryUnSettleKey(settleModel), totalSettleAmt);
                    }
                }
            }
        }
    }


    private static String getApEntryKey(int settleEntryParam) {
        // settleModel 1 selects detail entry rows, and every other value selects plan rows. The
        // two key helpers below use the same split, so all three must agree.
        return settleEntryParam == 1 ? "detailentry" : "planentity";
    }

    private static String getApEntryUnSettleKey(int settleEntryParam) {
        // These are the fields the allocation writes. Detail rows use unsettleamt, and plan rows
        // use unplansettleamt.
        return settleEntryParam == 1 ? "unsettleamt" : "unplansettleamt";
    }

    private static String getApEntryUnLockKey(int settleEntryParam) {
        // This is the per-row cap used by both allocation modes. Detail rows use unlockamt and
        // plan rows use unplanlockamt, except for BOTP refunds.
        return settleEntryParam == 1 ? "unlockamt" : "unplanlockamt";
    }



}
