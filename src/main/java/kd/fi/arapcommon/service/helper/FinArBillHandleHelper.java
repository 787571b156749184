/*
 * Prepares financial receivable bills ("ar_finarbill") for settlement and handles the write-back
 * afterwards. The selector methods build field lists, and the load overloads use them to fetch
 * bills ordered by createtime, limited by bill status and optionally extended with dimension
 * fields. The loaded objects are converted to BillSettleVO lists for the settlement core. Before
 * settling by assigned amounts, the processBillByDetailParam methods trim entries and overwrite
 * their unsettled amounts in memory. After settlement, the dispose methods send each record to
 * either the old or the new write-back service, and the deprecated disposeLockedAmt methods adjust
 * lock amounts directly in SQL.
 */
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.enums.SettleDetailTypeEnum;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.service.settle.FinSettleWriteBackerFactory;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.service.settle.convert.FinArSettleVOConverter;
import kd.fi.arapcommon.service.settle.writeback.ISettleWriteBacker;
import kd.fi.arapcommon.service.settle.writeback.SettleWriteBackerParam;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.writeback.settle.FinArSettleWBService;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Has only static members; the logger is the only shared state.
 */
public class FinArBillHandleHelper
{
	private static final Log logger = LogFactory.getLog(FinArBillHandleHelper.class);

	/**
	 * Returns a new mutable list on every call, so the load overloads can append dimension fields
	 * without changing what other callers get.
	 */
	@SdkDeprecated
	public static List<String> getSelector()
	{
		final List<String> selector = new ArrayList<>(64);

		selector.add("id");
		selector.add("org");
		selector.add("billno");
		selector.add("bizdate");
		selector.add("duedate");// 到期日
		selector.add("asstacttype");
		selector.add("asstact");
		selector.add("asstactname");
		selector.add("billtype");
		selector.add("unsettleamount");
		selector.add("quotation");
		selector.add("exchangerate");
		selector.add("recamount");
		selector.add("currency");
		selector.add("isperiod");

		selector.add("payproperty");
		selector.add("basecurrency");
		selector.add("settleamount");
		selector.add("settlelocalamt");
		selector.add("billstatus"); // 单据状态
		selector.add("settleversion");

		selector.add("recdimension");

		// 核销分录标识
		selector.add("entry.id");
		// 行号
		selector.add("entry.seq");
		// 分录金额
		selector.add("entry.e_recamount");
		// 物料
		selector.add("entry.e_material");
		// 费用项目
		selector.add("entry.e_expenseitem");
		// 未核销金额
		selector.add("entry.e_unsettleamt");
		// 已核销金额
		selector.add("entry.e_settledamt");
		// 源单编码
		selector.add("entry.e_corebillno");
		// 源单行号
		selector.add("entry.e_corebillentryseq");
		// 业务源单
		selector.add("entry.e_srcid");
		// 源单行标识
		selector.add("entry.e_srcentryid");
		// 来源单据id
		selector.add("entry.corebillid");
		// 来源单据分录id
		selector.add("entry.corebillentryid");
		// 可锁定金额
		selector.add("entry.e_unlockamt");
		// 已锁定金额
		selector.add("entry.e_lockedamt");
		selector.add("entry.profitcenter");
		selector.add("entry.cprofitcenter");
		// 固定性锁定金额
		selector.add("entry.e_fixlockedamt");

		// 收款计划
		selector.add("planentity.id");
		selector.add("planentity.planduedate");
		selector.add("planentity.plansettletype");
		// 价税合计
		selector.add("planentity.planpricetax");

		// 计划层的未锁定金额
		selector.add("planentity.unplanlockamt");
		// 计划层的已锁定金额
		selector.add("planentity.planlockedamt");
		// 计划层的未核销金额
		selector.add("planentity.unplansettleamt");
		// 计划层的已核销金额
		selector.add("planentity.plansettledamt");

		// 固定性结算金额
		selector.add("planentity.e_fixsettleedamt");

		// 源单id
		selector.add("planentity.p_sourcebillid");
		selector.add("planentity.p_sourcebillentryid");
		// 利润中心
		selector.add("planentity.planprofitcenter");
		// 责任中心
		selector.add("planentity.plancprofitcenter");

		// Extension keys registered for "ar_finarbill" go last, so any extension field of the
		// settle record is also loaded on the bill.
		List<SettleRecordExtDataListKeyVO> keys = SettleExtDataLoader.loadSettleRecordExtListKeys("ar_finarbill");
		keys.forEach(v -> selector.add(v.getBillKey()));
		return selector;
	}

	/**
	 * A shorter list than getSelector: header amounts plus lock, unlock and split-dimension fields
	 * for both entry levels, and no settle amounts or source-bill links.
	 */
	public static List<String> getLockWBSelector()
	{
		List<String> selector = new ArrayList<>(12);

		selector.add("id");
		selector.add("org"); // 组织
		selector.add("recamount"); // 金额
		selector.add("currency"); // 币别
		selector.add("settleversion");
		selector.add("premiumamt"); // 溢价金额
		selector.add("entry.e_recamount"); // 分录金额
		selector.add("entry.e_unlockamt"); // 可锁定金额
		selector.add("entry.e_lockedamt"); // 已锁定金额
		selector.add("entry.e_fixlockedamt"); // 固定性锁定金额
		selector.add("entry.e_splitdimensionid");
		selector.add("planentity.planpricetax"); // 价税合计
		selector.add("planentity.unplanlockamt"); // 未锁定金额
		selector.add("planentity.planlockedamt"); // 已锁定金额
		selector.add("planentity.p_splitdimensionid");
		return selector;
	}

	/**
	 * A set, so duplicate keys collapse and insertion order is not kept.
	 */
	public static Set<String> getWBSalSelector()
	{
		Set<String> selector = new HashSet<>(12);
		selector.add("id");
		selector.add("billtype");
		selector.add("entry.id");
		selector.add("entry.e_corebilltype"); // 来源单据类型
		selector.add("entry.corebillid");
		selector.add("entry.corebillentryid");
		selector.add("entry.e_recamount"); // 金额
		return selector;
	}

	/**
	 * 根据条件加载业务单据数据
	 * 
	 * @param filter
	 *            业务单据上的过滤条件
	 * @return 财务应收单数据
	 */
	public static DynamicObject[] load(QFilter[] filter)
	{
	    // A dimension id of 0 means no dimension fields are added.
	    return load(filter, 0L);
	}
	
	public static DynamicObject[] load(QFilter[] filter, long dimensionId)
	{
		// Appended to the caller's filters, so every other condition still applies on top of the
		// status rule.
		QFilter billStatusFilter = new QFilter("billstatus", "<>", "A"); // 暂存状态的单据不能参与一体化核销
		filter = ArrayUtils.addAll(filter, new QFilter[] { billStatusFilter });
		List<String> selector = getSelector();
		// Dimension fields are looked up only for a nonzero id, and a null or empty lookup result
		// adds nothing.
		if (dimensionId != 0) {
			List<String> dimSelectors = CommonSettleServiceHelper.getDimensionSelectorsById("ar_finarbill", dimensionId, "entry", "planentity");
			if (!(dimSelectors == null || dimSelectors.isEmpty())) {
				selector.addAll(dimSelectors);
			}
		}
		// Ordered by createtime, so callers receive earlier bills first.
		return BusinessDataServiceHelper.load("ar_finarbill", String.join(",", selector), filter,
				"createtime");

	}
	
	public static DynamicObject[] load(QFilter[] filter, boolean submitSettle)
	{
	    return load(filter, submitSettle, 0L);
	}

    /**
     * submitSettle widens the status filter from audited only to audited plus the "B" status. The
     * dimension handling is the same as in the draft-excluding overload.
     */
    public static DynamicObject[] load(QFilter[] filter, boolean submitSettle, long dimensionId)
	{
		QFilter billStatusFilter = null;
		if (submitSettle)
		{
			billStatusFilter = new QFilter("billstatus", "in", new String[] { "B", "C" }); // 审核中、已审核状态的单据参与一体化核销
		} else
		{
			billStatusFilter = new QFilter("billstatus", "=", "C"); // 已审核状态的单据参与一体化核销
		}
		filter = ArrayUtils.addAll(filter, new QFilter[] { billStatusFilter });
		List<String> selector = getSelector();
		if (dimensionId != 0) {
			List<String> dimSelectors = CommonSettleServiceHelper.getDimensionSelectorsById("ar_finarbill", dimensionId, "entry", "planentity");
			if (!(dimSelectors == null || dimSelectors.isEmpty())) {
				selector.addAll(dimSelectors);
			}
		}
		return BusinessDataServiceHelper.load("ar_finarbill", String.join(",", selector), filter,
				"createtime");

	}
	
	/**
	 * 根据条件加载业务单据数据
	 * 
	 * @param filter
	 *            业务单据上的过滤条件
	 * @return 财务应收单数据
	 */
	public static DynamicObject[] load(QFilter[] filter, boolean submitSettle, Collection<Long> dimensionIds)
	{
		QFilter billStatusFilter = null;
		if (submitSettle)
		{
			billStatusFilter = new QFilter("billstatus", "in", new String[] { "B", "C" }); // 审核中、已审核状态的单据参与一体化核销
		} else
		{
			billStatusFilter = new QFilter("billstatus", "=", "C"); // 已审核状态的单据参与一体化核销
		}
		filter = ArrayUtils.addAll(filter, new QFilter[] { billStatusFilter });
		List<String> selector = getSelector();
		// Unlike the single-id overloads, the lookup result is used without a null check, so
		// getDimensionSelectorsByIds must return a list.
		List<String> dimSelectors = CommonSettleServiceHelper.getDimensionSelectorsByIds("ar_finarbill", dimensionIds, "entry", "planentity");
		if (!dimSelectors.isEmpty()) {
			selector.addAll(dimSelectors);
		}
		return BusinessDataServiceHelper.load("ar_finarbill", String.join(",", selector), filter,
				"createtime");

	}

	/**
	 * Excludes drafts like load(filter, dimensionId), but adds dimension fields for a whole
	 * collection of dimension ids.
	 */
	public static DynamicObject[] load(QFilter[] filter, Collection<Long> dimensionIds) {
		QFilter billStatusFilter = new QFilter("billstatus", "<>", "A"); // 暂存状态的单据不能参与一体化核销
		filter = ArrayUtils.addAll(filter, new QFilter[] { billStatusFilter });
		List<String> selector = getSelector();
		List<String> dimSelectors = CommonSettleServiceHelper.getDimensionSelectorsByIds("ar_finarbill", dimensionIds, "entry", "planentity");
		if (!dimSelectors.isEmpty()) {
			selector.addAll(dimSelectors);
		}
		return BusinessDataServiceHelper.load("ar_finarbill", String.join(",", selector), filter,
				"createtime");

	}

	/**
	 * The main and assistant sides use the same conversion; only the transfer and premium variants
	 * differ.
	 */
	public static List<BillSettleVO> getMainListVO(DynamicObject[] mains, SettleSchemeVO scheme)
	{
		return FinArSettleVOConverter.convert2VO(mains, scheme);
	}

	public static List<BillSettleVO> getAsstListVO(DynamicObject[] assts, SettleSchemeVO scheme)
	{
		return FinArSettleVOConverter.convert2VO(assts, scheme);
	}

	public static List<BillSettleVO> getAsstListVOForTransfer(DynamicObject[] assts, SettleSchemeVO scheme)
	{
		return FinArSettleVOConverter.convert2VOForTransfer(assts, scheme);
	}

	public static List<BillSettleVO> getAsstListVOForPrem(DynamicObject[] assts, SettleSchemeVO scheme)
	{
		return FinArSettleVOConverter.convert2VOForPrem(assts, scheme);
	}

	/**
	 * Wraps the single record so that one-bill and batch calls share the same checks and routing.
	 */
	public static void disposeByMainBill(SettleRecordVO result, SettleSchemeVO scheme)
	{
		List<SettleRecordVO> voList = new ArrayList<>(1);
		voList.add(result);
		batchDisposeByMainBill(voList, scheme);
	}

	/**
	 * Looks up the status and settleversion of every main bill once. It then splits the records
	 * between the old write-back service and the new writer and calls each at most once.
	 */
	public static void batchDisposeByMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme)
	{
		// A set, so several records on one main bill lead to only one query row per bill.
		Set<Long> billIdSet = voList.stream().map(SettleRecordVO::getMainBillId).collect(Collectors.toSet());
		DynamicObjectCollection arBills = QueryServiceHelper.query("ar_finarbill",
				"id,org.id,settleversion,billstatus,billno", new QFilter[] { new QFilter("id", "in", billIdSet) });
		Map<Long, String> billVersion = new HashMap<>(8);
		for (DynamicObject bill : arBills)
		{

			String billstatus = bill.getString("billstatus");
			String billno = bill.getString("billno");
			// When the scheme unsettles by write-off, every bill must be audited. The first bill
			// that fails throws before any write-back has run, so nothing is written for the
			// batch.
			if (scheme.isUnSettleByWriteOff() && !"C".equals(billstatus))
			{
				throw new KDBizException(ResManager.loadKDString("反结算失败，财务应收单“%s”的单据状态不为已审核。", "FinArBillHandleHelper_4", "fi-arapcommon", new Object[] { billno }));
			}
			billVersion.put(bill.getLong("id"), bill.getString("settleversion"));
		}

		List<SettleRecordVO> oldList = new ArrayList<>(8);
		List<SettleRecordVO> newList = new ArrayList<>(8);
		// Needs at least one bill to be found; the org of the first returned row decides the org
		// switch for the whole batch.
		boolean allowNewSettleByOrg = SettleVersionServiceHelper.isAllowNewSettleByOrg(arBills.get(0).getLong("org.id"));
		boolean newCustomerUseNewSettle = SettleVersionServiceHelper.isNewCustomerUseNewSettle();
		logger.info("FinArBillHandleHelper.batchDisposeByMainBill newCustomerUseNewSettle:" + newCustomerUseNewSettle);
		for (SettleRecordVO vo : voList)
		{
			long mainBillId = vo.getMainBillId();
			String version = billVersion.get(mainBillId);
			// Routing order: the global switch sends everything to the new path. Otherwise a
			// settleversion of "0" goes to the old path, and any other value follows the org
			// switch. Example: with the global switch off, a bill at "0" goes to oldList, and a
			// bill at "1" goes to newList only if its org allows it. A bill the query did not
			// return has a null version and also follows the org switch.
			if (newCustomerUseNewSettle)
			{
				newList.add(vo);
			} else if ("0".equals(version))
			{
				oldList.add(vo);
			} else
			{
				if (allowNewSettleByOrg)
				{
					newList.add(vo);
				} else
				{
					oldList.add(vo);
				}
			}
		}
		logger.info("FinArBillHandleHelper.batchDisposeByMainBill oldList.size:" + oldList.size() + ",newList.size:" + newList.size());

		if (oldList.size() > 0)
		{
			// The old path runs before the new one, so a failure there stops the new writer from
			// running.
			FinArSettleWBService.INSTANCE.writeBack(oldList, scheme);
		}
		if (newList.size() > 0)
		{
			ISettleWriteBacker finArSettleWriteBacker = FinSettleWriteBackerFactory.getFinArSettleWriteBacker(scheme);
			// initParam must be called before writeBackAsMain, because the writer gets the scheme
			// and entity name only through it.
			finArSettleWriteBacker.initParam(new SettleWriteBackerParam(scheme, "ar_finarbill"));
			finArSettleWriteBacker.writeBackAsMain(newList);
		}
	}

	/**
	 * 反结算-对财务应收反写结算数据
	 * 
	 * @param entryList
	 *            结算记录分录
	 * @param scheme
	 *            核销方案
	 */
	public static void disposeByAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme)
	{
		// A single unsettlement of the assistant side goes through the batch method, so it gets
		// the same status check and routing.
		batchDisposeByAsstBill(entryList, scheme); // 单个核销，也走批量作业，数据状态数据处理时不用区分作业类型
	}

	/**
	 * 反结算-批量对财务应收反写结算数据
	 * 
	 * @param entryList
	 *            结算记录分录
	 * @param scheme
	 *            核销方案
	 */
	public static void batchDisposeByAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme)
	{

		// Same steps as batchDisposeByMainBill, but bill ids come from each record entry and the
		// writers are called in their assistant-side form.
		Set<Long> billIdSet = entryList.stream().map(SettleRecordEntryVO::getBillId).collect(Collectors.toSet());
		DynamicObjectCollection arBills = QueryServiceHelper.query("ar_finarbill",
				"id,org.id,settleversion,billstatus,billno", new QFilter[] { new QFilter("id", "in", billIdSet) });
		Map<Long, String> billVersion = new HashMap<>(8);
		for (DynamicObject bill : arBills)
		{

			String billstatus = bill.getString("billstatus");
			String billno = bill.getString("billno");
			if (scheme.isUnSettleByWriteOff() && !"C".equals(billstatus))
			{
				throw new KDBizException(ResManager.loadKDString("反结算失败，财务应收单“%s”的单据状态不为已审核。", "FinArBillHandleHelper_4", "fi-arapcommon", new Object[] { billno }));
			}
			billVersion.put(bill.getLong("id"), bill.getString("settleversion"));
		}

		List<SettleRecordEntryVO> oldList = new ArrayList<>(8);
		List<SettleRecordEntryVO> newList = new ArrayList<>(8);
		// As on the main side, the org of the first row returned decides for every entry.
		boolean allowNewSettleByOrg = SettleVersionServiceHelper.isAllowNewSettleByOrg(arBills.get(0).getLong("org.id"));
		boolean newCustomerUseNewSettle = SettleVersionServiceHelper.isNewCustomerUseNewSettle();
		logger.info("FinArBillHandleHelper.batchDisposeByAsstBill newCustomerUseNewSettle:" + newCustomerUseNewSettle);
		// Each entry is routed by the settleversion of its own bill, so entries from one batch may
		// reach both paths.
		for (SettleRecordEntryVO vo : entryList)
		{
			long billId = vo.getBillId();
			String version = billVersion.get(billId);
			if (newCustomerUseNewSettle)
			{
				newList.add(vo);
			} else if ("0".equals(version))
			{
				oldList.add(vo);
			} else
			{
				if (allowNewSettleByOrg)
				{
					newList.add(vo);
				} else
				{
					oldList.add(vo);
				}
			}
		}
		logger.info("FinArBillHandleHelper.batchDisposeByAsstBill oldList.size:" + oldList.size() + ",newList.size:" + newList.size());

		// Old path first, then the new writer after initParam; this mirrors the order on the main
		// side.
		if (oldList.size() > 0)
		{
			FinArSettleWBService.INSTANCE.writeBackAsst(oldList, scheme);
		}
		if (newList.size() > 0)
		{
			ISettleWriteBacker finArSettleWriteBacker = FinSettleWriteBackerFactory.getFinArSettleWriteBacker(scheme);
			finArSettleWriteBacker.initParam(new SettleWriteBackerParam(scheme, "ar_finarbill"));
			finArSettleWriteBacker.writeBackAsAsst(newList);
		}
	}

	/**
	 * 已废弃，如有直接使用请改造
	 * 
	 * @param billEntryId
	 * @param amt
	 * @param isTransfer
	 */
	@Deprecated
	public static void disposeLockedAmt(long billEntryId, BigDecimal amt, Boolean isTransfer)
	{

		// The modifier and modify time are stamped in the same statement as the amount change.
		long modifierId = RequestContext.get().getCurrUserId();
		Date modifyTime = Date.from(Instant.now());
		// 财务应收单分录
		String entrySql = "update t_ar_finarbillentry ";
		// A transfer moves amt from the unlock column to the locked column, and any other call
		// moves it back. Example: locked 100, unlock 50, amt 30 with isTransfer gives 130 and 20.
		// A null isTransfer throws when it is unboxed.
		if (isTransfer)
		{
			entrySql = entrySql + " set flockedamt = flockedamt+?,funlockamt = funlockamt-?,fmodifierid = ?,fmodifytime = ?";
		} else
		{
			entrySql = entrySql + " set flockedamt = flockedamt-?,funlockamt = funlockamt+?,fmodifierid = ?,fmodifytime = ?";
		}
		entrySql = entrySql + " where fentryid=?";

		// Parameter order matches the placeholders: amt twice, then modifier, time and entry id.
		// The SQL text is built from fixed fragments only.
		Object[] entryParam = new Object[] { amt, amt, modifierId, modifyTime, billEntryId };
		DB.execute(DBRouteConst.AP, entrySql, entryParam);
	}

	/**
	 * 已废弃，如有直接使用请改造
	 * 
	 * @param billId
	 * @param billEntryId
	 * @param amt
	 * @param isTransfer
	 */
	@Deprecated
	public static void disposeLockedAmt(long billId, long billEntryId, BigDecimal amt, Boolean isTransfer)
	{
		// Same update as the entry-only overload, but routed through a sharding hint on the bill
		// id.
		long modifierId = RequestContext.get().getCurrUserId();
		Date modifyTime = Date.from(Instant.now());

		// The hint on fid lets the shard for this bill be picked. try-with-resources clears it
		// after the statement, even if the update throws.
		try (
				ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ar_finarbill", new HintCondition[] { new HintCondition("fid", FilterType.eq, billId) });
		)
		{
			// 财务应收单分录
			String entrySql = "update t_ar_finarbillentry ";
			if (isTransfer)
			{
				entrySql = entrySql + " set flockedamt = flockedamt+?,funlockamt = funlockamt-?,fmodifierid = ?,fmodifytime = ?";
			} else
			{
				entrySql = entrySql + " set flockedamt = flockedamt-?,funlockamt = funlockamt+?,fmodifierid = ?,fmodifytime = ?";
			}
			// Here fid is also part of the WHERE clause, so the entry must belong to billId for
			// any row to change.
			entrySql = entrySql + " where fentryid=? and fid=?";

			Object[] entryParam = new Object[] { amt, amt, modifierId, modifyTime, billEntryId, billId };
			DB.execute(DBRouteConst.AP, entrySql, entryParam);
		}
	}

	/**
	 * 指定金额结算时根据结算明细过滤单据和分录上的字段值
	 * @param param
	 * @param bills
	 * @param detailParamList
	 * @param settleModel
	 */
	public static void processBillByDetailParam(AssignSettleParam param,DynamicObject[] bills, List<SettleDetailParam> detailParamList,int settleModel)
	{

		// By head: each bill's detail amounts are added up, and the total is spread over its
		// entries in order, each capped by the entry's unlock amount. A settle detail type other
		// than BYHEAD or BYENTRY leaves the bills unchanged.
		if (SettleDetailTypeEnum.BYHEAD.getValue().equals(param.getSettleDetailType()))
		{
			for (DynamicObject bill : bills)
			{
				// A linear filter per bill, so the cost grows with bills times detail rows.
				List<SettleDetailParam> billSettleDetailParams = detailParamList.stream()
						.filter(settleDetailParam -> settleDetailParam.getBillId() == bill.getLong("id")).collect(Collectors.toList());
				BigDecimal billSettleAmt = BigDecimal.ZERO;

				DynamicObjectCollection entrys = bill.getDynamicObjectCollection(getArEntryKey(settleModel));
				for (SettleDetailParam billSettleDetailParam : billSettleDetailParams)
				{
					BigDecimal settleAmt = billSettleDetailParam.getSettleAmt();
					billSettleAmt = billSettleAmt.add(settleAmt);
				}

				for (DynamicObject entry : entrys)
				{
					// Example: a total of 150 over entries with unlock amounts 100, 0 and 80 gives
					// unsettled amounts of 100, 0 and 50, with 0 left over. Negative bills work
					// the same way, because the sign test and abs comparisons keep the sign.
					BigDecimal entryUnLockAmt = entry.getBigDecimal(getArEntryUnLockKey(settleModel));
					// 分录可锁定金额非零且与本次结算金额同方向
					if (entryUnLockAmt.compareTo(BigDecimal.ZERO) != 0 && entryUnLockAmt.multiply(billSettleAmt).compareTo(BigDecimal.ZERO) >= 0)
					{
						if (billSettleAmt.abs().compareTo(entryUnLockAmt.abs()) >= 0)
						{
							entry.set(getArEntryUnSettleKey(settleModel), entryUnLockAmt);
							billSettleAmt = billSettleAmt.subtract(entryUnLockAmt);
						} else
						{
							entry.set(getArEntryUnSettleKey(settleModel), billSettleAmt);
							billSettleAmt = BigDecimal.ZERO;
						}
					} else
					{
						// Entries with no unlock amount, or an unlock amount of the opposite sign,
						// get 0, so the settlement core skips them.
						entry.set(getArEntryUnSettleKey(settleModel), BigDecimal.ZERO);
					}
				}

				// Any remainder means the unlock amounts on the bill could not cover the requested
				// total. Example: 200 over unlock amounts 100 and 80 leaves 20 and throws.
				if (billSettleAmt.compareTo(BigDecimal.ZERO) != 0)
				{
					throw new KDBizException(ResManager.loadKDString("单据“%s”的允许结算金额小于指定的结算金额，请检查。", "FinArBillHandleHelper_0", "fi-arapcommon", new Object[] { bill.getString("billno") }));
				}
			}
		} else if (SettleDetailTypeEnum.BYENTRY.getValue().equals(param.getSettleDetailType()))
		{
			// By entry: entries are kept only if their id appears in a detail row. The id set
			// covers all bills, so entry ids are taken to be unique across them.
			Set<Long> billEntryIdSet = detailParamList.stream().map(SettleDetailParam::getBillEntryId).collect(Collectors.toSet());

			for (DynamicObject bill : bills)
			{
				long id = bill.getLong("id");
				List<SettleDetailParam> billSettleDetailParams = detailParamList.stream()
						.filter(settleDetailParam -> settleDetailParam.getBillId() == id).collect(Collectors.toList());
				DynamicObjectCollection entrys = bill.getDynamicObjectCollection(getArEntryKey(settleModel));
				// Walks backwards so that removing index i does not shift entries not yet visited.
				for (int i = entrys.size() - 1; i >= 0; i--)
				{
					DynamicObject entry = entrys.get(i);
					long entryId = entry.getLong("id");
					// 通过BOTP反结算时按未结算金额校验，否则按可锁定金额校验
					BigDecimal entryUnLockAmt = entry.getBigDecimal(param.isRefundByBotp() ? getArEntryUnSettleKey(settleModel) : getArEntryUnLockKey(settleModel));
					// 不在指定分录的移除
					if (!billEntryIdSet.contains(entryId))
					{
						entrys.remove(i);
					} else
					{
						// Several detail rows may name the same entry; their amounts are summed
						// after each row's sign is checked.
						BigDecimal totalSettleAmt = BigDecimal.ZERO;

						// 只有当单据分录id在指定的结算明细行中时，才逐行校验
						for (SettleDetailParam settleDetailParam : billSettleDetailParams)
						{
							long billId = settleDetailParam.getBillId();
							long billEntryId = settleDetailParam.getBillEntryId();

							if (id == billId && entryId == billEntryId)
							{
								BigDecimal settleAmt = settleDetailParam.getSettleAmt();
								if (entryUnLockAmt.multiply(settleAmt).compareTo(BigDecimal.ZERO) < 0)
								{
									throw new KDBizException(ResManager.loadKDString("单据“%s”指定的分录“本次结算金额”与单据分录的“未结算金额”方向不一致，请检查。", "FinArBillHandleHelper_1", "fi-arapcommon", new Object[] { bill.getString("billno") }));
								}
								totalSettleAmt = totalSettleAmt.add(settleAmt);
							}
						}
						// 结算明细相同分录行 本次结算金额之和不能超过分录
						if (totalSettleAmt.abs().subtract(entryUnLockAmt.abs()).compareTo(BigDecimal.ZERO) > 0)
						{
							throw new KDBizException(ResManager.loadKDString("单据“%s”指定的分录“本次结算金额”不能大于单据分录的可结算金额，请检查。", "FinArBillHandleHelper_2", "fi-arapcommon", new Object[] { bill.getString("billno") }));
						}
						// 设置本次结算金额到源单分录对应的未结算金额字段上，让结算核心只结同号的金额
						entry.set(getArEntryUnSettleKey(settleModel), totalSettleAmt);
					}
				}

			}
		}
	}
	
	/**
	 * 认领单推单场景，指定金额结算时根据结算明细过滤单据和分录上的字段值
	 * 此方法是认领单推单场景逻辑，不分明细/单头，只按分录处理
	 * @param param
	 * @param bills
	 * @param detailParamList
	 * @param settleModel
	 */
	public static void processBillByDetailParam4Claim(AssignSettleParam param,DynamicObject[] bills, List<SettleDetailParam> detailParamList,int settleModel)
	{
		// The claim-push variant always works per entry, whatever the detail type. Signs are
		// checked against the unlock amount, but the total is capped by both the locked and the
		// unsettled amount.
		Set<Long> billEntryIdSet = detailParamList.stream().map(SettleDetailParam::getBillEntryId).collect(Collectors.toSet());

		for (DynamicObject bill : bills)
		{
			long id = bill.getLong("id");
			List<SettleDetailParam> billSettleDetailParams = detailParamList.stream()
					.filter(settleDetailParam -> settleDetailParam.getBillId() == id).collect(Collectors.toList());
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection(getArEntryKey(settleModel));
			for (int i = entrys.size() - 1; i >= 0; i--)
			{
				DynamicObject entry = entrys.get(i);
				long entryId = entry.getLong("id");
				BigDecimal entryUnLockAmt = entry.getBigDecimal(getArEntryUnLockKey(settleModel));
				BigDecimal entryLockAmt = entry.getBigDecimal(getArEntryLockKey(settleModel));
				BigDecimal entryUnSettleAmt = entry.getBigDecimal(getArEntryUnSettleKey(settleModel));
				// 不在指定分录的移除
				if (!billEntryIdSet.contains(entryId))
				{
					// Entries not named in the details are dropped from the loaded bill, so the
					// settlement core never sees them.
					entrys.remove(i);
				} else
				{
					BigDecimal totalSettleAmt = BigDecimal.ZERO;

					for (SettleDetailParam settleDetailParam : billSettleDetailParams)
					{
						long billId = settleDetailParam.getBillId();
						long billEntryId = settleDetailParam.getBillEntryId();

						if (id == billId && entryId == billEntryId)
						{
							BigDecimal settleAmt = settleDetailParam.getSettleAmt();
							if (entryUnLockAmt.multiply(settleAmt).compareTo(BigDecimal.ZERO) < 0)
							{
								throw new KDBizException(ResManager.loadKDString("单据“%s”指定的分录“本次结算金额”与单据分录的“未结算金额”方向不一致，请检查。", "FinArBillHandleHelper_1", "fi-arapcommon", new Object[] { bill.getString("billno") }));
							}
							totalSettleAmt = totalSettleAmt.add(settleAmt);
						}
					}
					// 结算明细相同分录行 本次结算金额之和不能超过单据分录已锁定
					if (totalSettleAmt.abs().subtract(entryLockAmt.abs()).compareTo(BigDecimal.ZERO) > 0)
					{
						throw new KDBizException(ResManager.loadKDString("单据“%s”指定的分录“本次结算金额”不能大于单据分录的“已锁定金额”，请检查。", "FinArBillHandleHelper_3", "fi-arapcommon", new Object[] { bill.getString("billno") }));
					}
					// 结算明细相同分录行 本次结算金额之和不能超过单据分录未结算金额
					if (totalSettleAmt.abs().subtract(entryUnSettleAmt.abs()).compareTo(BigDecimal.ZERO) > 0)
					{
						throw new KDBizException(ResManager.loadKDString("单据“%s”指定的分录“本次结算金额”不能大于单据分录的可结算金额，请检查。", "FinArBillHandleHelper_2", "fi-arapcommon", new Object[] { bill.getString("billno") }));
					}
					// 设置本次结算金额到源单分录对应的未结算金额字段上，让结算核心只结同号的金额
					entry.set(getArEntryUnSettleKey(settleModel), totalSettleAmt);
				}
			}
		}
	}
	
    /**
     * settleModel 1 selects the detail entry level and any other value selects the plan level. The
     * four key helpers must use the same test so that every read and write lands on one level.
     */
    private static String getArEntryKey(int settleEntryParam)
    {
	return settleEntryParam == 1 ? "entry" : "planentity";
    }

    private static String getArEntryUnSettleKey(int settleEntryParam)
    {
	return settleEntryParam == 1 ? "e_unsettleamt" : "unplansettleamt";
    }
    
    /**
     * The unlock field read here is the base for the direction checks in both
     * processBillByDetailParam methods.
     */
    private static String getArEntryUnLockKey(int settleEntryParam)
    {
    	return settleEntryParam == 1 ? "e_unlockamt" : "unplanlockamt";
    }
    
    /**
     * Used only by the claim variant for its locked-amount cap.
     */
    private static String getArEntryLockKey(int settleEntryParam)
    {
    	return settleEntryParam == 1 ? "e_lockedamt" : "planlockedamt";
    }

}
