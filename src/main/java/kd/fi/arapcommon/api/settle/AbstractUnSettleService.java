/*
 * Reverses settlements by collecting settle record IDs and running the unsettle operation on the
 * subclass's record entity. The by-bill-ID and by-bill-number paths look a bill up both as the
 * main side in the header and as the assistant side in the entries, join the record IDs, and pass
 * them to unSettleBySettleRecordId; the filter path ends there too. Empty input throws
 * UnSettleServiceBizException, while finding no records returns a SettleResult that carries only a
 * message.
 */
package kd.fi.arapcommon.api.settle;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.api.param.SettleResult;
import kd.fi.arapcommon.exception.UnSettleServiceBizException;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * <p>
 * 反结算服务基类
 * </p>
 * 
 * <p>
 * 按单据或结算记录查找结算记录并执行反结算，由子类提供结算记录实体标识
 * </p>
 */
public abstract class AbstractUnSettleService implements IUnSettleService {

	/**
	 * Example: bill 5 that is the main side of record 10 and the assistant side of records 10 and
	 * 11 gives {10, 11}, because the set drops the second 10.
	 */
	@Override
	public SettleResult unSettleByBillId(String billEntity, Set<Long> billIds) {
		if (StringUtils.isEmpty(billEntity)) {
			throw new UnSettleServiceBizException(
					ResManager.loadKDString("参数【单据标识】为空，请检查。", "AbstractUnSettleService_0", "fi-arapcommon", new Object[0]));
		}
		if (ObjectUtils.isEmpty(billIds)) {
			throw new UnSettleServiceBizException(
					ResManager.loadKDString("参数【单据id】为空，请检查。", "AbstractUnSettleService_1", "fi-arapcommon", new Object[0]));
		}
		Set<Long> settleRecordIds = new HashSet<>(billIds.size());
		QFilter mainFilter = new QFilter("mainbillid", "in", billIds);
		// Matching on the entity as well keeps bills of other types that share an ID from
		// matching.
		mainFilter.and("billentity", "=", billEntity);
		settleRecordIds.addAll(getSettleRecordIds(new QFilter[] { mainFilter }));
		QFilter asstFilter = new QFilter("entry.billid", "in", billIds);
		asstFilter.and("entry.e_billentity", "=", billEntity);
		settleRecordIds.addAll(getSettleRecordIds(new QFilter[] { asstFilter }));
		// No records is not an error: the result holds only a localized message in data and no
		// PKs.
		if (settleRecordIds.isEmpty()) {
			// 没有查到结算记录
			SettleResult result = new SettleResult();
			result.setData(
					ResManager.loadKDString("没有查到对应的结算记录。", "AbstractUnSettleService_5", "fi-arapcommon", new Object[0]));
			return result;
		}
		return unSettleBySettleRecordId(settleRecordIds);
	}

	@Override
	public SettleResult unSettleByBillNo(String billEntity, Set<String> billNos) {
		if (StringUtils.isEmpty(billEntity)) {
			throw new UnSettleServiceBizException(
					ResManager.loadKDString("参数【单据标识】为空，请检查。", "AbstractUnSettleService_0", "fi-arapcommon", new Object[0]));
		}
		if (ObjectUtils.isEmpty(billNos)) {
			throw new UnSettleServiceBizException(
					ResManager.loadKDString("参数【单据编号】为空，请检查。", "AbstractUnSettleService_2", "fi-arapcommon", new Object[0]));
		}

		Set<Long> settleRecordIds = new HashSet<>(billNos.size());
		QFilter mainFilter = new QFilter("billno", "in", billNos);
		mainFilter.and("billentity", "=", billEntity);
		settleRecordIds.addAll(getSettleRecordIds(new QFilter[] { mainFilter }));
		QFilter asstFilter = new QFilter("entry.billnum", "in", billNos);
		asstFilter.and("entry.e_billentity", "=", billEntity);
		settleRecordIds.addAll(getSettleRecordIds(new QFilter[] { asstFilter }));
		if (settleRecordIds.isEmpty()) {
			// 没有查到结算记录
			SettleResult result = new SettleResult();
			result.setData(
					ResManager.loadKDString("没有查到对应的结算记录。", "AbstractUnSettleService_5", "fi-arapcommon", new Object[0]));
			return result;
		}
		return unSettleBySettleRecordId(settleRecordIds);
	}

	@Override
	public SettleResult unSettleBySettleRecordFilter(QFilter[] settleRecordFilter) {
		// The caller's filters are run against the record entity as given, so they must use that
		// entity's field names.
		if (ObjectUtils.isEmpty(settleRecordFilter)) {
			throw new UnSettleServiceBizException(
					ResManager.loadKDString("参数【过滤条件】为空，请检查。", "AbstractUnSettleService_3", "fi-arapcommon", new Object[0]));
		}

		Set<Long> settleRecordIds = getSettleRecordIds(settleRecordFilter);
		if (settleRecordIds.isEmpty()) {
			// 没有查到结算记录
			SettleResult result = new SettleResult();
			result.setData(
					ResManager.loadKDString("没有查到对应的结算记录。", "AbstractUnSettleService_5", "fi-arapcommon", new Object[0]));
			return result;
		}
		return unSettleBySettleRecordId(settleRecordIds);
	}

	@Override
	public SettleResult unSettleBySettleRecordId(Set<Long> settleRecordIds) {
		if (ObjectUtils.isEmpty(settleRecordIds)) {
			throw new UnSettleServiceBizException(
					ResManager.loadKDString("参数【结算记录id】为空，请检查。", "AbstractUnSettleService_4", "fi-arapcommon", new Object[0]));
		}
		// All records are unsettled in one operation call with default options.
		OperationResult unsettleResult = OperationServiceHelper.executeOperate("unsettle", this.getSettleRecordEntity(),
				settleRecordIds.toArray(), OperateOption.create());

		// The success PKs are copied only after OperationHelper.assertResult returns, so they
		// reflect a result that passed that check.
		OperationHelper.assertResult(unsettleResult);
		SettleResult result = new SettleResult();
		result.setSettleRecordPKs(unsettleResult.getSuccessPkIds());
		return result;
	}

	/**
	 * 获取结算记录实体标识
	 */
	public abstract String getSettleRecordEntity();

	/**
	 * 根据过滤条件，获取的结算记录id
	 * 
	 * @param settleRecordFilter 过滤条件
	 * @return 结算记录id
	 */
	private Set<Long> getSettleRecordIds(QFilter[] settleRecordFilter) {
		// Reads only the id column; an empty filter array returns an empty set without querying,
		// though every public caller already rejects that case.
		Set<Long> settleRecordIds = new HashSet<>(8);
		if (ObjectUtils.isEmpty(settleRecordFilter)) {
			return settleRecordIds;
		}
		try (DataSet rows = QueryServiceHelper.queryDataSet("querymain", this.getSettleRecordEntity(),
				"id", settleRecordFilter, "")) {
        for (Row row : rows) {
        	settleRecordIds.add(row.getLong("id"));
		}
		}
		return settleRecordIds;
	}
}
