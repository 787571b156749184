/*
 * Gives the field-key model of a bill entity by its entity name: the payable finance bill, the
 * receivable finance bill and the payment-apply bill. Each call builds a new model, since the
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
                case "ap_finapbill":
                    return new FinApBillModel();
                case "ar_finarbill":
                    return new FinArBillModel();
                case "ap_payapply":
                    return new PayApplyBillModel();
                default:
                    break;
            }
        }
        throw new IllegalArgumentException("No bill model for entity: " + entityName);
    }
}
