/* Stand-in for the ERP platform: the SDK, an AP bill extension point that narrows the bills whose difference may be adjusted. */
package kd.sdk.fi.ap.extpoint.adjustDiff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IFilterAdjustDiffBill {
    void filterAdjustDiffFinAp(DynamicObject[] finApBills, List<DynamicObject> canAdjustDiffBills);
}
