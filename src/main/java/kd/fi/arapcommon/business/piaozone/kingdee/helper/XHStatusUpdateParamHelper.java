/*
 * Builds the status-update request for a bill. It reuses the same identifiers and system code as
 * the create request, and XHBillCreateParamHelper's status mapping. The entity name is taken from
 * the bill's own type, not passed in.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.business.piaozone.info.statusupdate.XHStatusUpdateParam;

public class XHStatusUpdateParamHelper {
    public static XHStatusUpdateParam getXHStatusUpdateParam (DynamicObject bill, String operationKey) {
        String entityName = bill.getDataEntityType().getName();

        XHStatusUpdateParam xhStatusUpdateParam = new XHStatusUpdateParam();
        xhStatusUpdateParam.setBillId(Long.toString(bill.getLong("id")));
        xhStatusUpdateParam.setBillNo(bill.getString("billno"));
        xhStatusUpdateParam.setBussinSysCode("4");
        xhStatusUpdateParam.setBillType(entityName);
        // 发票删除或反核销时状态置为61
        if (operationKey.equals("apInvoiceDelete") || operationKey.equals("apWrittenOffBillAntiAssign")) {
            xhStatusUpdateParam.setBussinSysBillStatus("61");
        } else {
            xhStatusUpdateParam.setBussinSysBillStatus(XHBillCreateParamHelper.transBillStatusToInvoiceCloud(bill));
        }
        return xhStatusUpdateParam;
    }
}
