/*
 * Extends the saving of receivable bills with group collaboration steps. Before the transaction
 * opens, bills with billsrctype "21" whose sourcebilltype is ar_busbill or ar_finarbill get BOTP
 * link rows to the local bills that carry the same source-system ids. Their entries' e_srcid and
 * e_srcentryid are then rewritten to those local ids. Inside the transaction, the remapped bills
 * go through validataCtSynUnique and the write-off API. Transfer-generated bills are then written
 * back to their source bills, and each header's sourcebillid is set from its first entry. Every
 * later step reads the ids rewritten in the first phase.
 */
package kd.fi.arapcommon.ct.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.helper.CtHelper;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.writeback.helper.ArTransferWBFinBillServiceHelper;

/**
 * 应收单保存增加集团协同调用
 */
public class CtFinArSaveOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(CtFinArSaveOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Loads the fields the later hooks read. The source-system and source entry ids let link
		// matching and the write-off pair entries with their sources.
		List<String> fieldKeys = e.getFieldKeys();

		fieldKeys.add("billsrctype");
		fieldKeys.add("billno");
		fieldKeys.add("sourcebillno");
		fieldKeys.add("iswrittenoff");
		fieldKeys.add("org");
		fieldKeys.add("e_srcid");
		fieldKeys.add("istransfer");
		// 核销业务关联需要
		fieldKeys.add("e_srcsysbillid");
		fieldKeys.add("e_srcsysbillentryid");
		fieldKeys.add("sourcebillid");
		fieldKeys.add("e_srcentryid");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// Every collaboration step is skipped when CtBotpHelper.isCt() returns false.
		if (!CtBotpHelper.isCt()) {
			return;
		}
		DynamicObject[] entities = e.getDataEntities();
		// This runs before the transaction opens, so the link rows and remapped source ids are
		// already on the bills when beginOperationTransaction checks and writes back.
		buildBotpRelationWithBusAr(entities);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		if (!CtBotpHelper.isCt()) {
			return;
		}
		DynamicObject[] entities = e.getDataEntities();
		// Takes the entry collection key, so the uniqueness check reads the entry rows that
		// buildBotpRelationWithBusAr already remapped.
		CtBotpHelper.validataCtSynUnique(entities, "entry");
		// 调用核销，core里的集团协同逻辑
		logger.info("CTFinArSaveOp.EndOperationTransactionArgs invokeCTWriteOffApi start");
		CtHelper.invokeCTWriteOffApi(entities, ApiUrlEnum.FINARWRITEOFF);
		logger.info("CTFinArSaveOp.EndOperationTransactionArgs invokeCTWriteOffApi end");
		// 转移生成的应收单回写源单
		transferDirectWriteBack(entities);
		// Runs after the write-back, so the header sourcebillid ends up as the first entry's
		// e_srcid. For example, entries with e_srcid 100 and 200 give sourcebillid 100. Bills with
		// no entries keep their current value.
		for (DynamicObject bill : e.getDataEntities()) {
			DynamicObjectCollection detailEntry = bill.getDynamicObjectCollection("entry");
			if (detailEntry.size() > 0) {
				bill.set("sourcebillid", detailEntry.get(0).getString("e_srcid"));
			}
		}
	}

	/**
	 * 协同来源且为转移生成的应收单，先反写再直接回写源单
	 * 
	 * @param entities
	 */
	private void transferDirectWriteBack(DynamicObject[] entities) {
		// Only bills with billsrctype "21" and istransfer set qualify. tanPayBillIds holds their
		// own ids and sourceBillIds holds the e_srcid of every entry, so a source shared by
		// several entries is loaded once.
		List<DynamicObject> needWbTransferBills = new ArrayList<>(entities.length);
		Set<Long> sourceBillIds = new HashSet<>(entities.length);
		Set<Long> tanPayBillIds = new HashSet<>(entities.length);
		for (DynamicObject bill : entities) {
			String billsrctype = bill.getString("billsrctype");
			boolean istanspay = bill.getBoolean("istransfer");
			if ("21".equals(billsrctype) && istanspay) {
				needWbTransferBills.add(bill);
				tanPayBillIds.add(bill.getLong("id"));
				DynamicObjectCollection transferDetailEntry = bill.getDynamicObjectCollection("entry");
				for (DynamicObject entry : transferDetailEntry) {
					sourceBillIds.add(entry.getLong("e_srcid"));
				}
			}
		}
		QFilter[] filters = new QFilter[] { new QFilter("id", "in", sourceBillIds) };
		String selectors = String.join(",", FinArBillHandleHelper.getLockWBSelector());

		// Loads the stored copies of the qualifying bills by their own ids. A bill with no stored
		// row is simply absent, so tranExists can be shorter than needWbTransferBills or empty.
		DynamicObject[] tranExists = BusinessDataServiceHelper.load("ar_finarbill",
				String.join(",", FinArBillHandleHelper.getSelector()),
				new QFilter[] { new QFilter("id", "in", tanPayBillIds) });

		DynamicObject[] sourceBills = BusinessDataServiceHelper.load("ar_finarbill", selectors, filters);
		// 先取消源，然后直接回写

		if (tranExists.length > 0) {
			// The stored copies go to inverseWriteBack before the in-memory bills go to
			// directWriteBack, both against the same loaded source bills. When none of the bills
			// is stored yet, only the direct step runs.
			ArTransferWBFinBillServiceHelper.inverseWriteBack(sourceBills, Arrays.asList(tranExists));
		}

		// Also runs when no bill qualified, with empty lists.
		ArTransferWBFinBillServiceHelper.directWriteBack(sourceBills, needWbTransferBills);

	}

	/**
	 * 建立集团同步单据的BOTP关系
	 * 
	 * @param entities
	 */
	private void buildBotpRelationWithBusAr(DynamicObject[] entities) {
		// Ids are kept as strings and split by source type because each pair of sets feeds the
		// query for its own bill type. orgIds limits both queries to the orgs of the qualifying
		// bills.
		Set<String> srcSysIdsByBus = new HashSet<>(entities.length);
		Set<String> srcSysEntryIdsByBus = new HashSet<>(entities.length);
		Set<String> srcSysIdsByFin = new HashSet<>(entities.length);
		Set<String> srcSysEntryIdsByFin = new HashSet<>(entities.length);
		Set<Long> orgIds = new HashSet<>(4);
		for (DynamicObject data : entities) {
			String billsrctype = data.getString("billsrctype");
			String sourcebilltype = data.getString("sourcebilltype");
			if ("21".equals(billsrctype) && ("ar_busbill".equals(sourcebilltype) || "ar_finarbill".equals(sourcebilltype))) {
				DynamicObjectCollection entries = data.getDynamicObjectCollection("entry");
				for (DynamicObject entry : entries) {
					String srcbillid = entry.getString("e_srcid");
					String srcbillentryid = entry.getString("e_srcentryid");
					// Matching needs both ids, so entries lacking either are left out of the
					// lookup.
					if (ObjectUtils.isEmpty(srcbillid) || ObjectUtils.isEmpty(srcbillentryid)) {
						continue;
					}
					if ("ar_busbill".equals(sourcebilltype)) {
						srcSysIdsByBus.add(srcbillid);
						srcSysEntryIdsByBus.add(srcbillentryid);
					} else if ("ar_finarbill".equals(sourcebilltype)) {
						srcSysIdsByFin.add(srcbillid);
						srcSysEntryIdsByFin.add(srcbillentryid);
					}
				}
				// The org is added for every qualifying bill, even one whose entries were all
				// skipped.
				orgIds.add(data.getLong("org.id"));
			}
		}
		logger.info("srcSysIdsByBus:" + srcSysIdsByBus + ";srcSysEntryIdsByBus:" + srcSysEntryIdsByBus);
		// 按来源系统单据id查询本地源单
		DynamicObjectCollection billColls = new DynamicObjectCollection();
		DynamicObjectCollection finBillColls = new DynamicObjectCollection();
		DynamicObjectCollection busBillColls = new DynamicObjectCollection();
		// The filters test bill ids and entry ids as separate sets, so a row can match a pair that
		// no incoming entry has; exact pairing happens later in memory. Each returned row carries
		// one entry's id and source-system ids beside the bill id.
		if (!srcSysIdsByFin.isEmpty() && !srcSysEntryIdsByFin.isEmpty()) {
			DynamicObjectCollection billColl = QueryServiceHelper.query("ar_finarbill",
					"id,entry.id,entry.e_srcsysbillid,entry.e_srcsysbillentryid",
					new QFilter[] { new QFilter("org", "in", orgIds),
							new QFilter("entry.e_srcsysbillid", "in", srcSysIdsByFin),
							new QFilter("entry.e_srcsysbillentryid", "in", srcSysEntryIdsByFin) });
			billColls.addAll(billColl);
			finBillColls.addAll(billColl);
		}
		if (!srcSysIdsByBus.isEmpty() && !srcSysEntryIdsByBus.isEmpty()) {
			DynamicObjectCollection billColl = QueryServiceHelper.query("ar_busbill",
					"id,entry.id,entry.e_srcsysbillid,entry.e_srcsysbillentryid",
					new QFilter[] { new QFilter("org", "in", orgIds),
							new QFilter("entry.e_srcsysbillid", "in", srcSysIdsByBus),
							new QFilter("entry.e_srcsysbillentryid", "in", srcSysEntryIdsByBus) });
			billColls.addAll(billColl);
			busBillColls.addAll(billColl);
		}
		// When no local bill is found, every entry stays unlinked and keeps its incoming ids.
		if (ObjectUtils.isEmpty(billColls)) {
			return;
		}
		// The link row's source table id defaults to the ar_busbill entry table and switches to
		// the ar_finarbill entry table when the bill's sourcebilltype is ar_finarbill. The link
		// sub-entry key is the ar_finarbill entry key plus "_lk".
		TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine("ar_busbill", "entry");
		TableDefine tarTableDefine = EntityMetadataCache.loadTableDefine("ar_finarbill", "entry");
		// 建立连接关系
		String lkEntryKey = tarTableDefine.getEntityKey() + "_lk";
		// Iterates the qualifying bills again. Entries that already hold link rows are skipped, so a
		// repeated save does not add a second link.
		for (DynamicObject data : entities) {
			String sourcebilltype = data.getString("sourcebilltype");
			if (!"21".equals(data.getString("billsrctype"))
					|| !("ar_busbill".equals(sourcebilltype) || "ar_finarbill".equals(sourcebilltype))) {
				continue;
			}
			DynamicObjectCollection matchColls = "ar_finarbill".equals(sourcebilltype) ? finBillColls : busBillColls;
			Long srcTableId = srcTableDefine.getTableId();
			if ("ar_finarbill".equals(sourcebilltype)) {
				srcTableId = tarTableDefine.getTableId();
			}
			DynamicObjectCollection targetEntrys = data.getDynamicObjectCollection(tarTableDefine.getEntityKey());
			for (DynamicObject entry : targetEntrys) {
				// 已经存在关联关系就不建了
				DynamicObjectCollection linkRows = entry.getDynamicObjectCollection(lkEntryKey);
				if (!linkRows.isEmpty()) {
					continue;
				}
				// 建立关联关系
				String srcbillid = entry.getString("e_srcid");
				String srcbillentryid = entry.getString("e_srcentryid");
				// The first row whose source-system bill and entry ids both equal the entry's
				// e_srcid and e_srcentryid wins. For example, entry A1/E1 and local ar_busbill 900
				// with entry 901 carrying A1/E1 give a link row with sbillid 900 and sid 901. The
				// entry's e_srcid then becomes 900, its e_srcentryid 901, and the header
				// sourcebillid 900.
				for (DynamicObject bill : matchColls) {
					String srcsysbillid = bill.getString("entry.e_srcsysbillid");
					String srcsysbillentryid = bill.getString("entry.e_srcsysbillentryid");
					if (srcbillid.equals(srcsysbillid) && srcbillentryid.equals(srcsysbillentryid)) {
						DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
						linkRows.add(linkRow);
						linkRow.set(lkEntryKey + "_stableid", srcTableId);
						linkRow.set(lkEntryKey + "_sbillid", bill.getString("id"));
						linkRow.set(lkEntryKey + "_sid", bill.getString("entry.id"));
						// 表头源单id取关联源单id
						data.set("sourcebillid", bill.getLong("id"));
						entry.set("e_srcid", bill.getString("id"));
						entry.set("e_srcentryid", bill.getLong("entry.id"));
						break;
					}
				}
			}
		}
	}
}
