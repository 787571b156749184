/* Stand-in for the ERP platform: the SDK, an extension point adding filters to the bill lookups before settlement. */
package kd.sdk.fi.ap.extpoint.settle;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public interface IPreSettleFilter {
    QFilter getPayExtFilter(IFormView view);
    QFilter getPaidExtFilter(IFormView view);
    QFilter getRecExtFilter(IFormView view);
    QFilter getReceivedExtFilter(IFormView view);
}
