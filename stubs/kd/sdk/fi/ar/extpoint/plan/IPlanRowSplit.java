/* Stand-in for the ERP platform: the SDK, an extension point splitting the plan rows of a bill form. */
package kd.sdk.fi.ar.extpoint.plan;

import kd.bos.form.IFormView;

public interface IPlanRowSplit {
    void splitPlanEntry(IFormView view);
}
