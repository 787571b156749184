/*
 * Maps the payment bills that carry opening prepayments, the payable "ap_paidbill" and the
 * receivable "ar_receivedbill", which name their entry "entry" and their organization "org"; every
 * other key keeps BillModel's default.
 */
package kd.fi.arapcommon.model;

public class PrepaidBillModel extends BillModel {
    public PrepaidBillModel(String entityKey) {
        this.entityKey = entityKey;

        ENTRY = "entry"; // 分录标识
    }
}
