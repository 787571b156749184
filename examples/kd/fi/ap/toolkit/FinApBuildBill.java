/*
 * Example of the payables app's part: the payable finance bill generator of the data-generation toolkit. The payables
 * app is not here; this example gives each generated bill the bill type chosen on the generator set-up (its billtype)
 * and runs no further operation on the bills once they are saved and set to audited.
 */
package kd.fi.ap.toolkit;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.toolkit.AbstractBuildBill;

public class FinApBuildBill extends AbstractBuildBill {
    public FinApBuildBill() {
        super("ap_finapbill");
    }

    @Override
    protected void billProperty(Map<String, Object> dataMap, DynamicObject tool) {
        DynamicObject billType = tool.getDynamicObject("billtype");
        dataMap.put(m.HEAD_BILLTYPE, billType == null ? null : basedata(billType.getLong("id")));
    }

    @Override
    protected void billOperation(List<Long> successPks, OperateOption option) {
    }
}
