/*
 * Maps the payment-apply bill "ap_payapply", setting only its entry name, source keys and
 * organization ("settleorg"); every other key keeps BillModel's default, mostly null.
 */
package kd.fi.arapcommon.model;

public class PayApplyBillModel extends BillModel {
    public PayApplyBillModel() {
        entityKey = "ap_payapply";

        ENTRY = "entry"; // 分录标识

        HEAD_SOURCEBILLTYPE = "sourcebilltype";
        E_SOURCEBILLID = "e_srcbillid"; // 源单id
        E_SOURCEBILLENTRYID = "e_srcbillentryid"; // 源单分录id

        HEAD_ORG = "settleorg";
    }
}
