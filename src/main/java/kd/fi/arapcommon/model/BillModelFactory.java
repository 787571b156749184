/*
 * Gives the field-key model of a bill entity by its entity name: the payable finance bill, the
 * receivable finance bill, the payment-apply bill, the two business bills, the
 * receipt-confirmation bill and the payment and receipt bills that carry opening prepayments.
 * Each call builds a new model, since the
 * models' keys are public mutable fields. An entity with no model here is rejected with an
 * IllegalArgumentException naming it, rather than returning null to callers that read keys at once.
 */
package kd.fi.arapcommon.model;

public class BillModelFactory {

    private BillModelFactory() {
    }

    public static BillModel getModel(String entityName) {
        if (entityName != null) {
            switch (entityName) {
                case "ap_paidbill":
                case "ar_receivedbill":
                    return new PrepaidBillModel(entityName);
                case "ap_finapbill":
                    return new FinApBillModel();
                case "ar_finarbill":
                    return new FinArBillModel();
                case "ap_payapply":
                    return new PayApplyBillModel();
                case "ap_busbill":
                case "ar_busbill":
                    return new BusBillModel(entityName);
                case "ar_revcfmbill":
                    return new RevCfmBillModel();
                default:
                    break;
            }
        }
        throw new IllegalArgumentException("No bill model for entity: " + entityName);
    }
}
