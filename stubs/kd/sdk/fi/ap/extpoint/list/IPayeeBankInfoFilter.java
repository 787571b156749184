/* Stand-in for the ERP platform: the SDK, an extension point filtering the payee bank lookup list. */
package kd.sdk.fi.ap.extpoint.list;

import kd.bos.form.IFormView;
import kd.bos.list.ListFilterParameter;

public interface IPayeeBankInfoFilter {
    void setIFilters(ListFilterParameter lfp, IFormView view);
}
