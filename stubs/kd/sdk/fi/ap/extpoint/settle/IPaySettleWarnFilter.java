/* Stand-in for the ERP platform: the SDK, an extension point adding filters to the payment settlement warning. */
package kd.sdk.fi.ap.extpoint.settle;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;

public interface IPaySettleWarnFilter {
    QFilter addPayFilter(IDataModel model);
    QFilter addPaidFilter(IDataModel model);
}
