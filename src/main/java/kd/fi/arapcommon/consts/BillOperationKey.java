/*
 * Holds the string keys for bill operations: AP-specific keys for finance payables, payment
 * applications, written-off bills and invoices, plus generic bill keys.
 */
package kd.fi.arapcommon.consts;

public class BillOperationKey {

    // 应收应付中心统一常量
    /**  ap  财务应付单删除单据发票*/
    public static final String AP_FIN_BILL_DELETE_INVOICE="apFinDeleteInvoice";
    /** ap  财务应付单收集发票 */
    public static final String AP_FIN_BILL_COLL_INVOICE = "apFinBillCollInvoice";
    /**  ap  财务应付单审核 */
    public static final String AP_FIN_BILL_AUDIT="apFinBillAudit";
    /**  ap  财务应付单分配 */
    public static final String AP_FIN_BILL_ASSIGN="apFinBillAssign";
    /** ap  财务应付单反分配 */
    public static final String AP_FIN_BILL_ANTI_ASSIGN="apFinBillAntiAssign";
    /** ap  核销单据反分配 */
    public static final String AP_WRITTEN_OFF_BILL_ANTI_ASSIGN="apWrittenOffBillAntiAssign";

    /**
     * The invoice submit and delete keys follow the same ap-prefixed camelCase style as the other
     * AP keys.
     */
    public static final String AP_INVOICE_SUBMIT= "apInvoiceSubmit";
    /** ap 发票删除*/
    public static final String AP_INVOICE_DELETE= "apInvoiceDelete";
    /** ap  付款申请单删除单据发票*/
    public static final String AP_PAY_APPLY_DELETE_INVOICE= "apApplyPayDeleteInvoice";
    /** ap  付款申请单收集发票 */
    public static final String AP_PAY_APPLY_COLL_INVOICE = "apApplyPayCollInvoice";
    /**  ap  付款申请单审核*/
    public static final String AP_PAY_APPLY_AUDIT= "apApplyPayAudit";
    /**  ap  付款申请单分配 */
    public static final String AP_PAY_APPLY_ASSIGN = "apApplyPayAssign";
    /**  ap  付款申请单反分配 */
    public static final String AP_PAY_APPLY_ANTI_ASSIGN = "apApplyPayAntiAssign";


    //bill
    public static final String DELETE= "delete";
    /**
     * Generic keys that name the same actions as the AP ones without a bill prefix, for example
     * audit next to apFinBillAudit.
     */
    public static final String SUBMIT= "submit";
    public static final String DELETE_INVOICE= "deleteInvoice";

    public static final String AUDIT= "audit";
    public static final String COLL_INVOICE= "collInvoice";
    public static final String ANTI_ASSIGN = "antiAssign";
    public static final String ASSIGN = "assign";

}
