/*
 * Reverses settlements, all returning a SettleResult: by the bills they involve (ids or bill
 * numbers of one bill entity), by a filter on the settle records, or by settle record ids.
 */
package kd.fi.arapcommon.api.settle;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.api.param.SettleResult;

public interface IUnSettleService {

	SettleResult unSettleByBillId(String billEntity, Set<Long> billIds);

	SettleResult unSettleByBillNo(String billEntity, Set<String> billNos);

	SettleResult unSettleBySettleRecordFilter(QFilter[] settleRecordFilter);

	SettleResult unSettleBySettleRecordId(Set<Long> settleRecordIds);
}
