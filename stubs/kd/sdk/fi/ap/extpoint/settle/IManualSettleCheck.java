/* Stand-in for the ERP platform: the SDK, an extension point checking a manual settlement before it runs. */
package kd.sdk.fi.ap.extpoint.settle;

import kd.bos.form.IFormView;

public interface IManualSettleCheck {
    Boolean check(IFormView view);
}
