/*
 * Example of the payables app's part: telling the invoice cloud that bills are gone. The payables app is not here; for
 * each bill this example runs a DeleteActionXh through an ActionWrapper4Op, so a refused bill gets an error in the
 * returned result and is saved back with the saved (A) status the wrapper gives it.
 */
package kd.fi.ap.invoicecloud;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.action.ActionWrapper4Op;
import kd.fi.arapcommon.business.piaozone.kingdee.action.ActionResponse;
import kd.fi.arapcommon.business.piaozone.kingdee.action.DeleteActionXh;

public class InvoiceCloudDelete {
    public OperationResult delete(DynamicObject[] bills) {
        OperationResult result = new OperationResult();
        List<DynamicObject> refused = new ArrayList<>();
        for (DynamicObject bill : bills) {
            DeleteActionXh action = new DeleteActionXh(bill.getDynamicObject("org"), bill.getPkValue(), bill);
            ActionResponse response = new ActionWrapper4Op(action, result, bill, "删除影像").executeResponse();
            if (response == null || !response.success()) {
                refused.add(bill);
            }
        }
        SaveServiceHelper.save(refused.toArray(new DynamicObject[0]));
        return result;
    }
}
