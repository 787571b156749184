/* Stand-in for the ERP platform: the SDK, an extension point called after a list runs a business action. */
package kd.sdk.fi.ap.extpoint.list;

import kd.bos.form.IFormView;

public interface IAfterBizProcess {
    void afterBizProcess(IFormView view, String bizName);
}
