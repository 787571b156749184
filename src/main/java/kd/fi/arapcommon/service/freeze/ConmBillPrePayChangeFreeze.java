/*
 * Reuses the purchase order prepay freeze logic for purchase contracts, matching payable detail
 * entries on e_conbillid instead of corebillid.
 */
package kd.fi.arapcommon.service.freeze;

public class ConmBillPrePayChangeFreeze extends PurorderBillPrePayChangeFreeze {

    @Override
    protected String getBillEntity() {
        return "conm_purcontract";
    }
    
    @Override
    protected String getBillIdFieldNameOnFinApEntry() {
        return "detailentry.e_conbillid";
    }

}
