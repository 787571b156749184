/*
 * Runs platform operations on saved settlement records. auditSettleRecord audits the given records
 * of the settlement record entity in one call and turns a failed audit into a business error.
 */
package kd.fi.arapcommon.service.helper;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;

public class SettleRecordOpHelper {

    public static void auditSettleRecord(List<DynamicObject> settleRecords, String settleRecordEntity) {
        Object[] ids = settleRecords.stream().map(DynamicObject::getPkValue).toArray();
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", settleRecordEntity, ids, OperateOption.create());
        OperationHelper.assertResult(auditResult);
    }
}
