/* Stand-in for the ERP platform: the SDK, an extension point called after invoices are imported (the invoices as JSON). */
package kd.sdk.fi.ap.extpoint.invoice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IInvoiceImport {
    void afterImportInvoice(String invoiceVOsJson, List<DynamicObject> downLoadInvs);
}
