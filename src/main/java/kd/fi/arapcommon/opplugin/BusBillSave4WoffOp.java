/*
 * Save operation plugin for bills that can be written off against themselves. Inside the
 * transaction it first computes the allocation difference where supported. If the configured audit
 * type is "fastAudit", it then stamps self-write-off bills as audited, sets their book dates and
 * pushes journals. After the transaction, when fast audit is off, it submits and then audits those
 * bills through separate operations. The fastAudit field carries the decision from the begin phase
 * to the after phase.
 */
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.service.fin.FinWoffService;
import kd.fi.arapcommon.util.AllocationUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 核销单据保存
 */
public class BusBillSave4WoffOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(FinWoffService.class);
	/**
	 * Only entity types listed here get the allocation-difference calculation; currently this is
	 * only ap_busbill.
	 */
	private static final Set<String> ALLOCATE_SUPPORTED_BILLS = new HashSet<>();
	/**
	 * Set in beginOperationTransaction and read in afterExecuteOperationTransaction, so the plugin
	 * instance must serve both phases of the same operation.
	 */
	private boolean fastAudit;

	static {
		ALLOCATE_SUPPORTED_BILLS.add("ap_busbill");
	}

	protected boolean isSelfWoff() {
		String variable = "isselfwoff";
		// Only the exact string "true" counts; a missing variable or any other value means not a
		// self write-off.
		if (operateOption.containsVariable("isselfwoff")) {
			String isselfwoff = operateOption.getVariableValue("isselfwoff");
			return StringUtils.isNotEmpty(isselfwoff) && isselfwoff.equals("true");
		}
		return false;
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		
		// Runs before the status changes below, and only when the operate option marks a self
		// write-off and the entity is supported.
		calculateAndSetAllocDifference(e);

		List<DynamicObject> selfWoffBills = new ArrayList<>(e.getDataEntities().length);
		DynamicObject curUser = getCurrentUser();
		// The configuration is read once for each transaction, and one setting applies to every
		// bill in the batch.
		fastAudit = "fastAudit".equals(StdConfig.get("selfWoffAuditType"));
		for (DynamicObject bill : e.getDataEntities()) {
			if (bill.getBoolean("isselfwoff")) {
				if (fastAudit) {
					// With fast audit the bill is saved already audited: status "C", with the
					// current user as auditor and the current time as audit date.
					bill.set("billstatus", "C");
					bill.set("auditor", curUser);
					bill.set("auditdate", new Date());
				}
				selfWoffBills.add(bill);
			}
		}
		if (fastAudit) {
			// Bills are grouped by entity type so that each call to setBookDate receives bills of
			// a single type.
			Map<String, List<DynamicObject>> groupbyWoffBills = selfWoffBills.stream()
					.collect(Collectors.groupingBy(woffBill -> woffBill.getDataEntityType().getName()));
			for(Map.Entry<String, List<DynamicObject>> entry : groupbyWoffBills.entrySet()) {
				List<DynamicObject> woffBills = entry.getValue();
				String billType = woffBills.get(0).getDataEntityType().getName();
				// Types starting with "ap" pass false and every other type passes true.
				if(billType.startsWith("ap")) {
					BookDateHelper.setBookDate(woffBills.toArray(new DynamicObject[]{}), false);
				}else {
					BookDateHelper.setBookDate(woffBills.toArray(new DynamicObject[]{}), true);
				}
			}
			// Journals are pushed only after book dates are set on every self-write-off bill in
			// the batch.
			new JournalService().pushAndSaveJournals(selfWoffBills.toArray(new DynamicObject[] {}));
		}
	}

	/**
	 * 计算并设置分摊差异
	 * @param e
	 */
	protected void calculateAndSetAllocDifference(BeginOperationTransactionArgs e) {
		if(isSelfWoff() && ALLOCATE_SUPPORTED_BILLS.contains(this.billEntityType.getName())) {
			AllocationUtils.calculateAndSetAllocDifference(e.getDataEntities());
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// 单独校验暂估单的单据编号生成的正确性
		DynamicObject[] entities = e.getDataEntities();
		for (DynamicObject bill : entities) {
			// A bill that is an adjustment (isadjust) and still has an empty bill number at this
			// point aborts the whole transaction with an exception.
			if (ObjectUtils.isEmpty(bill.getString("billno")) && bill.getBoolean("isadjust")) {
				throw new KDBizException(ResManager.loadKDString(
						"暂估单未按要求填写“单据编号”且未找到满足条件的编码规则，请检查。", "BusBillSave4WoffOp_0", "fi-arapcommon"));
			}
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// Fast-audited bills were already audited in the transaction, so the later submit and
		// audit steps are skipped.
		if(fastAudit) {
			return;
		}
		List<Object> selfWoffBills = new ArrayList<>(e.getDataEntities().length);
		for (DynamicObject bill : e.getDataEntities()) {
			if (bill.getBoolean("isselfwoff")) {
				selfWoffBills.add(bill.getPkValue());
			}
		}
		if (!selfWoffBills.isEmpty()) {
			logger.info("selfWoffBills.executeOperate");
			OperateOption option = OperateOption.create();
			// The options grant rights, mark the bills as a write-off, disable workflow and turn
			// off the write-back mutex for both follow-up operations.
			option.setVariableValue("ishasright", "true");
			option.setVariableValue("iswoff", "true");
			option.setVariableValue("WF", "false");
			option.setVariableValue("mutex_writeback", "false");
			// 先提交
			OperationResult result = OperationServiceHelper.executeOperate("nocontrolsubmit",
					this.billEntityType.getName(), selfWoffBills.toArray(), option);
			OperationHelper.assertResult(result);
			// 再调审核通过
			OperationResult auditResult = OperationServiceHelper.executeOperate("audit",
					this.billEntityType.getName(), result.getSuccessPkIds().toArray(), option);
			OperationHelper.assertResult(auditResult);
		}
	}

	private DynamicObject getCurrentUser() {
		long userId = RequestContext.get().getCurrUserId();
		// The user is loaded through the cache by the current request's user ID.
		return BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
	}
}
