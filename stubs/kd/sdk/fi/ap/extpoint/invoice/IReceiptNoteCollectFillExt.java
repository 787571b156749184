/* Stand-in for the ERP platform: the SDK, an extension point filling a collected receipt note from an invoice (as JSON). */
package kd.sdk.fi.ap.extpoint.invoice;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReceiptNoteCollectFillExt {
    void fillReceiptNote(DynamicObject receiptNote, String invoiceJson);
}
