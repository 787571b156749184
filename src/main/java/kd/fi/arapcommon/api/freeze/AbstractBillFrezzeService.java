/*
 * Runs the shared freeze and unfreeze flow for bills, leaving the choice of bills and the status
 * changes to subclasses. freeze calls loadNeedFreezeBills, then
 * upDataBillFreezeStatusAndbulidFreezeLogVo, which changes the loaded objects in place and returns
 * log records. It then persists the bills with SaveServiceHelper.update and the logs with
 * SaveServiceHelper.save, all under one transaction handle. setBillFreezeStatus and convertVoToDyn
 * are helpers for subclasses: the first derives a bill's header state from its row states under
 * getEntryName, and the second builds ap_freezelog objects from FreezeLogVo values.
 */
package kd.fi.arapcommon.api.freeze;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.api.param.FreezeParam;
import kd.fi.arapcommon.tx.TXMocker;
import kd.fi.arapcommon.vo.FreezeLogVo;

/** 抽象冻结服务类，主要分为冻结和解冻流程，各单据分别实现抽象方法 */
public abstract class AbstractBillFrezzeService implements IFreezeService {
	protected static final Log logger = LogFactory.getLog(AbstractBillFrezzeService.class);

	@Override
	public void freeze(List<FreezeParam> params, boolean freeze) {
		// An empty list returns before any transaction is opened.
		if (params.size() == 0){ return; }
		//开启事务
		try (TXHandle tx = TXMocker.required("freeze")) {
			try {
				logger.info("----freeze冻结开始----");
				//加载需要冻结的单据
				DynamicObject[] freezeBills = loadNeedFreezeBills(params);
				//设置更新冻结的单据，以及 关联的冻结日志
				List<DynamicObject> freezeLogDyns = upDataBillFreezeStatusAndbulidFreezeLogVo(params, freezeBills, freeze);
				//回写更新
				SaveServiceHelper.update(freezeBills);
				//保存日志
				SaveServiceHelper.save(freezeLogDyns.toArray(new DynamicObject[0]));
				logger.info("----freeze冻结完成----");
			} catch (Throwable e) {
				//异常时回滚事务
				tx.markRollback();
				// Any failure in loading, updating or saving marks the handle for rollback and
				// then rethrows the original error. Try-with-resources still closes the handle
				// afterwards.
				throw e;
			}
		}
	}

	/** 加载需要冻结的单据 冻结或解冻时找出需要更新的单据
	 * @param params 冻结参数
	 * @return 冻结单据 */
	protected abstract DynamicObject[] loadNeedFreezeBills(List<FreezeParam> params);


	/** 设置更新冻结的单据，以及构建关联的冻结日志实体
	 * @param params 冻结参数
	 * @param freezeBills 需要更新的单据
	 * @param freeze 是否冻结 true：冻结 false：解冻 直接修改dyn
	 * @return 需要保存的冻结日志 */
	protected abstract List<DynamicObject> upDataBillFreezeStatusAndbulidFreezeLogVo(List<FreezeParam> params,
																					 DynamicObject[] freezeBills, boolean freeze);

	/** 转换FreezLogVo为dyn
	 * @param freezeLogVos 冻结日志vo
	 * @return dyn集合 */
	public List<DynamicObject> convertVoToDyn(List<FreezeLogVo> freezeLogVos) {
		List<DynamicObject> freezeDyns = new ArrayList<>(16);
		// Read once, so every log in the batch has the same creator; optime, by contrast, is a new
		// Date for each record.
		String userId = String.valueOf(RequestContext.get().getCurrUserId());
		for (FreezeLogVo vo : freezeLogVos) {
			DynamicObject freezeDyn = BusinessDataServiceHelper.newDynamicObject("ap_freezelog");
			freezeDyn.set("billstatus", "A");
			freezeDyn.set("creator", userId);
			freezeDyn.set("optime", new Date());
			freezeDyn.set("billtype", vo.getBillType());
			freezeDyn.set("billno", vo.getBillNo());
			freezeDyn.set("asstacttype", vo.getAsstactType());
			freezeDyn.set("asstact", vo.getAsstactId());
			freezeDyn.set("org", vo.getOrg());
			freezeDyn.set("billid", vo.getBillId());
			freezeDyn.set("businessop", vo.getBusinessOp());
			freezeDyn.set("oprange", vo.getOpRange());
			freezeDyn.set("freezereason", vo.getFreezeReason());
			freezeDyn.set("optype", vo.getOpType());
			// Entry-level fields are set only when the VO carries a bill entry ID; without one,
			// the log refers to the whole bill and lineno is not set.
			if (vo.getBillEntryId() != null) {
				freezeDyn.set("billentryid", vo.getBillEntryId());
				freezeDyn.set("lineno", vo.getLineNo());
			}
			freezeDyns.add(freezeDyn);
		}
		return freezeDyns;
	}

	/** 设置单据冻结状态，用于冻结解冻场景
	 * @param bill 单据
	 * @param freeze 是否冻结
	 */
	public void setBillFreezeStatus(DynamicObject bill, boolean freeze) {
		// Reads e_freezestate from the rows as they stand, so the row states must be updated
		// before this call.
		String entryName = getEntryName();
		DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryName);
		// When freezing, any row still at unfreeze makes the header partfreeze, otherwise
		// allfreeze. For example, rows [allfreeze, unfreeze] give partfreeze, and an empty entry
		// collection gives allfreeze.
		if (freeze) { // 冻结场景
			boolean hadUnFreezeEntry = false;
			for (DynamicObject row : entry) {
				String freezeStatus = row.getString("e_freezestate");
				if ("unfreeze".equals(freezeStatus)) {
					hadUnFreezeEntry = true;
					break;
				}
			}
			bill.set("freezestate", hadUnFreezeEntry ? "partfreeze" : "allfreeze");
		} else { // 解冻场景
			// Unfreezing mirrors this: any row still at allfreeze gives partfreeze, otherwise
			// unfreeze, which an empty collection also gives. Rows holding partfreeze count as
			// neither state in either branch.
			boolean hadFreezeEntry = false;
			for (DynamicObject row : entry) {
				String freezeStatus = row.getString("e_freezestate");
				if ("allfreeze".equals(freezeStatus)) {
					hadFreezeEntry = true;
					break;
				}
			}
			bill.set("freezestate", hadFreezeEntry ? "partfreeze" : "unfreeze");
		}
	}

	/** 获取分录标识字段
	 */
	abstract protected String getEntryName();
}
