/*
 * The source bill types whose journals are checked, each with its caption, whether it is a
 * receivable (ar_journal) or payable (ap_journal) bill, and the fields the check and the journal
 * rebuild read: the counterparty type and counterparty, the bill amount (an entry field is summed
 * over the rows) and the journal amount field that amount goes to.
 */
package kd.fi.arapcommon.journal.enums;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;

public enum BillCheckEnum {
    FINAPBILL(new MultiLangEnumBridge("财务应付单", "BillCheckEnum_0", "fi-arapcommon"), "ap_finapbill", false,
            "asstacttype", "asstact", "pricetaxtotal", "finamount"),
    BUSAPBILL(new MultiLangEnumBridge("暂估应付单", "BillCheckEnum_1", "fi-arapcommon"), "ap_busbill", false,
            "asstacttype", "asstact", "pricetaxtotal", "busamount"),
    PAYBILL(new MultiLangEnumBridge("付款单", "BillCheckEnum_2", "fi-arapcommon"), "cas_paybill", false,
            "payeetype", "payee", "entry.e_payableamt", "precasamount"),
    FINARBILL(new MultiLangEnumBridge("财务应收单", "BillCheckEnum_3", "fi-arapcommon"), "ar_finarbill", true,
            "asstacttype", "asstact", "recamount", "finamount"),
    BUSARBILL(new MultiLangEnumBridge("暂估应收单", "BillCheckEnum_4", "fi-arapcommon"), "ar_busbill", true,
            "asstacttype", "asstact", "recamount", "busamount"),
    RECBILL(new MultiLangEnumBridge("收款单", "BillCheckEnum_5", "fi-arapcommon"), "cas_recbill", true,
            "payertype", "payer", "entry.e_receivableamt", "precasamount");

    private final MultiLangEnumBridge bridge;
    private final String value;
    private final boolean ar;
    private final String asstactTypeField;
    private final String asstactField;
    private final String amountField;
    private final String journalAmountField;

    BillCheckEnum(MultiLangEnumBridge bridge, String value, boolean ar, String asstactTypeField, String asstactField,
            String amountField, String journalAmountField) {
        this.bridge = bridge;
        this.value = value;
        this.ar = ar;
        this.asstactTypeField = asstactTypeField;
        this.asstactField = asstactField;
        this.amountField = amountField;
        this.journalAmountField = journalAmountField;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }

    public boolean isAr() {
        return ar;
    }

    public String getAsstactTypeField() {
        return asstactTypeField;
    }

    public String getAsstactField() {
        return asstactField;
    }

    public String getAmountField() {
        return amountField;
    }

    public String getJournalAmountField() {
        return journalAmountField;
    }

    public String getJournalEntity() {
        return ar ? "ar_journal" : "ap_journal";
    }

    /**
     * The bill type of this entity key, or null when its journals are not checked.
     */
    public static BillCheckEnum of(String value) {
        for (BillCheckEnum bill : values()) {
            if (bill.value.equals(value)) {
                return bill;
            }
        }
        return null;
    }
}
