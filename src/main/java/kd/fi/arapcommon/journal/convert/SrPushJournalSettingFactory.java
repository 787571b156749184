/*
 * Gives the journal setting of a settle relation from the two bills it settles. A financial bill
 * writes its own ledger's journal (ap_finapbill ap_journal, ar_finarbill ar_journal) on the
 * financial amount; a payment or receipt writes the journal of the relation's side on the
 * prepaid/pre-received amount; any other bill (clearing bills, bad-debt bills) writes none. An
 * unknown (null) relation gives no journals.
 */
package kd.fi.arapcommon.journal.convert;

import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.journal.convert.SrPushJournalSetting.AmountType;

public class SrPushJournalSettingFactory {

    public static SrPushJournalSetting getSetting(SettleRelationEnum settleRelation) {
        if (settleRelation == null) {
            return new SrPushJournalSetting(null, null, null, null);
        }
        java.util.List<String> entities = SettleRelationEnum.getEntityByRelation(settleRelation.getValue());
        String main = entities.get(0);
        String asst = entities.get(1);
        return new SrPushJournalSetting(journalType(main, settleRelation.isAp()), amountType(main),
                journalType(asst, settleRelation.isAp()), amountType(asst));
    }

    private static String journalType(String billEntity, boolean isAp) {
        if ("ap_finapbill".equals(billEntity)) {
            return "ap_journal";
        }
        if ("ar_finarbill".equals(billEntity)) {
            return "ar_journal";
        }
        if ("cas_paybill".equals(billEntity) || "cas_recbill".equals(billEntity)) {
            return isAp ? "ap_journal" : "ar_journal";
        }
        return null;
    }

    private static AmountType amountType(String billEntity) {
        return "cas_paybill".equals(billEntity) || "cas_recbill".equals(billEntity) ? AmountType.PRECAS : AmountType.FIN;
    }
}
