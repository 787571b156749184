/*
 * Applies the purchase order prepay freeze logic to sctm_scpo bills, matching payable entries on
 * detailentry.corebillid just as the parent does.
 */
package kd.fi.arapcommon.service.freeze;

/**
 * 采购外协订单预付信息变更时，查找该单据对应的需要冻结的财务应付单。
 */
public class SctmBillPrePayChangeFreeze extends PurorderBillPrePayChangeFreeze {
    @Override
    protected String getBillEntity() {
        return "sctm_scpo";
    }
    
    @Override
    protected String getBillIdFieldNameOnFinApEntry() {
        return "detailentry.corebillid";
    }

}
