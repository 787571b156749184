/*
 * Example of the receivables app's part: an upgrade plugin that an upgrade task names. The receivables app is not here;
 * this example marks each bill of the task's business object dated within one entry's stretch as upgraded.
 */
package kd.fi.ar.upgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradeHandle;
import kd.fi.arapcommon.vo.UpgradeConfigEntryVO;
import kd.fi.arapcommon.vo.UpgradeConfigVO;

public class FinArBillUpgradeHandle extends AbstractUpgradeHandle {
    @Override
    protected void upgrade(UpgradeConfigVO configVO, UpgradeConfigEntryVO entryVO) {
        QFilter filter = new QFilter("bizdate", ">=", entryVO.getDataStartDate()).and(new QFilter("bizdate", "<=", entryVO.getDataEndTime()));
        DynamicObject[] bills = BusinessDataServiceHelper.load(configVO.getBizObj(), "id,bizdate,isupgraded", new QFilter[]{filter});
        for (DynamicObject bill : bills) {
            bill.set("isupgraded", true);
        }
        SaveServiceHelper.save(bills);
    }
}
