/* Stand-in for the ERP platform: the SDK, an extension point adding filters to the receipt settlement warning. */
package kd.sdk.fi.ar.extpoint.settle;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;

public interface IRecSettleWarnFilter {
    QFilter addRecFilter(IDataModel model);
    QFilter addReceiveFilter(IDataModel model);
}
