/*
 * Checks business receivable data across tenants. It reuses the base check item, narrowing its
 * filter and supplying the receivable check service.
 */
package kd.fi.arapcommon.ct.checkitem;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.check.param.DataCheckTaskParam;
import kd.fi.arapcommon.ct.service.check.CtBusArDataECCheckService;
import kd.fi.arapcommon.ct.service.check.ICtDataECCheckService;

/**
 * description: 业务应收单数据检查
 */
public class CtBusArDataECCheckItem extends CtDataBaseECCheckItem {

    @Override
    protected QFilter getFilter(DataCheckTaskParam param) {
        QFilter filter = super.getFilter(param);
        // Adds (isadjust = false OR isselfwoff = true) to the base filter, so adjusting records
        // pass only when they are self write-offs.
        QFilter extraFilter = new QFilter("isadjust", QCP.equals, false)
                .or(new QFilter("isselfwoff", QCP.equals, true));
        filter.and(extraFilter);
        return filter;
    }

    @Override
    protected ICtDataECCheckService getCheckService() {
        // A fresh service instance is returned on every call.
        return new CtBusArDataECCheckService();
    }
}
