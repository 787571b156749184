/* Stand-in for the ERP platform: the SDK, an extension point filling an invoice row of a bill from an invoice. */
package kd.sdk.fi.ap.extpoint.invoice;

import kd.bos.dataentity.entity.DynamicObject;

public interface IInvoiceEntryFillExt {
    void fillInvoiceEntry(DynamicObject finInvRow, DynamicObject invoice);
}
